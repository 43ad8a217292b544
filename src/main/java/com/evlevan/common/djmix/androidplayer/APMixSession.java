/*
 * Provides a MixSession that runs on the Android player instead of the full native engine. It is
 * used as a process-wide singleton: createInstance builds it from a Context and publishes it in
 * instance, and deleteInstance calls exit and clears it. Only three parts do real work: the
 * player, the auto-mix engine and the media loader, all built in init. The mixer drives the
 * player's master volume, while engine, sampler, fx and analyser are do-nothing objects. Remote
 * media, juce and samples managers come from the session returned by getDjMixInstance, and midi,
 * recorder, waveforms and collection command are null.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;

import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.IMixEngine;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixWaveforms;

public class APMixSession extends MixSession {
    /**
     * Null until createInstance runs and null again after deleteInstance, so callers must check it
     * or make sure a session exists first.
     */
    public static APMixSession instance;
    /**
     * Set in init and cleared in exit. The anonymous mixer below reads it, so mixer calls are only
     * valid between init and exit.
     */
    private APMixPlayer apMixPlayer;
    private APMixAutoEngine apMixAutoEngine;
    private MixMediaLoader apMixMediaLoader;
    /**
     * Every engine call here does nothing. initialize and shutdown report false, hasNeon reports
     * false and the cache size is always 0, so callers see an engine that never started.
     */
    private IMixEngine dummyEngine = new IMixEngine() {
        @Override
        public boolean initialize(int outputDevice, int additionalOutputDevices, String dbRootDir, String arch, String manufacturer, String product, boolean useHighQuality, boolean useAudioLimiter, Object javaEvleVanEng) {
            return false;
        }

        @Override
        public void enableABLink(boolean enable) {

        }

        @Override
        public void setABLinkLatency(double msLatency) {

        }

        @Override
        public void changeAudioOutState(boolean play) {

        }

        @Override
        public void setOutputsNumber(int outputs) {

        }

        @Override
        public boolean shutdown() {
            return false;
        }

        @Override
        public void setSyncMode(int syncMode) {

        }

        @Override
        public void startOfflineRendering(String path) {

        }

        @Override
        public void stopOfflineRendering() {

        }

        @Override
        public void useFastMixer(boolean useFastMixer) {

        }

        @Override
        public void setDecoderOption(int decoderOption) {

        }

        @Override
        public void setSamplerQuantize(int samplerQuantize) {

        }

        @Override
        public void setSnapAndQuantize(boolean enable) {

        }

        @Override
        public void setMasterLimiter(boolean b) {

        }

        @Override
        public boolean hasNeon() {
            return false;
        }

        @Override
        public long getTotalMemoryUsedForCaching() {
            return 0;
        }
    };

    /**
     * Only MASTER_VOL is handled, and it goes straight to the player. For example,
     * setMixerParameter(MASTER_VOL, 0.75) calls setMasterVolume(0.75f). Any other parameter is
     * ignored when set and reads back as 0. Listener registration always returns false, so no
     * mixer callbacks are ever delivered from this session.
     */
    private IMixMixer apMixMixer = new IMixMixer() {
        @Override
        public boolean registerListener(ListenableParam parameter, String method, Object param) {
            return false;
        }

        @Override
        public boolean unRegisterListener(Object objToUnRegister) {
            return false;
        }

        @Override
        public void setMixerParameter(Parameters parameter, double value) {
            // Putting default first is legal Java, because label order has no effect on which case
            // matches. MASTER_VOL still reaches its own branch.
            switch (parameter) {
                default:
                    break;
                case MASTER_VOL:
                    // The double is narrowed to float because that is the type the player's setter
                    // takes.
                    apMixPlayer.setMasterVolume((float) value);
                    break;
            }
        }

        @Override
        public double getMixerParameter(Parameters parameter) {
            switch (parameter) {
                default:
                    return 0.;
                case MASTER_VOL:
                    return apMixPlayer.getMasterVolume();
            }
        }
    };
    /**
     * Has no voices. Registration reports false and stopAllVoices does nothing for any sampler id.
     */
    private IMixSampler dummySampler = new IMixSampler() {
        @Override
        public boolean registerListener(int voiceId, ListenableParam parameter, String method, Object param) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int voiceId, Object objToUnRegister) {
            return false;
        }

        @Override
        public void stopAllVoices(int samplerId) {

        }
    };
    /**
     * getFxList returns null rather than an empty array, so code that lists effects must check for
     * null.
     */
    private IMixFx dummyFx = new IMixFx() {
        @Override
        public String[] getFxList() {
            return null;
        }

        @Override
        public void activateFx(int fxId, boolean activate) {

        }

        @Override
        public void selectFx(int fxId, int newFx) {

        }

        @Override
        public void setFxParam(int fxId, double paramX, double paramY) {

        }

        @Override
        public boolean registerListener(int fxId, ListenableParam parameter, String method, Object param) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int fxId, Object objToUnRegister) {
            return false;
        }
    };
    /**
     * Nothing is analysed. Key and peak arrays come back null, the transition areas come back as
     * an empty array, BPM and downbeat are 0, and every registration fails.
     */
    private IMixAnalyser dummyAnalyser = new IMixAnalyser() {
        @Override
        public void analyseTrack(String s, String mixName) {

        }

        @Override
        public String getAnalysedKey() {
            return null;
        }

        @Override
        public void cancelAnalysis(int analyseType) {

        }

        @Override
        public byte[] getAnalysedPeakArray(int input) {
            return null;
        }

        @Override
        public double[] getAnalysedTransitionAreas() {
            return new double[0];
        }

        @Override
        public float getAnalysedBpm() {
            return 0;
        }

        @Override
        public double getAnalysedDownBeat() {
            return 0;
        }

        @Override
        public void removeAnalysis(String mixName) {

        }

        @Override
        public void setAnalysisFlags(int flags, int zeroCross, boolean hasOnePlayerPlaying) {

        }

        @Override
        public boolean registerListener(ListenableParam param, String method, Object listener) {
            return false;
        }

        @Override
        public boolean registerListener(int playerId, ListenableParam param, String method, Object listener) {
            return false;
        }

        @Override
        public boolean unRegisterListener(Object objToUnRegister) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int playerId, Object param) {
            return false;
        }
    };

    /**
     * Private, so a session can only be built through createInstance, which also runs init.
     */
    private APMixSession() {
    }

    /**
     * The session is assigned to instance before init runs, and the boolean that init returns is
     * ignored.
     */
    public static void createInstance(Context context) {
        instance = new APMixSession();
        instance.init(context);
    }

    /**
     * Does nothing when no session exists. Otherwise exit runs before the reference is dropped, so
     * the player is shut down first.
     */
    public static void deleteInstance() {
        if (instance != null) {
            instance.exit();
            instance = null;
        }
    }

    /**
     * All three components are built from the same Context. The method returns false in every
     * case.
     */
    public boolean init(Context context) {
        apMixPlayer = new APMixPlayer(context);
        apMixAutoEngine = new APMixAutoEngine(context);
        apMixMediaLoader = new APMixMediaLoader(context);
        return false;
    }

    /**
     * Shuts the player down and drops it, so player() returns null afterwards. The auto-mix engine
     * and media loader are left as they are.
     */
    @Override
    public void exit() {
        apMixPlayer.exit();
        apMixPlayer = null;
    }

    @Override
    public IMixEngine engine() {
        return dummyEngine;
    }

    @Override
    public MixAutoEngine autoMixEngine() {
        return apMixAutoEngine;
    }

    @Override
    public IMixPlayer player() {
        return apMixPlayer;
    }

    @Override
    public IMixAnalyser analyser() {
        return dummyAnalyser;
    }

    @Override
    public IMixSampler sampler() {
        return dummySampler;
    }

    @Override
    public IMixFx fx() {
        return dummyFx;
    }

    @Override
    public IMixMixer mixer() {
        return apMixMixer;
    }

    @Override
    public MixMediaLoader mediaLoader() {
        return apMixMediaLoader;
    }

    /**
     * midi, recorder, waveforms and collectionCommand all return null in this session, so callers
     * must null-check them before use.
     */
    @Override
    public DjMixMidi midi() {
        return null;
    }

    /**
     * Not implemented here. The call goes to the session from the inherited getDjMixInstance, as
     * juce and samplesManager also do.
     */
    @Override
    public DjMixRemoteMedia remoteMedia() {
        return getDjMixInstance().remoteMedia();
    }

    @Override
    public DjMixAbstractRecorder recorder() {
        return null;
    }

    @Override
    public DjMixJuce juce() {
        return getDjMixInstance().juce();
    }

    @Override
    public DjMixWaveforms waveforms() {
        return null;
    }

    @Override
    public DjMixCollectionCommand collectionCommand() {
        return null;
    }

    @Override
    public DjMixSamplesManager samplesManager(int index) {
        return getDjMixInstance().samplesManager(index);
    }
}
