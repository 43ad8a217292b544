/*
 * Saves the tempo and key of the track that was just analysed into the app's collection content
 * provider. It also supplies the dialog theme, layout and string resources that the abstract
 * analysis fragment displays. The key is stored as its position in KeyUtils.CamelotKeys rather
 * than as text.
 */
package com.evlevan.crossdj.fragments.concrete

import android.content.ContentValues
import android.util.Log
import com.evlevan.common.djmix.MixSession
import com.evlevan.common.fragments.AbstractAnalysisFragment
import com.evlevan.crossdj.CrossMediaStore
import com.evlevan.crossdj.R
import com.evlevan.crossdj.utils.KeyUtils

class AnalysisFragment : AbstractAnalysisFragment() {
    override fun getTheme(): Int {
        return R.style.CrossDJDialog
    }

    override fun getMainContentView(): Int = R.layout.activity_analysis

    /**
     * Runs after the analyser finishes a track and reads both results from the shared mix session,
     * so it should only be called once the analyser holds values for the current track.
     */
    override fun onBpmAndKeyAnalyzed() {
        // SAVE ANALYSED BPM AND KEY IN MEDIASTORE
        val context = context ?: return

        val values = ContentValues()
        val bpm = MixSession.getDjMixInstance().analyser().analysedBpm
        val key = MixSession.getDjMixInstance().analyser().analysedKey

        // indexOf gives -1 for any key not in the list, so in that case the harmonic_key column is
        // left out of the update rather than written as -1.
        val keyNum = KeyUtils.CamelotKeys.indexOf(key)
        val cr = context.contentResolver

        values.put("bpm", bpm)
        if (keyNum >= 0) values.put("harmonic_key", keyNum)

        val audioId = mCurrentAnalysisAudioId
        // The row is matched by track_id, and a track with no collection row is only logged, never
        // inserted. When no track id is set, no update runs at all.
        if (audioId != null && cr.update(CrossMediaStore.Collection.CONTENT_URI, values, "track_id = ?", arrayOf(audioId)) <= 0) {
            Log.w("Analysis", "BPM not inserted for track Id : " + mCurrentAnalysisAudioId)
        }
    }

    override fun onAnalysisDetailsChanged(curAnalysisText: String?) {

    }

    override fun getCurrentAnalysisTextRes(): Int = R.string.currently_analysing

    override fun getTotalProgressAnalysisTextRes(): Int = R.string.total_progress_analysis_collection

    override fun getAnalysisCurrentlyRunningTextRes(): Int = R.string.an_analysis_is_currently_running_in_a_deck_we_are_waiting_for_its_completion

    override fun getAnalysisPleaseWaitTextRes(): Int = R.string.currently_analysing_wait

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
