/*
 * Runs a batch analysis of the tracks returned by a content query inside a dialog, showing
 * per-track and overall progress bars. onCreate reads the query description from the arguments,
 * onCreateDialog builds the views and a worker thread, and modeHasChanged starts that thread once
 * the session mode has switched. The thread hands each track to the session's analyser and polls a
 * shared flag until analysisDone or cancelAnalysis clears it. All view updates are posted to the
 * main-thread handler, and subclasses supply the layout, the string resources and the completion
 * callbacks.
 */
package com.evlevan.common.fragments

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import com.evlevan.common.djmix.IMixAnalyser
import com.evlevan.common.djmix.MixSession
import com.evlevan.common.objects.LocalQueryMediaInfo
import com.evlevan.mvlib.R
import java.util.concurrent.atomic.AtomicBoolean

open abstract class AbstractAnalysisFragment : DialogFragment(), MixSession.ModeListener {


    /**
     * Column positions that the worker thread reads from each cursor row, so the projection in the
     * query info must list id, path, title, duration and source type in this order.
     */
    internal var TRACK_ID_COL_INDEX = 0

    internal val TRACK_PATH_COL_INDEX = 1

    internal val TRACK_TITLE_COL_INDEX = 2

    internal val TRACK_DURATION_COL_INDEX = 3

    internal val TRACK_SRC_TYPE_COL_INDEX = 4


    protected var mGlobalBar: ProgressBar? = null
    protected var mTrackBar: ProgressBar? = null
    protected var mAnalysisTitleTextView: TextView? = null
    protected var mAnalysisTotalTextView: TextView? = null

    protected var mAnalysisQueryInfo: LocalQueryMediaInfo? = null
    protected var mAnalysisThread: Thread? = null
    protected var mCanceledByUser: Boolean = false
    protected var mCurrentAnalysisAudioId: String? = null


    /**
     * When true, the id handed to the analyser gets the row's source type appended after a dash.
     */
    internal var mUseSrcType: Boolean = false


    /**
     * Set from the cursor's row count on the worker thread and used as the global bar maximum and
     * the total shown in the progress text.
     */
    protected var mTotalTracksToAnalyse = 0


    /**
     * Bound to the main looper, so the worker thread and analyser callbacks touch views only
     * through posts to it.
     */
    internal val mGUIHandler = Handler(Looper.getMainLooper())


    //handle delays: wait for this boolean until set to false
    internal var waitingForData: AtomicBoolean = AtomicBoolean(false)


    @LayoutRes
    abstract fun getMainContentView(): Int

    @StringRes
    abstract fun getCurrentAnalysisTextRes(): Int

    @StringRes
    abstract fun getTotalProgressAnalysisTextRes(): Int

    @StringRes
    abstract fun getAnalysisPleaseWaitTextRes(): Int

    @StringRes
    abstract fun getAnalysisCurrentlyRunningTextRes(): Int

    protected abstract fun onAnalysisDetailsChanged(detailsMessage: String?)

    abstract fun onBpmAndKeyAnalyzed()

    /**
     * Set when the media loader is already busy, so a placeholder text is shown; the next progress
     * callback swaps in the real title and clears it.
     */
    protected var mWaitingTrackName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            mAnalysisQueryInfo = args.getParcelable(ANALYSIS_INFO_KEY)
            mUseSrcType = args.getBoolean(ANALYSIS_INFO_USE_SRC_TYPE, false)
        }
    }

    /**
     * Analysis is stopped and the listener removed before the mode switch, so no callbacks reach
     * this fragment during the change.
     */
    override fun modeWillChange() {
        // stop analysis
        cancelAnalysis()

        // remove us from listening of analysis
        if (MixSession.getInstance() != null)
            MixSession.getInstance().analyser().unRegisterListener(this)
    }

    /**
     * Registered as the END listener by name in the worker loop, so the name and that string must
     * stay matched. A value of 2 returns without touching the wait flag; 1 also runs
     * onBpmAndKeyAnalyzed; any other value only releases the waiting loop. The lock is the worker
     * thread object, the same one held while a track is submitted.
     */
    protected open fun analysisDone(ok: Int) {
        if (ok == 2)
            return
        synchronized(mAnalysisThread!!) {
            if (ok == 1)
                onBpmAndKeyAnalyzed()
            this@AbstractAnalysisFragment.waitingForData.set(false)
        }
    }

    /**
     * Registered by name as the POSITION listener. The fraction becomes a percent, for example
     * 0.42 gives 42. The global label shows the global bar's progress plus one, so after two
     * finished tracks it reads track 3 of the total.
     */
    open fun analysisProgression(statusDouble: Double) {
        val status = (100 * statusDouble).toInt()
        mGUIHandler.post(object : Runnable {
            override fun run() {
                mTrackBar!!.progress = status
                if (mWaitingTrackName != null) {
                    val currentAnalysis = getString(getCurrentAnalysisTextRes(), mWaitingTrackName)
                    mAnalysisTitleTextView!!.text = currentAnalysis

                    val totalProgress = getString(getTotalProgressAnalysisTextRes(), mGlobalBar!!.progress + 1, mTotalTracksToAnalyse)
                    mAnalysisTotalTextView!!.text = totalProgress
                    mWaitingTrackName = null
                }
            }
        })
    }

    override fun modeHasChanged() {
        // A thread can be started only once, so the NEW-state check keeps a second mode change
        // from calling start again and throwing.
        if (!mAnalysisThread!!.isAlive && mAnalysisThread!!.state === Thread.State.NEW) {
            mAnalysisThread!!.start()
        }
    }

    override fun onStart() {
        super.onStart()
        MixSession.registerModeListener(this)
    }

    override fun onDestroy() {
        // Skips a second cancel when the user already stopped the run; the listeners are removed
        // either way.
        if (!mCanceledByUser)
            cancelAnalysis()
        MixSession.unRegisterModeListener(this)
        if (MixSession.getInstance() != null)
            MixSession.getInstance().analyser().unRegisterListener(this)
        super.onDestroy()
    }

    /**
     * Setting mCanceledByUser ends the worker loop at its next check, and clearing waitingForData
     * frees it from the polling wait. Holding the thread's lock keeps this from interleaving with
     * the submission of a track.
     */
    protected open fun cancelAnalysis() {
        synchronized(mAnalysisThread!!) {
            mCanceledByUser = true
            this@AbstractAnalysisFragment.waitingForData.set(false)
            if (MixSession.getInstance() != null)
                MixSession.getInstance().analyser().cancelAnalysis(2)
            val dialog = dialog
            dialog?.dismiss()
        }
    }


    /**
     * The home/up action is treated like the stop button and cancels the run.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                cancelAnalysis()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The view lookups need the content view set first, and the worker thread is created here, not
     * started; modeHasChanged starts it. If there is no context or content resolver, no thread is
     * created.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(getMainContentView())
        mGlobalBar = dialog.findViewById<View>(R.id.analysis_global_progress_bar) as ProgressBar
        mTrackBar = dialog.findViewById<View>(R.id.analysis_track_progress_bar) as ProgressBar
        mAnalysisTitleTextView = dialog.findViewById<View>(R.id.analysis_track_text_view) as TextView
        mAnalysisTotalTextView = dialog.findViewById<View>(R.id.analysis_global_text_view) as TextView
        val stopButton = dialog.findViewById<View>(R.id.analysis_stop_button) as Button
        stopButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                when (v.id) {
                    R.id.analysis_stop_button -> {
                        cancelAnalysis()
                    }
                }
            }
        })
        val context = context
        if (context != null) {
            val contentResolver = context.contentResolver
            if (contentResolver != null) {
                mAnalysisThread = object : Thread() {
                    override fun run() {
                        // Without query info there is nothing to iterate, so the thread ends
                        // without dismissing the dialog.
                        if (mAnalysisQueryInfo == null)
                            return

                        mCanceledByUser = false
                        var _position: Int
                        // Runs on the worker thread; a null cursor also ends the thread silently.
                        val cursor = contentResolver.query(mAnalysisQueryInfo!!.contentMediaUri, mAnalysisQueryInfo!!.columnNames, mAnalysisQueryInfo!!.selectionAndFilterStr,
                                mAnalysisQueryInfo!!.selectionAndFilterArgs, mAnalysisQueryInfo!!.sortOrder)
                        if (cursor != null) {
                            mTotalTracksToAnalyse = cursor.count
                            mGUIHandler.post(object : Runnable {
                                override fun run() {
                                    mGlobalBar!!.max = mTotalTracksToAnalyse
                                }
                            })
                            _position = 0
                            // Checking mCanceledByUser in the loop condition lets a cancel end the
                            // loop between tracks.
                            while (cursor.moveToNext() && !mCanceledByUser) {
                                // Rows with zero or negative duration are skipped and do not
                                // advance the position count.
                                if (cursor.getLong(TRACK_DURATION_COL_INDEX) <= 0)
                                    continue
                                _position++
                                val trackTitle = cursor.getString(TRACK_TITLE_COL_INDEX)
                                mCurrentAnalysisAudioId = cursor.getString(TRACK_ID_COL_INDEX)
                                // Copied into a val so the posted runnable shows the number for
                                // this track, not a later value of the loop counter.
                                val progressStatus = _position
                                mGUIHandler.post(object : Runnable {
                                    override fun run() {
                                        if (MixSession.getInstance() != null && this@AbstractAnalysisFragment.context != null) {
                                            val mediaLoader = MixSession.getInstance().mediaLoader()

                                            val message: String
                                            // When the media loader is busy, placeholder texts are
                                            // shown and the title is parked in mWaitingTrackName
                                            // until progress arrives.
                                            if (mediaLoader.isRunningAnalysis) {
                                                mWaitingTrackName = trackTitle

                                                message = getString(getAnalysisPleaseWaitTextRes())
                                                mAnalysisTotalTextView!!.setText(getAnalysisCurrentlyRunningTextRes())
                                                mAnalysisTitleTextView!!.setText(getAnalysisPleaseWaitTextRes())
                                            } else {
                                                val currentAnalysis = getString(getCurrentAnalysisTextRes(), trackTitle)
                                                mAnalysisTitleTextView!!.text = currentAnalysis

                                                val totalProgress = getString(getTotalProgressAnalysisTextRes(), progressStatus, mTotalTracksToAnalyse)
                                                mAnalysisTotalTextView!!.text = totalProgress
                                                message = currentAnalysis
                                            }
                                            onAnalysisDetailsChanged(message)
                                        }
                                    }
                                })
                                //track analysis
                                synchronized(this) {
                                    // Inside a Thread subclass, this is the thread itself, the
                                    // same lock used by analysisDone and cancelAnalysis.
                                    // Rechecking cancellation here keeps a track from being
                                    // submitted after a cancel.
                                    if (!mCanceledByUser && MixSession.getInstance() != null) {
                                        MixSession.getInstance().analyser()
                                                .registerListener(IMixAnalyser.ListenableParam.POSITION, "analysisProgression", this@AbstractAnalysisFragment)
                                        MixSession.getInstance().analyser()
                                                .registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", this@AbstractAnalysisFragment)
                                        var id = cursor.getString(TRACK_ID_COL_INDEX)
                                        if (mUseSrcType)
                                            // With source types on, an id of 42 and a source type
                                            // of 1 give 42-1.
                                            id += "-" + cursor.getString(TRACK_SRC_TYPE_COL_INDEX)
                                        MixSession.getInstance().analyser().analyseTrack(cursor.getString(TRACK_PATH_COL_INDEX), id)
                                        // Set after analyseTrack returns, so the poll below waits
                                        // until analysisDone or cancelAnalysis clears it.
                                        this@AbstractAnalysisFragment.waitingForData.set(true)
                                    }
                                }
                                //don't continue until track analysis is over
                                try {
                                    // Polls every 100 ms on the worker thread; the sleep throws if
                                    // the thread is interrupted.
                                    while (this@AbstractAnalysisFragment.waitingForData.get()) {
                                        Thread.sleep(100)
                                    }
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                }
                                // An interrupt during the wait ends the loop before the global
                                // progress is updated.
                                if (this.isInterrupted)
                                    break
                                val progressStatusAfter = _position
                                mGUIHandler.post(object : Runnable {
                                    override fun run() {
                                        // The global bar moves to the count of finished tracks,
                                        // for example 3 after the third analysed row.
                                        mGlobalBar!!.progress = progressStatusAfter
                                    }
                                })
                            }
                            // The cursor is closed once the loop ends, whether it ran out of rows,
                            // was cancelled or was interrupted.
                            cursor.close()
                            //analysis loop over, dismiss popup
                            mGUIHandler.post(object : Runnable {
                                override fun run() {
                                    // Dismissal is posted to the main thread because this runs on
                                    // the worker thread.
                                    dialog.dismiss()
                                }
                            })
                        }
                    }
                }
            }
        }
        return dialog
    }


    /**
     * Argument keys read in onCreate: one for the parcelable query info and one for the
     * source-type flag, which defaults to false.
     */
    companion object {

        const val ANALYSIS_INFO_KEY = "analysis_info_key"
        const val ANALYSIS_INFO_USE_SRC_TYPE = "analysis_info_use_src_type"
    }


}
