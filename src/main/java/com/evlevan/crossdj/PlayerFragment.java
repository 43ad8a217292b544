/*
 * Drives one deck of a two-deck DJ player screen, binding a deck index to its views and to the
 * native mix engine. The host activity sets an index, and computePlayerIndex then tags every child
 * view with it and mirrors the layout for deck 1. After the view is created, the fragment
 * registers as a mode listener. On each mode change it subscribes public callback methods, named
 * as strings, to player, mixer, fx, sampler and analyser events, and unsubscribes before the next
 * change. Tracks chosen in the collection screen come back through onActivityResult and are loaded
 * through the media loader. The loader's onMediaLoading and onMediaLoaded callbacks refresh the
 * title, duration, peak strip and artwork.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.RemoteControlClientManager;
import com.evlevan.common.utils.Utils;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.common.widgets.PeakView;
import com.evlevan.crossdj.db.MediaMetadataRetrieverTools;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.view.JogZoneLayout;
import com.evlevan.crossdj.view.TitleArtistViewGroup;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.BottomBarLayout;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.PlayerViewGroup;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.widgets.StripSearchView;
import com.evlevan.crossdj.widgets.TintedCollectionButton;
import com.evlevan.crossdj.widgets.TopBarRelativeLayout;
import com.evlevan.crossdj.widgets.WaveformLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
public final class PlayerFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, AbstractJogWheel.JogScratchListener, MixSession.ModeListener, MixMediaLoader.Listener {

    /**
     * Bundle key under which the loaded MediaInfo is saved and restored across configuration
     * changes.
     */
    private static final String CURRENT_MEDIA_INFO_KEY = "currentMediaInfoKey";
    /**
     * Static and so shared by both decks: the collection screen's state, its fragment class and
     * drawer item survive between launches and are sent back into each new collection intent.
     */
    protected static SavedState fragmentState;
    protected static String sFragmentClassName;
    protected static int sDrawerItemSelected = R.id.nav_localLibrary;

    /**
     * Deck index, -1 until setPlayerIdx is called. computePlayerIndex only runs once it is at
     * least 0, and deck 1 gets a mirrored layout.
     */
    private int PlayerIdx = -1;
    /**
     * Guards computePlayerIndex so that it runs once per view, whether the index arrives before or
     * after onViewCreated. It is reset in onDestroyView.
     */
    private boolean mPlayerIndexComputed = false;
    private TextView titleView;
    private TextView artistView;
    private TextView mKeyTextView;
    private TextView sampleBankInfo;
    private TextView fxInfo;
    private TextView loopInfo;
    private TextView durationView;
    private TitleArtistViewGroup titleArtistViewGroup;
    private StripSearchView stripSearch;
    private PeakView peakView;
    private TintedCollectionButton mCollectionBtn;
    private ProgressBar analysisLoadingProgressWheel;
    private PlayerViewGroup mPlayerArea;

    private double downBeat = 0D;
    private CrossButton syncButton;
    private CrossButton playButton;
    private CrossButton cueButton;
    private CrossButton masterDownBeatButton;
    /**
     * Remaining-time threshold in ms below which the duration view blinks. It is overwritten from
     * the "warning_time" preference, which also defaults to 30000.
     */
    private int endWarningTime = 30000;
    /**
     * Native callbacks may arrive off the main thread, so view updates from them are posted
     * through this handler.
     */
    private Handler mainThreadHandler = new Handler();
    private boolean shouldBeTimeElapsed = false;
    private float currentBpm = 0.0f;
    private double pitchFactor = 1D;
    /**
     * Last seek value sent to the engine, with -1 meaning none, so that a drag sends a seek only
     * when the integer progress changes.
     */
    private int lastProgressSent = -1;
    private double currentPositionMs = 0D;
    private double totalSongDuration = 0D;
    private boolean isInEndWarning = false;
    private MediaInfo mSelectedMediaInfo = null;
    private MediaInfo mCurrentMediaInfo;
    private SamplerView samplerView;
    private boolean isPlaying = false;
    private boolean mDestroying = false;
    /**
     * Bit set of mixer controls that are away from neutral: volume uses 0x000F, bass 0x00F0, mid
     * 0x0F00 and treble 0xF000. Any set bit turns the EQ indicator on.
     */
    private int mEqValue = 0;
    private SharedPreferences sharedPrefs;
    private JogWheel mJogWheel;
    private PitchView mPitchView;
    private View layoutStripSearch;
    private View layoutInfoAndStripSearch;
    private View mTopBarEmptyDeck;
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.collectionBtn:
                    displayCollection();
                    break;
                case R.id.toggle_pitch_btn:
                    managePitchViewVisibility(v);
                    break;
            }
        }
    };

    /**
     * Picasso target for the collection button artwork. A loaded bitmap is shown untinted, and a
     * failure falls back to the plus icon with its tint re-enabled.
     */
    private Target picassoTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mCollectionBtn.setShouldApplyColorFilter(false);
            mCollectionBtn.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            mCollectionBtn.setImageResource(R.drawable.picto_plus);
            mCollectionBtn.setShouldApplyColorFilter(true);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    private CrossDJActivity mCallbackActivity;

    private boolean slipLoopMode = false;
    /**
     * Blink client for the end-of-track warning. It animates between the two layers of the
     * TransitionDrawable built in constructEndWarningDrawable, so the duration view's background
     * must be that drawable.
     */
    private BlinkingCentral.BlinkingClient endWarningBlink = new BlinkingCentral.BlinkingClient() {

        @Override
        public void doBlink(boolean shouldBlink) {
            if (durationView == null) {
                return;
            }
            if (shouldBlink) {
                ((TransitionDrawable) durationView.getBackground()).startTransition(200);
            } else {
                //noinspection ConstantConditions
                ((TransitionDrawable) durationView.getBackground()).reverseTransition(200);
            }
        }

        @Override
        public void finishTransition() {

            ((TransitionDrawable) durationView.getBackground()).resetTransition();
        }
    };
    /**
     * Pending cover lookup for a local track. It is kept so that the observer can be detached when
     * a newer lookup starts or a value arrives.
     */
    private LiveData<String> artworkPathData = null;
    /**
     * One-shot observer: after the first non-null value it removes itself and turns the id or path
     * into an artwork URI on the current media.
     */
    private Observer<String> artworkObserver = new Observer<String>() {
        @Override
        public void onChanged(String idOrPath) {
            if (mCurrentMediaInfo == null || idOrPath == null) {
                return;
            }
            if (artworkPathData != null) {
                artworkPathData.removeObserver(this);
            }
            // A digits-only value is treated as an album id and appended to the media-store
            // album-art URI. For example, "42" becomes that base URI with "/42" added.
            if (TextUtils.isDigitsOnly(idOrPath)) {
                Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                artworkUri = artworkUri.buildUpon().appendPath(idOrPath).build();
                mCurrentMediaInfo.artworkPath = artworkUri.toString();
            } else if (URLUtil.isValidUrl(idOrPath)) {
                mCurrentMediaInfo.artworkPath = idOrPath;
            } else {
                mCurrentMediaInfo.artworkPath = Uri.fromFile(new File(idOrPath)).toString();
            }

            loadArtwork();
            // The jog wheel gets the raw id or path, not the built URI.
            mJogWheel.updateArtworkPath(idOrPath);
        }
    };

    public PlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Starts or stops the blinking end-of-track warning depending on the remaining time.
     *
     * @param timeMs the remaining time in ms before the end of the track
     */
    private void checkEndWarning(long timeMs) {
        // The flag gives hysteresis, so the client is registered or unregistered only when the
        // threshold is crossed. With 30000, 29000 ms remaining registers once, later ticks below
        // 30000 do nothing, and a seek back to 31000 unregisters.
        if (!isInEndWarning && timeMs <= endWarningTime) {
            isInEndWarning = true;
            BlinkingCentral.blinkingCentral.registerClient(endWarningBlink);
        } else if (isInEndWarning && timeMs > endWarningTime) {
            isInEndWarning = false;
            BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
        }
    }

    /**
     * Pushes PlayerIdx into every child view that needs it and attaches the scratch listener. It
     * must run after onCreateView has found the views, because it dereferences them without null
     * checks, except for optional layout parts.
     */
    private void computePlayerIndex() {
        mPlayerArea.setPlayerIndex(PlayerIdx);

        mJogWheel = mPlayerArea.findViewById(R.id.jogWheel);
        mJogWheel.setPlayerIdx(PlayerIdx);
        mJogWheel.addJogScratchListener(this);

        final int playerColor = ThemeUtils.getPlayerColor(PlayerIdx);

        peakView.setPeakColor(playerColor);
        mCollectionBtn.setPlayerIdx(PlayerIdx);
        stripSearch.setPlayerIdx(PlayerIdx);

        mKeyTextView.setTextColor(playerColor);
        durationView.setTextColor(playerColor);
        BottomBarLayout bottomBar = mPlayerArea.findViewById(R.id.player_bottom_bar);
        bottomBar.setPlayerIdx(PlayerIdx);
        // Simulates a change of this deck's sampler bank preference so that the bank label shows
        // its stored value right away.
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(getActivity()), "samplerBank"
                + String.valueOf(PlayerIdx));

        samplerView = mPlayerArea.findViewById(R.id.samplerView);
        if (samplerView != null) {
            samplerView.setPlayerIdx(PlayerIdx);
        }
        EditBeatGridView editbeatgridView = mPlayerArea.findViewById(R.id.editBeatgridView);
        if (editbeatgridView != null) {
            editbeatgridView.setPlayerIdx(PlayerIdx);
        }

        View mTopBar = mPlayerArea.findViewById(R.id.player_top_bar);
        if (mTopBar instanceof TopBarRelativeLayout) {
            ((TopBarRelativeLayout) mTopBar).setPlayerIdx(PlayerIdx);
        }
        playButton.setPlayerIdx(PlayerIdx);
        playButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int newWidth, int newHeight, int oldWidth, int oldHeight) {
                // The triangle side is a quarter of the full new height, taken before the shadow
                // padding is removed. For a 200x200 button with padding 10 on each side, the side
                // is 50 and the inner area 180x180, giving the rect (65,65,115,115).
                int triangleHeight = newHeight / 4;
                int triangleWidth = triangleHeight;

                final Drawable shadowDrawable = getResources().getDrawable(R.drawable.bg_shadow_btns);
                Rect shadowDrawablePadding = new Rect();
                shadowDrawable.getPadding(shadowDrawablePadding);
                // Strips the shadow drawable's padding so that the arrow is centred in the visible
                // face rather than in the whole button.
                newWidth = newWidth - shadowDrawablePadding.left - shadowDrawablePadding.right;
                newHeight = newHeight - shadowDrawablePadding.top - shadowDrawablePadding.bottom;

                final Rect ar = new Rect((newWidth - triangleWidth) / 2, (newHeight - triangleHeight) / 2
                        , (newWidth + triangleWidth) / 2, (newHeight + triangleHeight) / 2);

                ArrowDrawable.Orientation triangleOrientation = ArrowDrawable.Orientation.right;

                ArrowDrawable whiteArrow = new ArrowDrawable(ar, Color.WHITE, triangleOrientation);
                ArrowDrawable pauseArrow = new ArrowDrawable(ar, Color.BLACK, triangleOrientation);

                // A StateListDrawable uses the first matching state, so the selected and pressed
                // entries (black arrow) come before the empty catch-all (white arrow).
                StateListDrawable stateListDrawable = new StateListDrawable();
                // selected drawable
                stateListDrawable.addState(new int[]{android.R.attr.state_selected}, pauseArrow);
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pauseArrow);
                stateListDrawable.addState(new int[]{}, whiteArrow);
                playButton.setImageDrawable(stateListDrawable);
                playButton.setScaleType(ImageView.ScaleType.CENTER);
            }

            @Override
            public void onButtonSizeHasChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {

            }
        });
        cueButton.setPlayerIdx(PlayerIdx);
        syncButton.setPlayerIdx(PlayerIdx);
        masterDownBeatButton.setPlayerIdx(PlayerIdx);
        mPitchView.setPlayerIdx(PlayerIdx);
        registerViewLayoutForTuto();

        View playerJogLayout = mPlayerArea.findViewById(R.id.player_jog_layout);
        if (playerJogLayout instanceof JogZoneLayout) {
            ((JogZoneLayout) playerJogLayout).setPlayerIdx(PlayerIdx);
        }

        // Deck 1 is laid out as a mirror of deck 0, so each side-bound view is flipped. Views
        // present only in some layouts are null-checked first.
        if (PlayerIdx == 1) {
            final boolean orientationPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            Utils.invertLeftToRightLayout(mCollectionBtn);
            if (layoutInfoAndStripSearch != null) {
                Utils.invertLeftToRightLayout(layoutInfoAndStripSearch);
            }
            Utils.invertLeftToRightLayout(layoutStripSearch);
            Utils.invertLeftToRightLayout(mPitchView);


            Utils.invertLeftToRightLayout(mKeyTextView);

            // These views exist only in the portrait layout, which also swaps the pitch view
            // background for its right-side variant.
            if (orientationPortrait) {
                View syncMeter = mPlayerArea.findViewById(R.id.sync_meter);
                View toggleMoreViewBtn = mPlayerArea.findViewById(R.id.toggle_more_view_btn);
                View beatmatcherLayout = mPlayerArea.findViewById(R.id.beatmatcher_layout);
                View portraitInfoLayout = mPlayerArea.findViewById(R.id.portrait_info_layout);
                Utils.invertLeftToRightLayout(syncMeter);
                Utils.invertLeftToRightLayout(toggleMoreViewBtn);
                Utils.invertLeftToRightLayout(beatmatcherLayout);
                Utils.invertLeftToRightLayout(portraitInfoLayout);
                mPitchView.setBackgroundResource(R.drawable.bg_float_pitch_r);
            }

            Utils.invertLeftToRightLayout(mJogWheel);
            Utils.invertLeftToRightLayout(mTopBarEmptyDeck);

            Utils.invertLeftToRightLayout(durationView);
            Utils.invertLeftToRightLayout(titleView);
            Utils.invertLeftToRightLayout(artistView);
            View titleArtistSpace = mPlayerArea.findViewById(R.id.title_artist_space);
            if (titleArtistSpace != null) {
                Utils.invertLeftToRightLayout(titleArtistSpace);
            }
            Barrier barrier = mPlayerArea.findViewById(R.id.song_title_barrier);
            if (barrier != null) {
                barrier.setType(5);
            }
            if (titleArtistViewGroup != null) {
                Utils.invertLeftToRightLayout(titleArtistViewGroup);
                titleArtistViewGroup.setLeftAligned(false);
            }
            View togglePitch = mPlayerArea.findViewById(R.id.toggle_pitch_btn);
            if (togglePitch != null) {
                Utils.invertLeftToRightLayout(togglePitch);
            }
        }
        // Set last so that setPlayerIdx and onViewCreated will not rerun the wiring for this view.
        mPlayerIndexComputed = true;
    }

    /**
     * Layer 0 is the normal background and layer 1 the warning background. startTransition moves
     * toward layer 1 and reverseTransition moves back.
     */
    private void constructEndWarningDrawable() {
        // first transition drawable is the normal bg, second drawable is the bg when end is near
        final TransitionDrawable durationViewBackground = new TransitionDrawable(new Drawable[]{new ColorDrawable(0x00000000), new ColorDrawable(0x82E61414)});
        durationView.setBackground(durationViewBackground);
    }

    /**
     * Shows a media item once the loader has it, or clears the deck when it is null. A null deck
     * makes the collection button blink as an invitation to load.
     */
    private void fillViewsWithMediaInfo(final MediaInfo mediaInfo) {
        mCurrentMediaInfo = mediaInfo;
        manageTopBarInfoVisibility(mediaInfo);
        if (mCurrentMediaInfo == null) {
            mCollectionBtn.setImageResource(R.drawable.picto_plus);
            mCollectionBtn.setShouldApplyColorFilter(true);
            BlinkingCentral.blinkingCentral.registerClient(mCollectionBtn);
        } else {
            BlinkingCentral.blinkingCentral.unRegisterClient(mCollectionBtn);
        }
        if (mCurrentMediaInfo == null) {
            durationView.setText("");
            titleView.setText("");
            artistView.setText("");
            mKeyTextView.setText("");
            stripSearch.setTrackDuration(totalSongDuration = 0D);
            mCollectionBtn.setImageResource(R.drawable.picto_plus);
            mCollectionBtn.setShouldApplyColorFilter(true);
        } else {

            loadArtwork();

            durationView.setText(manageSongElapsedDuration(0));
            titleView.setText(mCurrentMediaInfo.title);
            artistView.setText(mCurrentMediaInfo.artist);
            if (!TextUtils.isEmpty(mCurrentMediaInfo.Key)) {
                mKeyTextView.setText("\u266A" + mCurrentMediaInfo.Key);
            } else {
                mKeyTextView.setText("");
            }
            // The duration bar is reset to 0 when there is no engine, and set from the metadata
            // duration only while analysis runs. Otherwise it is left as it is, and
            // peakChangedListener sets it from the peak data.
            if (MixSession.getDjMixInstance() == null) {
                stripSearch.setTrackDuration(totalSongDuration = 0D);
            } else if (MixSession.getDjMixInstance().mediaLoader().isRunningAnalysis()) {
                stripSearch.setTrackDuration(totalSongDuration = mCurrentMediaInfo.durationMs);
            }
        }
    }

    /**
     * Returns null rather than throwing, including when the view has already been nulled in
     * onDestroy.
     */
    private String getStringFromTextView(TextView tv) {
        try {
            CharSequence cs = tv.getText();
            if (cs == null) {
                return null;
            } else {
                return cs.toString();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Loads mSelectedMediaInfo into this deck and always consumes it, since the field is null on
     * every exit. It needs a live engine, because getDjMixInstance is dereferenced after the early
     * checks.
     */
    private void loadSelectedMedia(MixMediaLoader.LoadingDelegate delegate, boolean loadPlay) {
        if (mSelectedMediaInfo != null && CrossUtils.isRemoteTrack(mSelectedMediaInfo.filePath)) {
            if (MixSession.getDjMixInstance() != null && MixSession.getDjMixInstance().recorder() != null
                    && MixSession.getDjMixInstance().recorder().isRecorderWaitingOrStarting()) {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    CrossUtils.displayCopyrightRestrictionDialog(getActivity());
                }
                mSelectedMediaInfo = null;
                return;
            }
        }
        // Views are reset to the incoming track before the engine load so that stale key,
        // duration, BPM, peak and loops from the previous track are not shown.
        manageTopBarInfoVisibility(mSelectedMediaInfo);
        peakView.resetPeak();

        mCurrentMediaInfo = mSelectedMediaInfo;

        mKeyTextView.setText("");
        if (mSelectedMediaInfo != null) {
            titleView.setText(mSelectedMediaInfo.title);
            artistView.setText(mSelectedMediaInfo.artist);
            // Source types 0 and 3 each log their own analytics event, and every load also logs
            // the generic one. The file path is recorded for crash reports.
            switch (mCurrentMediaInfo.sourceType){
                case 0:
                    MobileServices.Analytics.INSTANCE.logEvent(getContext(), "load_LocalTracks", null);
                    break;
                case 3:
                    MobileServices.Analytics.INSTANCE.logEvent(getContext(), "load_SoundCloudTracks", null);
                    break;
            }
            MobileServices.Analytics.INSTANCE.logEvent(getContext(), "load_AllTracks", null);
            MobileServices.Crash.INSTANCE.setString("last_media_loaded", mSelectedMediaInfo.filePath);
        } else {
            titleView.setText("");
            artistView.setText("");
        }

        durationView.setText("");
        updateSyncButton(0D);

        stripSearch.resetLocatorsAndLoops();
        stripSearch.setTrackDuration(totalSongDuration = (mSelectedMediaInfo != null ? mSelectedMediaInfo.durationMs : 0D));

        registerToAnalyser();

        // The deck is paused before loadMedia so that the old track stops before the new one is
        // loaded.
        MixSession.getDjMixInstance().player().setPlayerState(PlayerIdx, IMixPlayer.PlayerState.PAUSE);
        MixSession.getDjMixInstance().mediaLoader().loadMedia(mSelectedMediaInfo, PlayerIdx, delegate, loadPlay);
        mSelectedMediaInfo = null;
    }

    /**
     * Loads the pending selection unless it is the track already on the deck, compared by
     * mvUniqueId.
     */
    private void loadSelectedTrackIfAny() {
        if (mSelectedMediaInfo == null) {
            return;
        }

        // prevent loading twice the same media
        if (mCurrentMediaInfo != null && TextUtils.equals(mSelectedMediaInfo.mvUniqueId, mCurrentMediaInfo.mvUniqueId)) {
            mSelectedMediaInfo = null;
            return;
        }

        // The automix state is read before loading so that automix can be restarted afterwards if
        // it was running.
        AutomixEngine automixEngine = ((CrossDJApplication)getActivity().getApplication()).automixEngine;
        boolean needRestartAutomix = automixEngine.isAutomixStarted();


        // When the "track_security" preference is on and this deck is playing, a confirmation
        // dialog is shown. Its buttons either load the track or drop the selection.
        if (sharedPrefs.getBoolean("track_security", false) && isPlaying) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            loadSelectedMedia(null, false);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            mSelectedMediaInfo = null;
                            break;

                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.trying_to_load_a_track_while_another_track_is_playing_in_this_player)
                    .setPositiveButton(R.string.load_anyway, dialogClickListener)
                    .setNegativeButton(R.string.don_t_load, dialogClickListener).show();
        } else {
            loadSelectedMedia(null, false);
        }
        // The dialog does not block, so this restart runs as soon as the dialog is shown, not
        // after the user answers.
        if (needRestartAutomix){
            ((CrossDJActivity)getActivity()).startAutomix();
        }
    }

    /**
     * The toggle button's selected state mirrors the pitch view's visibility. Deck 0 slides from
     * the left and deck 1 from the right.
     */
    private void managePitchViewVisibility(View togglePitchBtn) {
        boolean isSelected = togglePitchBtn.isSelected();
        int inAnim;
        int outAnim;
        if (PlayerIdx == 0) {
            inAnim = android.R.anim.slide_in_left;
            outAnim = R.anim.slide_out_left;
        } else {
            inAnim = R.anim.slide_in_right;
            outAnim = android.R.anim.slide_out_right;
        }
        // The slide-out animation is started before GONE. A View still draws its running animation
        // after becoming GONE, so the slide stays visible.
        if (isSelected) {
            mPitchView.startAnimation(AnimationUtils.loadAnimation(getActivity(), outAnim));
            mPitchView.setVisibility(View.GONE);
        } else {
            mPitchView.setVisibility(View.VISIBLE);
            mPitchView.startAnimation(AnimationUtils.loadAnimation(getActivity(), inAnim));
        }
        togglePitchBtn.setSelected(!isSelected);
    }

    /**
     * Shows elapsed time when shouldBeTimeElapsed is true, otherwise remaining time with a leading
     * minus. For a 200000 ms track at 50000 ms, remaining formats 150000.
     */
    private String manageSongElapsedDuration(long position) {
        String elapsed;
        if (mCurrentMediaInfo == null) {
            elapsed = CollectionUtils.convertTimeToPresentableString(0, false);
        } else if (shouldBeTimeElapsed) {
            elapsed = CollectionUtils.convertTimeToPresentableString(position, false);
        } else {
            elapsed = "-" + CollectionUtils.convertTimeToPresentableString((long) mCurrentMediaInfo.durationMs - position, false);
        }

        return elapsed;
    }

    /**
     * Landscape uses the combined info and strip layout, portrait only the strip. An empty deck
     * shows the empty-deck bar in its place.
     */
    private void manageTopBarInfoVisibility(MediaInfo mediaInfo) {
        if (getActivity() == null || mTopBarEmptyDeck == null) {
            return;
        }
        View topBar = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? layoutInfoAndStripSearch : layoutStripSearch;
        if (topBar == null) {
            return;
        }
        if (mediaInfo == null) {
            mTopBarEmptyDeck.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
        } else {
            mTopBarEmptyDeck.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the analysis spinner's visibility from any thread. Off the main thread it posts and
     * rechecks the fragment and view state when the post runs.
     */
    private void postAnalysisLoading(final int visibility) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isBeingDestroyed() || isRemoving() || getActivity() == null || analysisLoadingProgressWheel == null) {
                        return;
                    }
                    analysisLoadingProgressWheel.setVisibility(visibility);
                }
            });
        } else {
            if (getActivity() != null && !isBeingDestroyed()) {
                analysisLoadingProgressWheel.setVisibility(visibility);
            }
        }
    }

    /**
     * Routes the analyser's progress and end events to analysisRunning and analysisDone. Each
     * registration names a public method of this fragment as a string, so those method names must
     * stay in step with these literals.
     */
    private void registerToAnalyser() {
        // we must unregister any previous analysis listener to prevent multi assignation
        MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, this);
        MixSession.getDjMixInstance().analyser().unRegisterListener(this);

        // we must manually set the visibility of the spinner to visible before the listener
        analysisLoadingProgressWheel.setVisibility(View.VISIBLE);
        // then we can safely register for cpp analysis position.
        MixSession.getDjMixInstance().analyser().registerListener(IMixAnalyser.ListenableParam.POSITION, "analysisRunning", this);
        // it's also safe to register for analysis end
        MixSession.getDjMixInstance().analyser().registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", this);
    }

    /**
     * Feeds the tutorial view layout changes of the sync button, and on deck 0 also of the pitch
     * view and play button. unRegisterViewLayoutForTuto must mirror this exactly.
     */
    private void registerViewLayoutForTuto() {
        if (mCallbackActivity == null) {
            return;
        }
        syncButton.addOnLayoutChangeListener(mCallbackActivity.tutoView);
        if (PlayerIdx == 0) {
            mPitchView.addOnLayoutChangeListener(mCallbackActivity.tutoView);
            playButton.addOnLayoutChangeListener(mCallbackActivity.tutoView);
        }
    }

    private void unRegisterViewLayoutForTuto() {
        if (mCallbackActivity == null) {
            return;
        }
        syncButton.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
        if (PlayerIdx == 0) {
            mPitchView.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
            playButton.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
        }
    }

    /**
     * Requests music audio focus when any deck plays. The remote-control metadata and playback
     * state are pushed only when Utils.hasLollipop() is false.
     */
    private void updateLockScreen() {
        final boolean isAA = MixSession.isAnythingPlaying();
        if (isAA) {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if (Utils.hasLollipop()) {
            return;
        }
        RemoteControlClientManager remoteControlClientManager = RemoteControlClientManager.instance;
        remoteControlClientManager.updateMetadata(getStringFromTextView(titleView), "", "", (long) totalSongDuration);
        remoteControlClientManager.setPlaybackState(isAA, (long) currentPositionMs, (float) pitchFactor);
    }

    /**
     * The value is ignored: any delayed-playback event makes the play button blink until
     * playStateListener unregisters it.
     */
    public void ablDelayPlaybackListener(final int newValue) {
        //play button blink
        BlinkingCentral.blinkingCentral.registerClient(playButton);
    }

    /**
     * Engine callback, possibly off the main thread. It hides the spinner, and on state 1 detaches
     * the analyser listeners and shows the analysed key.
     */
    public void analysisDone(int analysisState) {
        if (analysisLoadingProgressWheel.getVisibility() == View.VISIBLE) {
            postAnalysisLoading(View.GONE);
        }

        // Both the per-deck and the global registration are removed so that the end event does not
        // fire again for this fragment.
        if (analysisState == 1) {
            // we must unregister immediately from both call back to avoid repeated calls
            MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, this);
            MixSession.getDjMixInstance().analyser().unRegisterListener(this);
            // then we safely get the values (those values won't have changed ever after)
            final String currentKey = MixSession.getDjMixInstance().analyser().getAnalysedKey();
            if (mCurrentMediaInfo != null) {
                mCurrentMediaInfo.Key = currentKey;
            }
            // The key text is written on the main thread, posting when called from another thread.
            // Both paths first check that the fragment is still attached.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || isBeingDestroyed()) {
                            return;
                        }
                        if (!TextUtils.isEmpty(currentKey)) {
                            mKeyTextView.setText("\u266A" + currentKey);
                        } else {
                            mKeyTextView.setText("");
                        }
                    }
                });
            } else {
                if (getActivity() == null || isBeingDestroyed()) {
                    return;
                }
                if (!TextUtils.isEmpty(currentKey)) {
                    mKeyTextView.setText("\u266A" + currentKey);
                } else {
                    mKeyTextView.setText("");
                }
            }
        }
    }

    /**
     * The first progress tick hides the spinner that registerToAnalyser made visible. Each tick
     * then previews the analyser's peak array 0 on the strip.
     */
    public void analysisRunning(double progress) {
        if (analysisLoadingProgressWheel == null) {
            return;
        }
        if (analysisLoadingProgressWheel.getVisibility() == View.VISIBLE) {
            postAnalysisLoading(View.GONE);
        }
        byte[] peakABuff = MixSession.getDjMixInstance().analyser().getAnalysedPeakArray(0);
        peakView.preLoadPeakPoints(peakABuff, false);
    }

    /**
     * A bass value outside 0.495 to 0.505 counts as moved and sets bits 0x00F0. Otherwise those
     * bits are cleared, and the EQ indicator shows whether any control is still moved.
     */
    public void bassListener(final double value) {
        if (value < 0.495 || value > 0.505) {
            mEqValue = (mEqValue | 0xF0);
        } else {
            mEqValue = (mEqValue & 0xFF0F);
        }
        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), (mEqValue > 0));
        }
    }

    /**
     * The displayed BPM is the track BPM scaled by the current pitch: 124 at pitch 1.02 gives
     * 126.48, shown as "126.5". A BPM of 0 leaves the button as it is.
     */
    public void bpmListener(final double newValue) {
        currentBpm = (float) newValue;
        if (currentBpm != 0) {
            updateSyncButton(currentBpm * pitchFactor);
        }
    }

    /**
     * Insets the info and strip layout on the side facing the other deck: the right margin for
     * deck 0 and the left margin for deck 1.
     */
    public void changeStripSearchMargin(final int marginValue) {
        RelativeLayout.LayoutParams progressLayoutParams = (RelativeLayout.LayoutParams) layoutInfoAndStripSearch.getLayoutParams();
        if (PlayerIdx == 0) {
            progressLayoutParams.leftMargin = 0;
            progressLayoutParams.rightMargin = marginValue;
        } else {
            progressLayoutParams.leftMargin = marginValue;
            progressLayoutParams.rightMargin = 0;
        }
    }

    /**
     * Cue state 2 makes the cue button blink and state 1 marks it selected. Any other value stops
     * the blink and deselects it.
     */
    public void cueStateListener(final int newValue) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || cueButton == null) {
                    return;
                }
                if (newValue == 2) {
                    BlinkingCentral.blinkingCentral.registerClient(cueButton);
                } else {
                    BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
                }
                cueButton.postSelected(newValue == 1);
            }
        });
    }

    /**
     * The deck index is the request code, so onActivityResult can tell which deck's collection
     * returned. The slide animations mirror per deck.
     */
    public void displayCollection() {
        Intent intent = new Intent(getActivity(), CollectionActivity.class);
        intent.putExtra("PlayerIdx", PlayerIdx);
        intent.putExtra("fragmentState", fragmentState);
        intent.putExtra("drawerItem", sDrawerItemSelected);
        intent.putExtra("fragmentClassName", sFragmentClassName);

        startActivityForResult(intent, PlayerIdx);
        if (PlayerIdx == 0) {
            getActivity().overridePendingTransition(R.anim.slide_in_left_no_fade, R.anim.slide_out_right_no_fade);
        } else {
            getActivity().overridePendingTransition(R.anim.slide_in_right_no_fade, R.anim.slide_out_left_no_fade);
        }
    }

    /**
     * Any non-zero value counts as on. The host is told first, and the fx label is then tinted
     * with the deck colour on the UI thread.
     */
    public void fxEnabledListener(int newValue) {
        final boolean isFxOn = newValue != 0;
        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.fx_index), isFxOn);
        }
        if (fxInfo == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fxInfo.setTextColor(isFxOn ? ThemeUtils.getPlayerColor(PlayerIdx) : Color.WHITE);
            }
        });
    }

    public int getPlayerIdx() {
        return PlayerIdx;
    }

    public double getSongDuration() {
        return totalSongDuration;
    }

    public String getTrackTitle() {
        return getStringFromTextView(titleView);
    }

    /**
     * Treble counterpart of bassListener, using bits 0xF000. The mask 0x0FFF clears them and also
     * drops any higher bits.
     */
    public void hiListener(final double value) {
        if (value < 0.495 || value > 0.505) {
            mEqValue = (mEqValue | 0xF000);
        } else {
            mEqValue = (mEqValue & 0x0FFF);
        }
        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), (mEqValue > 0));
        }
    }

    public boolean isBeingDestroyed() {
        return mDestroying;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Shows the current track's artwork on the collection button. It expects mCurrentMediaInfo to
     * be non-null and does nothing before the CREATED state.
     */
    public void loadArtwork() {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) { // only load while the fragment is at least created
            return;
        }
        // With no artwork path, the plus icon is shown. For local tracks only, a cover lookup is
        // started and the previous lookup's observer is detached first.
        if (TextUtils.isEmpty(mCurrentMediaInfo.artworkPath)) {//no artwork, so we load the file in metadata retr.
            mCollectionBtn.setImageResource(R.drawable.picto_plus);
            mCollectionBtn.setShouldApplyColorFilter(true);
            if (mCurrentMediaInfo.sourceType == MediaInfo.srcType_Local) {
                if (artworkPathData != null) {
                    artworkPathData.removeObserver(artworkObserver);
                }
                artworkPathData = MediaMetadataRetrieverTools.retrieveSongCoverPath(mCurrentMediaInfo.Id, mCurrentMediaInfo.albumId, mCurrentMediaInfo.filePath, getContext());
                artworkPathData.observe(getViewLifecycleOwner(), artworkObserver);
            }
        } else {
            // Before the first layout the width is 0, so the Picasso load is deferred to the first
            // layout pass with a positive width. The image is resized to a square of the button
            // width.
            if (mCollectionBtn.getWidth() <= 0) {
                mCollectionBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (mCollectionBtn.getWidth() > 0 && mCurrentMediaInfo != null) {
                            mCollectionBtn.removeOnLayoutChangeListener(this);
                            Picasso.get().load(mCurrentMediaInfo.artworkPath).resize(mCollectionBtn.getWidth(), mCollectionBtn.getWidth()).into(picassoTarget);
                        }
                    }
                });
            } else {
                Picasso.get().load(mCurrentMediaInfo.artworkPath).resize(mCollectionBtn.getWidth(), mCollectionBtn.getWidth()).into(picassoTarget);
            }
        }
    }

    /**
     * Automix path: skips the duplicate check and security dialog, and loads with the caller's
     * delegate and loadPlay set to true.
     */
    public void loadSelectedMediaFromAutomix(MediaInfo info, MixMediaLoader.LoadingDelegate delegate) {
        mSelectedMediaInfo = info;
        loadSelectedMedia(delegate, true);
    }

    /**
     * loopIds[2] is an index into AutoLoopLengthId.values() and loopIds[3] above 0 means a loop is
     * on. Updates with fewer than 4 values, or in slip loop mode, are ignored.
     */
    public void loopListener(final float[] loopIds, final int numData) {
        if (numData < 4 || slipLoopMode) {
            return;
        }
        final boolean isLoopOn = loopIds[3] > 0;

        final String loopValue = LocatorLoopView.getStringDescFromAutoloopId(DjMixPlayer.AutoLoopLengthId.values()[((int) loopIds[2])]);

        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.locator_loop_index), isLoopOn);
        }
        if (loopInfo == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loopInfo.setTextColor(isLoopOn ? ThemeUtils.getPlayerColor(PlayerIdx) : Color.WHITE);
                loopInfo.setText(loopValue);
            }
        });
    }

    /**
     * Mode 1 sets slip loop mode, in which loopListener ignores loop updates.
     */
    public void loopModeListener(final int newValue) {
        slipLoopMode = (newValue == 1);
    }

    public void masterBeatListener(final double newValue) {
        downBeat = newValue;
    }

    public void midListener(final double value) {
        if (value < 0.495 || value > 0.505) {
            mEqValue = (mEqValue | 0xF00);
        } else {
            mEqValue = (mEqValue & 0xF0FF);
        }
        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), (mEqValue > 0));
        }
    }

    /**
     * Second half of a mode switch, paired with modeWillChange. It re-subscribes native listeners
     * and re-syncs the views with whatever the loader already holds for this deck.
     */
    @Override
    public void modeHasChanged() {
        registerNativeListeners();
        if (!MixSession.getDjMixInstance().mediaLoader().isEmpty(PlayerIdx)) {
            final MediaInfo newMedia = MixSession.getDjMixInstance().mediaLoader().getMedia(PlayerIdx);
            if (mCurrentMediaInfo == null || !TextUtils.equals(newMedia.mvUniqueId, mCurrentMediaInfo.mvUniqueId)) {
                fillViewsWithMediaInfo(newMedia);
            }
        }
        // The loader listener is added only after the views are synced. A selection made after
        // modeWillChange cleared it is then loaded.
        MixSession.getDjMixInstance().mediaLoader().registerListener(this, false);
        loadSelectedTrackIfAny();
    }

    /**
     * Clears both media references before unsubscribing, so the deck is treated as empty until
     * modeHasChanged repopulates it.
     */
    @Override
    public void modeWillChange() {
        mSelectedMediaInfo = null;
        mCurrentMediaInfo = null;
        unRegisterNativeListeners();
        MixSession.getDjMixInstance().mediaLoader().unRegisterListener(this);
    }

    /**
     * Sampler ids below 2 are ignored. numPlayingVoices[1] is the voice count, and any count above
     * 0 lights the sampler indicator.
     */
    public void numVoiceSamplerListener(float[] numPlayingVoices, int samplerId) {
        if (samplerId < 2) {
            return;
        }
        int samplesVoices = (int) numPlayingVoices[1];
        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.sampler_index), (samplesVoices > 0));
        }
    }

    /**
     * Handles the collection screen result for this deck only, because the request code is the
     * deck index. It stores the returned collection state, then either loads the track or hands it
     * to automix.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PlayerIdx) {
            if (data != null) {
                fragmentState = data.getParcelableExtra("fragmentState");
                sFragmentClassName = data.getStringExtra("fragmentClassName");
                sDrawerItemSelected = data.getIntExtra("drawerItem", R.id.nav_localLibrary);
                // Only RESULT_OK carries a track. Any other result keeps the collection state but
                // leaves the selection as it was.
                if (resultCode == Activity.RESULT_OK) {
                    mSelectedMediaInfo = data.getParcelableExtra("mediaInfoKey");
                }

                if (MixSession.getDjMixInstance() == null || mSelectedMediaInfo == null){
                    return;
                }

                AutomixEngine automixEngine =  ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine;
                // Without automix, the track goes through the normal duplicate check and security
                // path. With automix, it is queued at the current automix position and replaces
                // the track loaded on this deck.
                if (!automixEngine.isAutomixStarted()) {
                    loadSelectedTrackIfAny();
                } else {
                    PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
                    addPlaylistParameter.path = mSelectedMediaInfo.filePath;
                    // Source types 1, 3 and 0 map to playlist add types. Any other type leaves
                    // addType at its default.
                    switch (mSelectedMediaInfo.sourceType){
                        case 1:
                            addPlaylistParameter.addType = PlaylistManager.AddTypes.MY_MIXES;
                            break;
                        case 3:
                            addPlaylistParameter.addType = PlaylistManager.AddTypes.REMOTE_MEDIA;
                            break;
                        case 0:
                            addPlaylistParameter.addType = PlaylistManager.AddTypes.MEDIA;
                            break;
                    }
                    addPlaylistParameter.id = mSelectedMediaInfo.Id;
                    addPlaylistParameter.positionOffset = automixEngine.getAutomixingPositionIndex();

                    MediaQueue.getInstance().add(addPlaylistParameter);
                    automixEngine.replaceCurrentLoadedTrackin(mSelectedMediaInfo, getPlayerIdx());
                }
            } else {
                // No intent data means the collection state is dropped, and the next launch starts
                // fresh.
                fragmentState = null;
            }
        }
    }

    @Override
    public void onAnalyisFinished(int result) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbackActivity = (CrossDJActivity) activity;
    }

    /**
     * Inflates the deck layout and wires the touch and click handlers. The deck index is usually
     * unknown yet, so per-deck setup is left to computePlayerIndex.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mPlayerArea = (PlayerViewGroup) inflater.inflate(R.layout.player_area, container, false);
        mCollectionBtn = mPlayerArea.findViewById(R.id.collectionBtn);

        if (mCurrentMediaInfo == null) {
            BlinkingCentral.blinkingCentral.registerClient(mCollectionBtn);
        }
        playButton = mPlayerArea.findViewById(R.id.playBtn);
        // Play or pause toggles on touch down for immediate response. Returning false lets the
        // button's own handling still see the event. On release with an empty deck, the collection
        // opens.
        playButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    togglePlayPause();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mCurrentMediaInfo == null) {
                        //return to collection
                        displayCollection();

                    }
                }
                return false;
            }
        });
        layoutStripSearch = mPlayerArea.findViewById(R.id.layoutStripSearch);
        layoutInfoAndStripSearch = mPlayerArea.findViewById(R.id.layoutInfoAndStripSearch);
        mTopBarEmptyDeck = mPlayerArea.findViewById(R.id.top_bar_empty_deck);
        mKeyTextView = mPlayerArea.findViewById(R.id.player_key_note);
        cueButton = mPlayerArea.findViewById(R.id.cueBtn);

        // The cue button works while held. playWasSelected latches a slide from cue onto play so
        // that play toggles only once per gesture.
        cueButton.setOnTouchListener(new View.OnTouchListener() {
            boolean playWasSelected = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int actionMasked = event.getAction();
                switch (actionMasked) {
                    case MotionEvent.ACTION_DOWN:
                        cueButton.setPressed(true);
                        // If setCueState returns true, or the deck is playing, the event is
                        // consumed without showing the master downbeat button.
                        if (MixSession.getDjMixInstance().player().setCueState(PlayerIdx, IMixPlayer.CueState.ON) || isPlaying) {
                            return true;
                        }
                        syncButton.setVisibility(View.GONE);
                        masterDownBeatButton.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cueButton.setPressed(false);
                        MixSession.getDjMixInstance().player().setCueState(PlayerIdx, IMixPlayer.CueState.OFF);
                        playWasSelected = false;
                        syncButton.setVisibility(View.VISIBLE);
                        masterDownBeatButton.setVisibility(View.GONE);
                        break;
                    // Touch coordinates are relative to the cue button and are shifted by its hit
                    // rect into parent coordinates. With cue left 100 and x 250, the point is 350,
                    // which falls inside a play rect spanning 300 to 400.
                    case MotionEvent.ACTION_MOVE:
                        if (playWasSelected) return true;
                        Rect play = new Rect();
                        Rect cue = new Rect();
                        cueButton.getHitRect(cue);
                        playButton.getHitRect(play);
                        int x = (int) (cue.left + event.getX());
                        int y = (int) (cue.top + event.getY());
                        if (play.contains(x, y)) {
                            MixSession.getDjMixInstance().player().setPlayerState(PlayerIdx, isPlaying ? IMixPlayer.PlayerState.PAUSE : IMixPlayer.PlayerState.PLAY);
                            playWasSelected = true;
                            syncButton.setVisibility(View.VISIBLE);
                            masterDownBeatButton.setVisibility(View.GONE);
                        }
                        break;
                }
                return true;
            }
        });
        mPitchView = mPlayerArea.findViewById(R.id.pitch_view);
        syncButton = mPlayerArea.findViewById(R.id.syncBtn);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().player().syncPlayer(PlayerIdx);
            }
        });
        masterDownBeatButton = mPlayerArea.findViewById(R.id.masterDownBeatBtn);
        masterDownBeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().player().setMasterDownBeat(PlayerIdx);
            }
        });
        titleView = mPlayerArea.findViewById(R.id.songTitle);
        artistView = mPlayerArea.findViewById(R.id.songArtist);
        durationView = mPlayerArea.findViewById(R.id.songDuration);

        titleArtistViewGroup = mPlayerArea.findViewById(R.id.title_artist_view_group);

        constructEndWarningDrawable();

        // Each tap switches between elapsed and remaining time. The text refreshes at once only
        // after playback has moved past 0.
        durationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldBeTimeElapsed = !shouldBeTimeElapsed;
                if (currentPositionMs <= 0) {
                    return;
                }
                durationView.setText(manageSongElapsedDuration((long) currentPositionMs));
            }
        });
        stripSearch = mPlayerArea.findViewById(R.id.stripSearch);

        stripSearch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //we reset last position sent to be sure we will send one when holding the same position (pause can be pushed as well)
                lastProgressSent = -1;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                // Only user drags seek, and only when the integer progress changes, so holding
                // still sends no repeated seeks.
                if (progress != lastProgressSent) {
                    lastProgressSent = progress;
                    MixSession.getDjMixInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.SEEK_TO, progress);
                }
            }
        });
        // Touching the strip with an empty deck opens the collection. With "track_security" on and
        // the deck playing, the touch is consumed so the user cannot seek.
        stripSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mCurrentMediaInfo == null) {
                    displayCollection();
                    return true;
                }
                return sharedPrefs != null && sharedPrefs.getBoolean("track_security", false) && isPlaying;
            }
        });
        peakView = mPlayerArea.findViewById(R.id.stripBg);
        mCollectionBtn.setOnClickListener(mOnClickListener);
        View togglePitchBtn = mPlayerArea.findViewById(R.id.toggle_pitch_btn);
        if (togglePitchBtn != null) {
            togglePitchBtn.setOnClickListener(mOnClickListener);
        }
        analysisLoadingProgressWheel = mPlayerArea.findViewById(R.id.loadingAnalysisProgress);
        return mPlayerArea;
    }

    /**
     * Drops view and preference references after onDestroyView has unregistered them. mDestroying
     * makes posted runnables return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroying = true;
        sharedPrefs = null;
        mPlayerArea = null;

        playButton = null;
        cueButton = null;
        syncButton = null;
        masterDownBeatButton = null;

        titleView = null;
        artistView = null;

        durationView = null;
        stripSearch = null;
        peakView = null;

        analysisLoadingProgressWheel = null;

        layoutInfoAndStripSearch = null;
        layoutStripSearch = null;

        mTopBarEmptyDeck = null;

        endWarningBlink = null;
        fragmentState = null;
    }

    /**
     * Undoes the registrations made in onViewCreated and computePlayerIndex while the views and
     * blink client are still non-null. onDestroy nulls them afterwards.
     */
    @Override
    public void onDestroyView() {
        mPlayerIndexComputed = false;
        unRegisterViewLayoutForTuto();
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
        BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
        BlinkingCentral.blinkingCentral.unRegisterClient(mCollectionBtn);
        MixSession.unRegisterModeListener(this);
        if (mPitchView != null) {
            MixSession.unRegisterModeListener(mPitchView);
            mPitchView.unRegisterToPitchRangeChanges();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbackActivity = null;
    }

    @Override
    public void onJogScratchEmptyDeck(int playerIdx) {
        displayCollection();
    }

    @Override
    public void onJogScratchEvent(boolean down, int playerIdx) {

    }

    /**
     * Only events for this deck are handled. A failed load clears the deck's views.
     */
    @Override
    public void onMediaLoaded(int playerIdx, MediaInfo mediaInfo, boolean success) {
        if (playerIdx != PlayerIdx) {
            return;
        }
        if (!success) {
            fillViewsWithMediaInfo(null);
        } else {
            fillViewsWithMediaInfo(mediaInfo);
        }
    }

    /**
     * Resets the deck to the incoming track while it loads, the same way loadSelectedMedia does,
     * and re-registers for analysis progress.
     */
    @Override
    public void onMediaLoading(int playerIdx, MediaInfo mediaInfo) {
        if (playerIdx != getPlayerIdx()) {
            return;
        }

        peakView.resetPeak();

        if (mediaInfo != null) {
            titleView.setText(mediaInfo.title);
            artistView.setText(mediaInfo.artist);
        } else {
            titleView.setText("");
            artistView.setText("");
        }

        durationView.setText("");
        updateSyncButton(0D);

        stripSearch.resetLocatorsAndLoops();
        stripSearch.setTrackDuration(totalSongDuration = (mediaInfo != null ? mediaInfo.durationMs : 0D));

        registerToAnalyser();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * The loaded media and the shared collection state are saved, and onViewCreated reads them
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentMediaInfo != null) {
            outState.putParcelable(CURRENT_MEDIA_INFO_KEY, mCurrentMediaInfo);
        }
        if (fragmentState != null) {
            outState.putParcelable("fragmentState", fragmentState);
            outState.putString("fragmentClassName", sFragmentClassName);
            outState.putInt("drawerItem", sDrawerItemSelected);
        }
    }

    /**
     * A change to "warning_time" re-evaluates the warning right away against the current position.
     * A change to this deck's "samplerBank" key updates the sampler bank label when one is set.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("warning_time")) {
            endWarningTime = sharedPreferences.getInt("warning_time", 30000);
            if (totalSongDuration > 1D) {
                checkEndWarning((long) (totalSongDuration - currentPositionMs));
            }
        }
        if (key.equals("samplerBank" + String.valueOf(PlayerIdx))){
            if (sampleBankInfo != null) {
                sampleBankInfo.setText(sharedPreferences.getString("samplerBank" + String.valueOf(PlayerIdx), ""));
            }
        }
    }

    /**
     * Only deck 0 is exposed to the media-control receiver.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (PlayerIdx == 0)
            MediaControlIntentReceiver.playerFragment = this;
    }

    /**
     * The per-deck setup runs here if the index was set before the view existed. Preferences are
     * then attached, saved state is restored, and the fragment registers as a mode listener, which
     * drives registerNativeListeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (PlayerIdx >= 0 && !mPlayerIndexComputed) {
            computePlayerIndex();
        }
        if (mCallbackActivity != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCallbackActivity.manageSwitchPaneLayout(view.findViewById(R.id.btn_switch_layout), PlayerIdx);
            }
            mCallbackActivity.onPlayerFragmentViewCreated(this, PlayerIdx);
        }
        if (mPitchView != null) {
            MixSession.registerModeListener(mPitchView);
            mPitchView.registerToPitchRangeChanges();
        }
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        onSharedPreferenceChanged(sharedPrefs, "sync_mode");

        endWarningTime = sharedPrefs.getInt("warning_time", 30000);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        // Restoring after a configuration change refills the views from the saved media and puts
        // the static collection state back.
        if (savedInstanceState != null) {
            fillViewsWithMediaInfo((MediaInfo) savedInstanceState.getParcelable(CURRENT_MEDIA_INFO_KEY));
            fragmentState = savedInstanceState.getParcelable("fragmentState");
            sFragmentClassName = savedInstanceState.getString("fragmentClassName");
            sDrawerItemSelected = savedInstanceState.getInt("drawerItem", R.id.nav_localLibrary);
        }
        MixSession.registerModeListener(this);
    }

    /**
     * Player peak array 0 sets both the strip waveform and the track length. Each byte counts as 5
     * ms, so 48000 bytes give 240000 ms, and an empty array is ignored.
     */
    public void peakChangedListener(int newValue) {
        byte[] peakA;
        peakA = MixSession.getDjMixInstance().player().getPlayerPeakArray(PlayerIdx, 0);
        if (peakA.length <= 0) {
            return;
        }
        peakView.preLoadPeakPoints(peakA, true);
        totalSongDuration = peakA.length * 5;
        stripSearch.setTrackDuration(totalSongDuration);
    }

    /**
     * Stores the pitch factor and recomputes the displayed BPM, as bpmListener does.
     */
    public void pitchListener(final double newValue) {
        pitchFactor = newValue;
        if (currentBpm != 0) {
            updateSyncButton(currentBpm * pitchFactor);
        }
    }

    /**
     * Any state above 0 counts as playing. Starting playback records the track in the history
     * session and passes the title to the notification, while pausing passes null.
     */
    public void playStateListener(int playState) {
        BlinkingCentral.blinkingCentral.unRegisterClient(playButton);
        isPlaying = playState > 0;
        playButton.postSelected(isPlaying);
        String trackTitle = null;
        if (isPlaying) {
            SessionManager.getInstance(getActivity()).updateHistorySessionWithNewTrack(PlayerIdx);
            trackTitle = getStringFromTextView(titleView);
            mJogWheel.setPlaying(true);
        } else {
            mJogWheel.setPlaying(false);
        }

        updateLockScreen();
        ((CrossDJActivity) getActivity()).updateNotificationText(isPlaying ? trackTitle : null);

    }

    /**
     * Engine position callback. It stores the position, checks the end warning using the metadata
     * duration, and updates the time text only when the formatted string changes.
     */
    public void positionListener(final double positionInMs) {
        if (mCurrentMediaInfo == null) {
            return;
        }
        currentPositionMs = positionInMs;
        long timeRemaining = (long) (mCurrentMediaInfo.durationMs - positionInMs);
        if (totalSongDuration > 1D) {
            checkEndWarning(timeRemaining);
        }
        final String timeStr = manageSongElapsedDuration((long) currentPositionMs);
        if (!timeStr.equals(durationView.getText().toString()) && currentPositionMs > 0) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || isBeingDestroyed() || durationView == null) {
                        return;
                    }
                    durationView.setText(timeStr);
                }
            });
        }
        // The strip progress is set on every tick, in ms, which matches the track durations used
        // by setTrackDuration.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stripSearch.setProgress((int) currentPositionMs);
            }
        });
    }

    /**
     * The beatgrid button toggles edit mode and hands the waveform the current BPM and master
     * downbeat.
     */
    public void registerBeatgridEditionFromWaveformLayout(final WaveformLayout waveformLayout) {
        final View editBeatgridButton = waveformLayout.findViewById(R.id.edit_beatgrid_btn);
        editBeatgridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                waveformLayout.manageBeatgridEdition(v.isSelected(), currentBpm, downBeat);
            }
        });
    }

    /**
     * Each call names the callback method by string on a target object. LOOPINFO is registered
     * twice, once for the strip and once for this fragment.
     */
    protected void registerNativeListeners() {
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.ABLLINK_DELAY_PLAYBACK, "ablDelayPlaybackListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CUESTATE, "cueStateListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", stripSearch);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CACHING_PROGRESS, "cacheProgressListener", stripSearch);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", stripSearch);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorListener", stripSearch);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PEAK_HAS_CHANGED, "peakChangedListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPMODE, "loopModeListener", this);
        MixSession.getDjMixInstance().sampler().registerListener(PlayerIdx, IMixSampler.ListenableParam.NUM_PLAYING_VOICES, "numVoiceSamplerListener", this);
        MixSession.getDjMixInstance().mixer().registerListener((PlayerIdx == 0 ? IMixMixer.ListenableParam.VOLUMEA : IMixMixer.ListenableParam.VOLUMEB), "volumeListener", this);
        MixSession.getDjMixInstance().mixer().registerListener((PlayerIdx == 0 ? IMixMixer.ListenableParam.BASS_A : IMixMixer.ListenableParam.BASS_B), "bassListener", this);
        MixSession.getDjMixInstance().mixer().registerListener((PlayerIdx == 0 ? IMixMixer.ListenableParam.MID_A : IMixMixer.ListenableParam.MID_B), "midListener", this);
        MixSession.getDjMixInstance().mixer().registerListener((PlayerIdx == 0 ? IMixMixer.ListenableParam.TREBLE_A : IMixMixer.ListenableParam.TREBLE_B), "hiListener", this);
        MixSession.getDjMixInstance().fx().registerListener(PlayerIdx, IMixFx.ListenableParam.SELECTED_FX, "selectedFxListener", this);
        MixSession.getDjMixInstance().fx().registerListener(PlayerIdx, IMixFx.ListenableParam.FX_ENABLED, "fxEnabledListener", this);
        // Analysis callbacks are attached only while this deck is being analysed. Progress is
        // subscribed only if the end registration succeeds.
        if (MixSession.getDjMixInstance().mediaLoader().isAnalysisInProgress(PlayerIdx)) {
            if (MixSession.getDjMixInstance().analyser().registerListener(PlayerIdx, IMixAnalyser.ListenableParam.END, "analysisDone", this)) {
                MixSession.getDjMixInstance().analyser().registerListener(PlayerIdx, IMixAnalyser.ListenableParam.POSITION, "analysisRunning", this);
            }
        }
    }

    /**
     * Clears the stored BPM so that later pitch changes do not redraw a value, and blanks the sync
     * button.
     */
    public void resetBpm() {
        currentBpm = 0.0f;
        updateSyncButton(0D);
    }

    /**
     * Shows the name of the fx whose native index matches. The whole list is scanned, so the last
     * match wins.
     */
    public void selectedFxListener(final int fxIndex) {
        if (FxView.fxList == null || fxInfo == null) {
            return;
        }
        for (int i = 0; i < FxView.fxList.size(); i++) {
            FxView.FxStruct fx = FxView.fxList.get(i);
            if (fx.mNativeFxIndex == fxIndex) {
                fxInfo.setText(fx.mFxName);
            }
        }
    }

    /**
     * May be called before or after the view exists. Setup runs here only if the view is present
     * and has not been set up yet, and otherwise runs in onViewCreated.
     */
    public void setPlayerIdx(int playerIdx) {
        this.PlayerIdx = playerIdx;
        if (getView() == null || mPlayerIndexComputed) {
            return;
        }
        computePlayerIndex();
    }

    /**
     * Shows or hides whichever top bar applies, and hides the other one. Any running animation on
     * the bar is cancelled, and the given animation plays only when showing a fragment that is not
     * hidden.
     */
    public void setTopLayoutVisibility(int visibility, Animation anim) {
        if (MixSession.getInstance() == null) {
            return;
        }
        View bar;
        if (mCurrentMediaInfo == null) {
            bar = mTopBarEmptyDeck;
            layoutStripSearch.setVisibility(View.GONE);
        } else {
            bar = layoutStripSearch;
            mTopBarEmptyDeck.setVisibility(View.GONE);
        }
        if (!isHidden()) {
            Animation previousAnim = bar.getAnimation();
            if (previousAnim != null) {
                previousAnim.cancel();
            }
            if (visibility == View.VISIBLE) {
                bar.startAnimation(anim);
            }
        }

        bar.setVisibility(visibility);
    }

    /**
     * Asks the engine for the opposite of the last reported state. isPlaying changes only when
     * playStateListener fires.
     */
    public void togglePlayPause() {
        MixSession.getDjMixInstance().player().setPlayerState(PlayerIdx, isPlaying() ? IMixPlayer.PlayerState.PAUSE : IMixPlayer.PlayerState.PLAY);
    }

    /**
     * Mirrors registerNativeListeners and registerToAnalyser, removing this fragment and the strip
     * from every engine part they were attached to.
     */
    protected void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().player().unRegisterListener(PlayerIdx, this);
        MixSession.getDjMixInstance().player().unRegisterListener(PlayerIdx, stripSearch);
        MixSession.getDjMixInstance().analyser().unRegisterListener(this);
        MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, this);
        MixSession.getDjMixInstance().fx().unRegisterListener(PlayerIdx, this);
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);
        MixSession.getDjMixInstance().sampler().unRegisterListener(PlayerIdx, this);
    }

    /**
     * Always posts, so it can be called from engine threads. The BPM uses English symbols so the
     * separator is a dot, and HALF_DOWN so 128.25 shows as "128.2". Zero or less blanks the text.
     */
    public void updateSyncButton(final double bpmToDisplay) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || isBeingDestroyed()) {
                    return;
                }
                if (syncButton == null) {
                    return;
                }
                if (bpmToDisplay > 0.0) {
                    DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
                    DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.ENGLISH);
                    df.setDecimalFormatSymbols(sym);
                    df.applyPattern("#0.0");
                    df.setRoundingMode(RoundingMode.HALF_DOWN);
                    syncButton.setTextToDisplay("" + df.format(bpmToDisplay));
                } else {
                    syncButton.setTextToDisplay("");
                }
            }
        });
    }

    /**
     * Volume counts as moved outside 0.995 to 1.005 and uses bits 0x000F of mEqValue. It shares
     * the EQ indicator with the three band listeners.
     */
    public void volumeListener(final double value) {
        if (value < 0.995 || value > 1.005) {
            mEqValue = (mEqValue | 0x0F);
        } else {
            mEqValue = (mEqValue & 0xFFF0);
        }

        if (mCallbackActivity != null) {
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), (mEqValue > 0));
        }
    }
}
