/*
 * Runs the sampler panel for one player: a grid of pads bound to the currently loaded sample bank,
 * a bank picker list, a volume slider and record/edit control buttons. onFinishInflate looks up
 * the child views, setPlayerIdx applies per-player colours and mirroring, and modeHasChanged
 * registers with the samples manager, wires the controls and engine listeners, then fills the bank
 * list and loads the first bank once banks are available. Pad touches are routed by the shared
 * isInRecordMode and isInEditMode flags into playback, recording or editing. Engine callbacks and
 * samples-manager callbacks then update each pad's text, empty, looping, playing and blink states.
 * modeWillChange and onDetachedFromWindow undo the registrations, and the bankLoaded flag survives
 * view recreation through SamplerSavedState.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.billing.SkuType;
import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.objects.BaseBankDesc;
import com.evlevan.common.objects.FolderBankDesc;
import com.evlevan.common.objects.SoundBankDesc;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.ExpandableSampleBankAdapter;
import com.evlevan.crossdj.billing.BillingConstants;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The view is its own listener for bank-list clicks from the adapter, pad touch and drag events
 * from the grid, samples-manager changes, purchase updates and session mode changes. All of that
 * work therefore arrives through the overridden callback methods below rather than through
 * separate listener objects.
 */
public final class SamplerView extends ConstraintLayout implements ExpandableSampleBankAdapter.OnClickListener,
        GridPadLayout.OnPadEventListener, DjMixSamplesManager.SamplesManagerListener, CrossBillingController.BillingPurchasesListener,
        MixSession.ModeListener {


    /**
     * Values for managePaneView. ONE_PANE shows the volume slider and hides the control button,
     * and DOUBLE_PANE does the reverse.
     */
    public static final int ONE_PANE = 0, DOUBLE_PANE = 1;

    /**
     * When a listener is set, switchEditionMode and switchRecordMode hand it the pressed button
     * and the control type instead of toggling the mode themselves. The listener then decides
     * whether to call setEditMode or setRecordMode.
     */
    public interface OnControlButtonSelectedListener {
        void onControlButtonSelected(SamplerView sampler, TextView button, SamplerView.Control_Type type);
    }

    public enum Control_Type {
        record, edit
    }

    /**
     * Only setRecordMode writes this flag, and only once the pad layout exists. onPadTouch tests
     * it before isInEditMode, so record mode wins when both flags are true.
     */
    private boolean isInRecordMode;
    private boolean isInEditMode = false;
    private GridPadLayout mPadLayout = null;
    private TextView mSamplerComboBox;
    /**
     * Null until loadBank completes. Most pad and samples-manager handlers return early while it
     * is null. Several handlers compare returned descriptors to it with != (reference identity),
     * so a new but equal descriptor still counts as a different bank.
     */
    private SoundBankDesc currentBankLoaded = null;
    /**
     * False until the first loadFirstBank call, which also pushes the samples into the engine;
     * later calls refresh only the pads. It is carried through SamplerSavedState, so a recreated
     * view does not reload the engine.
     */
    private boolean bankLoaded = false;
    private RecyclerView mBankRecyclerView = null;
    private ExpandableSampleBankAdapter bankAdapter = null;
    private CrossSlider mVolSamplerSlider = null;
    private int lastPadTouchedInCover = -1;
    /**
     * Starts at -1 so the first managePaneView call with either ONE_PANE or DOUBLE_PANE is not
     * skipped by its equality check.
     */
    private int mPaneViewMode = -1;
    /**
     * mControlBtn is a single button whose label and mode depend on playerIdx: REC and record mode
     * for player 0, EDIT and edit mode otherwise. mEditBtn and mRecBtn are looked up only in
     * portrait and stay null in landscape.
     */
    private TextView mControlBtn, mEditBtn, mRecBtn;
    private View banksLoadingLayout;
    private ImageButton editSampleBank;
    private OnControlButtonSelectedListener mOnControlButtonSelectedListener;

    /**
     * Holds two copies of the player colour and is built at the end of setPlayerIdx. loadBank
     * repaints every pad drawable with it, so setPlayerIdx must run before any bank is loaded.
     */
    private int[] defaultColors;

    public SamplerView(Context context) {
        this(context, null);
    }

    public SamplerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SamplerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Acts only on empty pads, so a pad that already holds a sample is never overwritten. A press
     * starts recording into this pad's slot of the current bank. A release stops recording and
     * loads the result.
     */
    private void managePadRecord(int padId, PadButton padButton, boolean isPressed) {
        if (currentBankLoaded == null) {
            return;
        }
        if (isPressed) {
            if (padButton.isEmpty()) {
                final boolean started = MixSession.getDjMixInstance().samplesManager(0)
                        .startRecord(currentBankLoaded.bankPath, playerIdx, padId, getContext());
                if (!started) {
                    Toast.makeText(getContext(), R.string.error_cannot_start_record, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (padButton.isEmpty()) {
                final String returnedFile = MixSession.getDjMixInstance().samplesManager(0)
                        .stopRecordAndLoad(getContext(), currentBankLoaded.bankPath, playerIdx);
                // A null result means the record process failed. An empty string means nothing was
                // captured, which happens when the finger leaves the pad too soon. Any other value
                // is the new file, and this method shows no message for it.
                if (returnedFile == null) {
                    Toast.makeText(getContext(), R.string.there_was_a_problem_during_record_process, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(returnedFile)) {
                    Toast.makeText(getContext(), R.string.no_data_recorded_keep_your_finger_on_the_pad_while_recording, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The string arguments match the names of this class's public callbacks numVoiceListener,
     * loopListener and playStartedListener, and the mixer's "progressListener" goes to the slider.
     * Keep both sides matching if either is renamed. unregisterNativeListeners undoes all four
     * registrations.
     */
    private void registerNativeListeners() {
        final int playerId = playerIdx;
        MixSession.getDjMixInstance().sampler().registerListener(playerId, IMixSampler.ListenableParam.NUM_PLAYING_VOICES, "numVoiceListener", this);
        MixSession.getDjMixInstance().sampler().registerListener(playerId, IMixSampler.ListenableParam.IS_LOOPING, "loopListener", this);
        MixSession.getDjMixInstance().sampler().registerListener(playerId, IMixSampler.ListenableParam.ACTUAL_START, "playStartedListener", this);
        // Player 0 listens to mixer gain A and any other player to gain B, mirroring the parameter
        // the slider writes in initControls.
        MixSession.getDjMixInstance().mixer().registerListener(playerId == 0 ? IMixMixer.ListenableParam.SAMPLER_GAINA : IMixMixer.ListenableParam.SAMPLER_GAINB, "progressListener", mVolSamplerSlider);
    }

    /**
     * Stores the bank path under "samplerBank" plus the player index; player 1, for example,
     * writes "samplerBank1". loadFirstBank reads the same key, and apply() writes it
     * asynchronously. A null descriptor stores nothing.
     */
    private void saveBank(SoundBankDesc desc) {
        if (desc == null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("samplerBank" + playerIdx, desc.bankPath);
        editor.apply();
    }

    /**
     * Fills the adapter with bank folders and standalone banks. It does nothing before
     * initControls has created the adapter or while the manager has no banks. Without the
     * essential pack purchase, folder index 1 is taken out. Banks from that folder whose own SKU
     * was bought individually are appended to the standalone list instead.
     */
    private void setAdapterBanklists() {
        if (bankAdapter == null) {
            return;
        }
        final DjMixSamplesManager djMixSamplesManager = MixSession.getDjMixInstance().samplesManager(0);
        if (djMixSamplesManager.getBankList().size() == 0) {
            return;
        }
        final List<FolderBankDesc> bankFoldersList = djMixSamplesManager.getBankFolders();
        // A copy, so the banks appended below do not change the manager's own standalone list.
        List<SoundBankDesc> oneLineBankList = new ArrayList<>(djMixSamplesManager.getOneLineBankList());

        // link bank folders and oneline banks.
        // If essential pack has not been bought
        if (!CrossBillingController.Companion.getInstance().isInappPurchased("sampler_essential_pack")) {
            // Get essential list
            FolderBankDesc essentialBankFolderList = bankFoldersList.get(1);

            // remove it from folderList
            bankFoldersList.remove(1);

            // Add the specifics oneline banks from this folder to oneline group
            for (SoundBankDesc soundBankDesc : essentialBankFolderList.bankDescs) {
                // Banks with no SKU mapping cannot be bought one at a time, so they stay hidden
                // until the whole pack is bought.
                String fromPreloadedBankPath = BillingConstants.INSTANCE.getSkuFromPreloadedBankPath(soundBankDesc.bankPath);
                if (fromPreloadedBankPath == null) {
                    continue;
                }
                if (CrossBillingController.Companion.getInstance().isInappPurchased(fromPreloadedBankPath)) {
                    // Copied so that clearing parentId, which moves the bank out of its folder in
                    // the adapter, leaves the folder's own descriptor untouched.
                    final SoundBankDesc desc = new SoundBankDesc(soundBankDesc);
                    desc.parentId = "";
                    oneLineBankList.add(desc);
                }
            }
        }

        bankAdapter.setBankLists(bankFoldersList, oneLineBankList);
    }

    /**
     * A pad that is both playing and looping is stopped. Every other state, whether stopped or
     * playing once, is sent PLAY. getSampleIndex maps this player's pad index to the engine's
     * player slot.
     */
    private void switchSamplePadState(PadButton padButton, int padIdx) {
        if (padButton.isPlaying() && padButton.isLooping()) {
            MixSession.getDjMixInstance().player().setPlayerState(DjMixSamplesManager
                    .getSampleIndex(playerIdx, padIdx), IMixPlayer.PlayerState.STOP);
        } else {
            MixSession.getDjMixInstance().player().setPlayerState(DjMixSamplesManager
                    .getSampleIndex(playerIdx, padIdx), IMixPlayer.PlayerState.PLAY);
        }
    }

    /**
     * Removes every listener that registerNativeListeners added, using this view and the slider as
     * the keys.
     */
    private void unregisterNativeListeners() {
        MixSession.getDjMixInstance().sampler().unRegisterListener(playerIdx, this);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mVolSamplerSlider);
    }

    public int getPlayerIdx() {
        return playerIdx;
    }

    /**
     * Defaults to 0 until setPlayerIdx runs. Comparisons treat 0 as the first player and any other
     * value as the second, both for mixer gains and for the free-bank choice.
     */
    private int playerIdx;

    /**
     * Used only by setPlayerIdx to hide player 0's record buttons on devices without a microphone.
     */
    protected boolean hasMicrophone() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Returns early if the view was not inflated with a bank list. Each call builds a new, empty
     * adapter, and modeHasChanged calls it on every mode change, so setAdapterBanklists must run
     * again afterwards. The slider writes gain A for player 0 and gain B otherwise.
     */
    public void initControls() {

        if (mBankRecyclerView == null)
            return;
        bankAdapter = new ExpandableSampleBankAdapter(this);
        mBankRecyclerView.setAdapter(bankAdapter);
        mPadLayout.setOnPadEventListener(this);
        mVolSamplerSlider.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {

            @Override
            public void onSliderProgressWillChange(CrossSlider slider, double value) {
                IMixMixer.Parameters samplerMixerParameter = playerIdx == 0 ? IMixMixer.Parameters.SAMPLER_GAIN_A : IMixMixer.Parameters.SAMPLER_GAIN_B;
                MixSession.getDjMixInstance().mixer().setMixerParameter(samplerMixerParameter, value);
            }
        });
    }

    /**
     * Refreshes every pad from the bank's sample list and closes the bank picker. With
     * loadInEngine false only the UI changes; with true each slot is also loaded or unloaded in
     * the engine. Pads beyond the sample count, or with a null entry or name, become empty.
     * currentBankLoaded and the saved preference change only if both the sample list and the pad
     * layout exist.
     */
    protected void loadBank(SoundBankDesc newBankDesc, boolean loadInEngine) {
        if (mBankRecyclerView == null || newBankDesc == null)
            return;

        mBankRecyclerView.setVisibility(GONE);
        editSampleBank.setVisibility(GONE);
        // Uses the same padding as the closed state in the combo box click handler.
        mSamplerComboBox.setPadding(getResources().getDimensionPixelSize(R.dimen.inset_medium), mSamplerComboBox.getPaddingTop(), mSamplerComboBox.getPaddingRight(), mSamplerComboBox.getPaddingBottom());
        if (mSamplerComboBox != null) {
            mSamplerComboBox.setText(newBankDesc.name);
            // Clearing the selection makes the next tap on the combo box open the list again,
            // because the click handler toggles from the selected state.
            mSamplerComboBox.setSelected(false);
        }

        DjMixSamplesManager djSampleManager = MixSession.getDjMixInstance().samplesManager(0);
        List<DjMixSamplesManager.SampleDesc> sampleList = djSampleManager.getSampleList(newBankDesc.bankPath);
        if (sampleList == null)
            return;

        if (mPadLayout == null)
            return;

        int childCount = mPadLayout.getChildCount();
        int padBankCount = sampleList.size();
        // Each pad's colours are reset to the player defaults first, so leftovers from the
        // previous bank never remain.
        for (int i = 0; i < childCount; ++i) {
            PadButton padButton = (PadButton) mPadLayout.getChildAt(i);
            Drawable drawable = padButton.getBackground();
            if (drawable instanceof SamplerPadDrawable) {
                ((SamplerPadDrawable) drawable).setColors(defaultColors);
            }
            if (i < padBankCount && sampleList.get(i) != null && sampleList.get(i).name != null) {
                String fileName = sampleList.get(i).name;
                // Only the last extension is cut for the label: "kick.wav" shows "kick", "a.b.wav"
                // shows "a.b", and a name without a dot is shown whole.
                int dotIdx = fileName.lastIndexOf(".");
                padButton.setText(dotIdx < 0 ? fileName : fileName.substring(0, dotIdx));
                padButton.setEmpty(false);
                if (drawable instanceof SamplerPadDrawable) {
                    SamplerPadDrawable padDrawable = (SamplerPadDrawable) drawable;
                    padDrawable.setRecordMode(false);
                    padDrawable.setEditMode(isInEditMode);
                }
                if (loadInEngine) {
                    // The engine receives the full file name, extension included, together with
                    // the loop flag and BPM from the sample list.
                    djSampleManager.loadSample(newBankDesc.bankPath, fileName, playerIdx, i, sampleList.get(i).looped, sampleList.get(i).bpm);
                }
            } else {
                padButton.setText("");
                padButton.setEmpty(true);
                if (drawable instanceof SamplerPadDrawable) {
                    ((SamplerPadDrawable) drawable).setEditMode(false);
                    ((SamplerPadDrawable) drawable).setRecordMode(isInRecordMode);
                }
                if (loadInEngine) {
                    djSampleManager.unloadSample(playerIdx, i);
                }
            }
        }
        currentBankLoaded = newBankDesc;
        saveBank(currentBankLoaded);
    }

    /**
     * Chooses the saved bank for this player if it is listed, still exists and is not locked in
     * the unbought essential pack. Otherwise it falls back to the free bank, which is index 0 for
     * player 0 and index 2 for any other player. Only the first call since creation or restore
     * loads the samples into the engine.
     */
    public void loadFirstBank() {
        final DjMixSamplesManager def_djMixSamplesManager = DjMixSession.instance.samplesManager(0);
        if (def_djMixSamplesManager.getBankList().size() == 0) {
            return;
        }
        // Test for previously loaded sample bank
        final List<SoundBankDesc> bankList = def_djMixSamplesManager.getBankList();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final SoundBankDesc freeBank = def_djMixSamplesManager.getFreeBankAt(playerIdx == 0 ? 0 : 2);
        SoundBankDesc selectedDesc = null;

        // A missing free bank is reported as a non-fatal exception with diagnostic counts.
        // Execution continues, and loadBank ignores a null descriptor.
        if (freeBank == null) {
            MobileServices.Crash.INSTANCE.log("num Banks : " + def_djMixSamplesManager.getBankList().size());
            MobileServices.Crash.INSTANCE.log("num Free Banks : " + def_djMixSamplesManager.getBankFolders().get(0).bankDescs.size());
            MobileServices.Crash.INSTANCE.log("Bank Path : " + def_djMixSamplesManager.getSampleBankDir(null));
            MobileServices.Crash.INSTANCE.logException(new NullPointerException("Default bank is null !"));
        }

        // An empty default means no bank was saved, so no path in the list matches.
        final String bank = sharedPreferences.getString("samplerBank" + playerIdx, "");

        final CrossBillingController billingManager = CrossBillingController.Companion.getInstance();
        for (SoundBankDesc desc : bankList) {
            if (!TextUtils.equals(desc.bankPath, bank)) {
                continue;
            }
            // avoid essential bank if the pack has not been bought
            if (TextUtils.equals(desc.parentId, "essential") && !billingManager.isInappPurchased("sampler_essential_pack")) {
                // In case bank was from Essential pack and this pack have not been bought, keep selected desc empty and store the free bank instead
                if (freeBank != null) {
                    sharedPreferences.edit().putString("samplerBank" + playerIdx, freeBank.bankPath).apply();
                }
                // Leaving selectedDesc null makes the code below use the free bank, which has just
                // been saved as the new preference.
                break;
            }
            selectedDesc = desc;
            break;
        }

        // Example: the saved path is found in the list, but doesBankExist reports it gone because
        // its folder was deleted, so the free bank is loaded instead.
        SoundBankDesc toLoad = selectedDesc == null || !def_djMixSamplesManager.doesBankExist(selectedDesc.bankPath) ? freeBank : selectedDesc;
        // bankLoaded is read before it is set, so only the first call passes true.
        loadBank(toLoad, !bankLoaded);
        bankLoaded = true;
    }

    /**
     * Engine callback: data[0] is the pad index and data[1] is the loop flag, where 1 or more
     * means looping. indice is the number of values; fewer than two are ignored.
     */
    public void loopListener(float[] data, int indice) {

        if (indice < 2) return;
        int sampleIndex = (int) data[0];
        int index = sampleIndex;
        View postToView = mPadLayout.getChildAt(index);

        if (postToView != null && postToView instanceof PadButton) {
            final boolean looping = data[1] >= 1.f;
            ((PadButton) postToView).setLooping(looping);
        }
    }

    /**
     * Runs only on a full pad of a loaded bank. The touch is sorted into a three-by-three grid,
     * and each action below reads or changes the current bank through the samples manager.
     */
    protected void managePadEditing(View view, int idx, MotionEvent event) {
        if (currentBankLoaded == null) {
            return;
        }
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        if (view instanceof PadButton) {
            final PadButton padButton = (PadButton) view;
            if (padButton.isEmpty()) {
                return;
            }
            final Rect hitRect = new Rect();
            padButton.getHitRect(hitRect);
            // Integer thirds: a 200 by 150 pad gives segments of 66 and 50. x up to 66 is the left
            // column, x from 132 the right, and 50 < y < 100 the middle row. Boundary rows y = 50
            // and y = 100 fall to top and bottom. The top-middle, bottom-middle and bottom-right
            // cells match no branch and do nothing.
            int segmentWidth = (hitRect.right - hitRect.left) / 3;
            int segmentHeight = (hitRect.bottom - hitRect.top) / 3;

            // We're supposed to be on one pad at this point..

            // the pad is split in thirds : top left drags, bottom left toggles the loop,
            // top right deletes, the middle row renames.

            if (touchX <= segmentWidth && touchY <= segmentHeight) {
                // The drag payload carries the source bank path and pad index, which
                // onPadDragEvent reads back on the drop. The pad itself is passed as the local
                // state.
                Intent padData = new Intent();
                padData.putExtra("bankFolderName", currentBankLoaded.bankPath);
                padData.putExtra("padIdx", idx);
                ClipData clipData = ClipData.newIntent("", padData);
                padButton.startDrag(clipData, new View.DragShadowBuilder(padButton), padButton, 0);
            } else if (touchX <= segmentWidth && touchY >= segmentHeight * 2) {
                // The new loop flag comes from the pad's current UI state. The pad's own looping
                // flag is not changed here.
                final boolean newLoop = !padButton.isLooping();
                MixSession.getDjMixInstance().samplesManager(0).writeAndSetLoop(currentBankLoaded.bankPath, playerIdx, idx, newLoop);
            } else if (touchX >= segmentWidth * 2 && touchY <= segmentHeight) {
                final DjMixSamplesManager djMixSamplesManager = MixSession.getDjMixInstance().samplesManager(0);
                // Deleting can return a different bank descriptor. Only then is that bank loaded
                // and the list refreshed. A null result, or the same descriptor, leaves the pads
                // untouched.
                final SoundBankDesc soundBankDesc = djMixSamplesManager.deleteSampleAndUnload(playerIdx, idx, currentBankLoaded);
                if (soundBankDesc != null && soundBankDesc != currentBankLoaded) {
                    loadBank(soundBankDesc, true);
                    djMixSamplesManager.refreshBankList();
                }
            } else if (touchY > segmentHeight && touchY < segmentHeight * 2) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Without an inflater no dialog can be built, so the rename is dropped silently.
                if (layoutInflater == null) {
                    return;
                }

                final View dialogLayout = layoutInflater.inflate(R.layout.dialog_with_edit_text, null);
                builder.setTitle(R.string.rename_pad);
                builder.setView(dialogLayout);
                final View positiveButton = dialogLayout.findViewById(R.id.buttonOkCreatePlaylist);
                final View negativeButton = dialogLayout.findViewById(R.id.buttonCancelCreatePlaylist);
                final EditText editText = ((EditText) dialogLayout.findViewById(R.id.playlistNameField));
                editText.setText(padButton.getText());
                final AlertDialog dialog = builder.create();

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty name closes the dialog without renaming.
                        if (editText.getText().toString() == null || editText.getText().toString().isEmpty()) {
                            dialog.dismiss();
                            return;
                        }
                        // pair.second false means another pad already has that name, so the dialog
                        // stays open behind an error message. On success the bank is reloaded only
                        // if the returned descriptor is not equal to the current one.
                        final Pair<SoundBankDesc, Boolean> pair = MixSession.getDjMixInstance()
                                .samplesManager(0).renamePad(currentBankLoaded, editText.getText().toString(), idx);
                        if (pair.second) {
                            dialog.dismiss();
                            if (!pair.first.equals(currentBankLoaded)) {
                                loadBank(pair.first, true);
                                MixSession.getDjMixInstance().samplesManager(0).refreshBankList();
                            }
                        } else {
                            new AlertDialog.Builder(getContext())
                                    .setMessage(R.string.a_pad_has_already_this_name)
                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Only phones in landscape switch panes. On tablets or in portrait the call returns before
     * mPaneViewMode is stored, so a later call with the same mode is not skipped. A repeated mode
     * is ignored once stored.
     */
    public void managePaneView(int modeView) {
        if (mPaneViewMode == modeView) {
            return;
        }
        boolean isTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        int orientation = getResources().getConfiguration().orientation;
        if (isTablet || orientation == Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        // one pane shows the volume slider, double pane shows the control button instead
        mPaneViewMode = modeView;
        if (mPaneViewMode == ONE_PANE) {
            mControlBtn.setVisibility(View.GONE);
            mVolSamplerSlider.setVisibility(View.VISIBLE);
        } else {
            mControlBtn.setVisibility(View.VISIBLE);
            mVolSamplerSlider.setVisibility(View.GONE);
        }

    }

    /**
     * Order matters. The view registers for sample-bank events first, then initControls creates
     * the adapter, then engine listeners are attached; those need the slider from onFinishInflate
     * and playerIdx from setPlayerIdx. The purchase query callback fills the lists and loads the
     * first bank only if banks are already available. Otherwise onSampleBanksAvailable does it
     * later, and the loading overlay stays visible until then.
     */
    @Override
    public void modeHasChanged() {

        final DjMixSamplesManager djMixSamplesManager = MixSession.getDjMixInstance().samplesManager(0);
        djMixSamplesManager.registerListener(this);
        initControls();
        registerNativeListeners();

        CrossBillingController.Companion.getInstance().registerOrCallFirstQueryInAppListener(new CrossBillingController.QueryPurchaseListener() {
            @Override
            public void onQueryPurchasesDone(boolean success) {
                if (djMixSamplesManager.areSampleBanksAvailable()) {
                    setAdapterBanklists();
                    loadFirstBank();
                }
            }
        });

        if (djMixSamplesManager.areSampleBanksAvailable()) {
            banksLoadingLayout.setVisibility(GONE);
        } else {
            banksLoadingLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Undoes modeHasChanged: first the engine and mixer listeners, then the samples-manager
     * registration, which is skipped if the session has no manager.
     */
    @Override
    public void modeWillChange() {
        unregisterNativeListeners();
        final DjMixSamplesManager djMixSamplesManager = MixSession.getDjMixInstance().samplesManager(0);
        if (djMixSamplesManager != null) {
            djMixSamplesManager.unregisterListener(this);
        }
    }

    /**
     * Engine callback: data[0] is the pad index and data[1] the number of playing voices. Calls
     * that do not change the pad's playing state return early, so blink is updated only on
     * transitions. Example: 1.0 gives playing with blink, 3.0 gives playing without blink, and 0.0
     * gives stopped without blink. The UI work is posted through the host Activity, so the context
     * must be an Activity.
     */
    public void numVoiceListener(float[] data, int indice) {

        if (indice < 2) return;
        int sampleIndex = (int) data[0];
        final View pad = mPadLayout.getChildAt(sampleIndex);
        if (pad != null && pad instanceof PadButton) {
            boolean isPlaying = (data[1] >= 1.f);
            if (isPlaying == ((PadButton) pad).isPlaying()) {
                return;
            }

            // copies captured by the UI thread runnable
            int numVoicesPlaying = (int) data[1];
            final boolean finalIsPlaying = isPlaying;

            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PadButton) pad).setPlaying(finalIsPlaying);
                    if (numVoicesPlaying <= 1 && numVoicesPlaying > 0) {
                        ((PadButton) pad).setBlink(true);
                    } else {
                        ((PadButton) pad).setBlink(false);
                    }
                }
            });
        }
    }

    /**
     * Creating banks needs the "sampler_edit_record" purchase. Without it a dialog offers to buy
     * it; the positive button starts the purchase flow from the host Activity and cancel just
     * closes. With the purchase, a name dialog calls createBank. False means the name exists, and
     * the dialog stays open behind a message.
     */
    @Override
    public void onAddNewBankClick() {
        final CrossBillingController billingController = CrossBillingController.Companion.getInstance();
        if (!billingController.isInappPurchased("sampler_edit_record")) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setTitle(R.string.sampler_edit_and_record);
            alertDialogBuilder.setMessage(R.string.sampler_edit_record_desc);
            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        billingController.buySkuItem("sampler_edit_record", (Activity) getContext(), SkuType.Inapp);
                    }
                }
            };
            alertDialogBuilder.setPositiveButton(getContext().getString(R.string.buy_this), onClickListener);
            alertDialogBuilder.setNegativeButton(R.string.cancel, onClickListener);
            alertDialogBuilder.show();
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_with_edit_text, null);
        builder.setView(dialogLayout);
        builder.setTitle(R.string.create_new_bank_set);
        final View positiveButton = dialogLayout.findViewById(R.id.buttonOkCreatePlaylist);
        final View negativeButton = dialogLayout.findViewById(R.id.buttonCancelCreatePlaylist);
        final EditText editText = ((EditText) dialogLayout.findViewById(R.id.playlistNameField));
        final AlertDialog dialog = builder.create();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getText().toString() == null || editText.getText().toString().isEmpty()) {
                    dialog.dismiss();
                    return;
                }

                if (MixSession.getDjMixInstance().samplesManager(0).createBank(editText.getText().toString())) {
                    dialog.dismiss();
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.this_bank_already_exists)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Registers for session mode changes and purchase updates for as long as the view is attached.
     * onDetachedFromWindow removes both.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
        CrossBillingController.Companion.getInstance().registerPurchasesUpdatedListener(this);
    }

    /**
     * For a folder: each child bank is deleted with the flag false, the folder directory is
     * cleared, the media store row for the folder path is removed and the bank list is refreshed
     * once. A folder with an empty path is ignored. Any other descriptor is treated as a single
     * bank, deleted with the flag true, and its media store row is removed.
     */
    @Override
    public void onDeleteBank(BaseBankDesc descToBeDeleted) {
        if (descToBeDeleted instanceof FolderBankDesc) {
            FolderBankDesc folderDesc = (FolderBankDesc) descToBeDeleted;
            if (TextUtils.isEmpty(folderDesc.bankPath))
                return;

            final DjMixSamplesManager djMixSamplesManager = DjMixSession.instance.samplesManager(0);
            for (SoundBankDesc desc : folderDesc.bankDescs) {
                djMixSamplesManager.deleteBank(desc.bankPath, false);
            }

            final File file = djMixSamplesManager.getSampleBankDir(folderDesc.bankPath);
            FileUtils.clearContent(file, true);

            // The media store delete runs through AsyncQueryHandler, so the content provider is
            // not called on the UI thread. Token 0 and a null cookie are used because the
            // completion is not inspected.
            final AsyncQueryHandler asyncQueryHandler = new DeleteAsyncQueryHandler(getContext().getContentResolver());
            asyncQueryHandler.startDelete(0, null, CrossMediaStore.SamplePacks.CONTENT_URI, "local_path =?", new String[]{folderDesc.bankPath});
            djMixSamplesManager.refreshBankList();
        } else {
            SoundBankDesc soundBankDesc = (SoundBankDesc) descToBeDeleted;
            DjMixSession.instance.samplesManager(0).deleteBank(soundBankDesc.bankPath, true);

            final AsyncQueryHandler asyncQueryHandler = new DeleteAsyncQueryHandler(getContext().getContentResolver());
            asyncQueryHandler.startDelete(0, null, CrossMediaStore.SamplePacks.CONTENT_URI, "local_path =?"
                    , new String[]{soundBankDesc.bankPath});
        }
    }

    /**
     * A static nested class, so a pending delete does not hold a reference to the view. Its
     * completion callback only defers to the base class.
     */
    private static class DeleteAsyncQueryHandler extends android.content.AsyncQueryHandler {
        public DeleteAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
        CrossBillingController.Companion.getInstance().unregisterPurchaseUpdatedListener(this);
    }

    /**
     * Looks up all child views. The edit and record buttons exist only in portrait. The loading
     * overlay's progress indicator is shown until banks arrive. setPlayerIdx and loadBank both use
     * views found here, so they must run after inflation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mBankRecyclerView = findViewById(R.id.sampleBankList);
        if (Utils.hasLollipop()) {
            mBankRecyclerView.setItemAnimator(new SampleBankItemAnimator());
        }
        mSamplerComboBox = findViewById(R.id.sampler_combo_box);
        editSampleBank = findViewById(R.id.edit_sample_bank);
        // Flips the button and the adapter's edit state together. Before initControls has created
        // the adapter only the button changes, and a new adapter is not told about the current
        // selection.
        editSampleBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean selected = !view.isSelected();
                if (bankAdapter != null) {
                    bankAdapter.setEdited(selected);
                }
                view.setSelected(selected);
            }
        });
        // Toggles the bank list and edit button and swaps the text padding: btn_switch while open,
        // inset_medium while closed. loadBank restores the closed state.
        mSamplerComboBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean selected = !view.isSelected();
                if (selected) {
                    mBankRecyclerView.setVisibility(VISIBLE);
                    editSampleBank.setVisibility(VISIBLE);
                    mSamplerComboBox.setPadding(getResources().getDimensionPixelSize(R.dimen.btn_switch), mSamplerComboBox.getPaddingTop(), mSamplerComboBox.getPaddingRight(), mSamplerComboBox.getPaddingBottom());
                } else {
                    mBankRecyclerView.setVisibility(GONE);
                    editSampleBank.setVisibility(GONE);
                    mSamplerComboBox.setPadding(getResources().getDimensionPixelSize(R.dimen.inset_medium), mSamplerComboBox.getPaddingTop(), mSamplerComboBox.getPaddingRight(), mSamplerComboBox.getPaddingBottom());
                }
                view.setSelected(selected);
            }
        });
        mPadLayout = findViewById(R.id.samplerGridPad);
        mVolSamplerSlider = findViewById(R.id.samplerVolumeSlider);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mEditBtn = findViewById(R.id.sampler_edit_btn);
            mRecBtn = findViewById(R.id.sampler_rec_btn);
        }
        mControlBtn = findViewById(R.id.sampler_control_btn);

        banksLoadingLayout = findViewById(R.id.banks_loading_layout);
        banksLoadingLayout.findViewById(R.id.progress_container).setVisibility(VISIBLE);
    }

    /**
     * Opens the shop with section 1, but only when hosted by CrossDJActivity; otherwise the tap
     * does nothing.
     */
    @Override
    public void onGetMoreSamplesClick() {
        if (getContext() instanceof CrossDJActivity) {
            ((CrossDJActivity) getContext()).startCrossDJShop(1);
        }
    }

    @Override
    public void onPadClick(View view, int padIndex) {
    }

    /**
     * Once a bank is loaded, every action returns true; with no bank it returns false. Only empty
     * pads accept drops and show the drag highlight, which is turned on when the drag enters and
     * off when it leaves or drops.
     */
    @Override
    public boolean onPadDragEvent(View pad, int padIndex, DragEvent dragEvent) {
        if (currentBankLoaded == null) {
            return false;
        }
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DROP:
                if (pad instanceof PadButton && ((PadButton) pad).isEmpty()) {
                    final ClipData clip = dragEvent.getClipData();
                    final Intent intent = clip.getItemAt(0).getIntent();
                    if (intent == null)
                        return true;
                    final String bankPath = intent.getStringExtra("bankFolderName");
                    // Integer.MIN_VALUE as the default makes a payload without a pad index fail
                    // the origPadIdx >= 0 test, so nothing is copied.
                    final int origPadIdx = intent.getIntExtra("padIdx", Integer.MIN_VALUE);
                    if (bankPath != null && origPadIdx >= 0) {


                        final DjMixSamplesManager djMixSamplesManager = MixSession.getDjMixInstance().samplesManager(0);
                        // Copies the source pad of the source bank into this empty pad of the
                        // current bank. A different returned bank is loaded and the list
                        // refreshed, just like deletion in edit mode.
                        DjMixSamplesManager.SampleCopyWrapper wrapper = djMixSamplesManager.copySample(origPadIdx, bankPath, playerIdx, padIndex, currentBankLoaded);
                        if (wrapper != null && wrapper.soundBank != currentBankLoaded) {
                            loadBank(wrapper.soundBank, true);
                            djMixSamplesManager.refreshBankList();
                        }

                        Drawable padDrawable = pad.getBackground();
                        if (!(padDrawable instanceof SamplerPadDrawable)) {
                            return true;
                        }
                        ((SamplerPadDrawable) padDrawable).setDragEventMode(false);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                if (pad instanceof PadButton && ((PadButton) pad).isEmpty()) {
                    Drawable padDrawable = pad.getBackground();
                    if (!(padDrawable instanceof SamplerPadDrawable)) {
                        return true;
                    }
                    ((SamplerPadDrawable) padDrawable).setDragEventMode(true);
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                if (pad instanceof PadButton && ((PadButton) pad).isEmpty()) {
                    Drawable padDrawable = pad.getBackground();
                    if (!(padDrawable instanceof SamplerPadDrawable)) {
                        return true;
                    }
                    ((SamplerPadDrawable) padDrawable).setDragEventMode(false);
                }
                break;
        }
        return true;
    }

    /**
     * On a press, record mode starts recording and edit mode hands the touch to managePadEditing
     * without a pressed state. Otherwise the pad shows pressed and, if it has a sample, toggles
     * playback. A release clears the pressed state and, in record mode, stops recording. Other
     * actions, and a release outside record mode, return false.
     */
    @Override
    public boolean onPadTouch(View view, int idx, MotionEvent event) {
        if (!(view instanceof PadButton)) {
            return true;
        }
        final PadButton padButton = (PadButton) view;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (isInRecordMode) {
                padButton.setPressed(true);
                managePadRecord(idx, padButton, true);
                return true;
            } else if (isInEditMode) {
                managePadEditing(view, idx, event);
                return true;
            } else {
                padButton.setPressed(true);
                if (padButton.isEmpty()) {
                    return true;
                }
                switchSamplePadState(padButton, idx);
                return true;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            view.setPressed(false);
            if (isInRecordMode) {
                managePadRecord(idx, padButton, false);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPurchasesUpdated() {
    }

    /**
     * Prefills the current name. An empty entry just closes the dialog. renameBank false means the
     * name is taken, and the dialog stays open behind a message. The label changes later through
     * onSampleBankRenamed.
     */
    @Override
    public void onRenameBank(SoundBankDesc soundBankDesc) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View dialogLayout = inflater.inflate(R.layout.dialog_with_edit_text, null);
        builder.setTitle(R.string.rename_bank_set);
        builder.setView(dialogLayout);
        final View positiveButton = dialogLayout.findViewById(R.id.buttonOkCreatePlaylist);
        final View negativeButton = dialogLayout.findViewById(R.id.buttonCancelCreatePlaylist);
        final EditText editText = ((EditText) dialogLayout.findViewById(R.id.playlistNameField));
        editText.setText(soundBankDesc.name);
        final AlertDialog dialog = builder.create();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getText().toString().isEmpty()) {
                    dialog.dismiss();
                    return;
                }

                if (MixSession.getDjMixInstance().samplesManager(0).renameBank(soundBankDesc, editText.getText().toString())) {
                    dialog.dismiss();
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.this_bank_already_exists)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only bankLoaded is restored. A state that is not a SamplerSavedState goes to the base class
     * untouched. A restored true keeps the next loadFirstBank from loading samples into the engine
     * again.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SamplerSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SamplerSavedState savedState = (SamplerSavedState) state;
        bankLoaded = savedState.savedBankLoaded;

        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override
    public void onSampleBankChanged(String bankPath, int idx) {
    }

    /**
     * Ignored unless it concerns the bank on display. The file name must have a dot after its
     * first character: "loop.wav" shows "loop", while ".wav" or "loop" return before the pad
     * changes. The pad is then marked full, the sample is loaded with its loop flag and BPM, and
     * its drawable leaves record mode and follows the current edit mode.
     */
    @Override
    public void onSampleBankPadChanged(String bankPath, int padIdx, String padBPMName, final boolean looped, final double bpm) {
        if (currentBankLoaded == null || !TextUtils.equals(currentBankLoaded.bankPath, bankPath)) {
            return;
        }
        if (mPadLayout == null) {
            return;
        }
        View toChange = mPadLayout.getChildAt(padIdx);
        if (toChange != null && toChange instanceof PadButton) {
            PadButton toChangePad = (PadButton) toChange;
            int endOfBPMString = padBPMName.lastIndexOf(".");
            if (endOfBPMString <= 0) {
                return;
            }
            toChangePad.setText(padBPMName.substring(0, endOfBPMString));

            DjMixSamplesManager djMixSamplesManager = MixSession.getDjMixInstance().samplesManager(0);
            if (djMixSamplesManager == null) {
                return;
            }
            toChangePad.setEmpty(false);
            djMixSamplesManager.loadSample(currentBankLoaded.bankPath, padBPMName, playerIdx, padIdx, looped, bpm);
            Drawable padDrawable = toChangePad.getBackground();
            if (!(padDrawable instanceof SamplerPadDrawable)) {
                return;
            }
            ((SamplerPadDrawable) padDrawable).setRecordMode(false);
            ((SamplerPadDrawable) padDrawable).setEditMode(isInEditMode);
        }
    }

    /**
     * Ignored unless it concerns the bank on display. The engine slot is unloaded first, then the
     * pad is emptied; its drawable leaves edit mode and follows record mode, since only empty pads
     * record.
     */
    @Override
    public void onSampleBankPadRemoved(String bankPath, int padIdx) {
        if (currentBankLoaded == null || !currentBankLoaded.bankPath.equals(bankPath)) {
            return;
        }
        if (mPadLayout == null) {
            return;
        }
        DjMixSamplesManager djMixSamplesManager = MixSession.getDjMixInstance().samplesManager(0);
        if (djMixSamplesManager == null) {
            return;
        }
        djMixSamplesManager.unloadSample(playerIdx, padIdx);
        View toChange = mPadLayout.getChildAt(padIdx);
        if (toChange != null && toChange instanceof PadButton) {
            PadButton toChangePad = (PadButton) toChange;
            toChangePad.setText("");
            toChangePad.setEmpty(true);
            Drawable padDrawable = toChangePad.getBackground();
            if (!(padDrawable instanceof SamplerPadDrawable)) {
                return;
            }
            ((SamplerPadDrawable) padDrawable).setEditMode(false);
            ((SamplerPadDrawable) padDrawable).setRecordMode(isInRecordMode);
        }
    }

    /**
     * The list is always redrawn. The label and the stored name change only when the renamed
     * descriptor is the very object currently loaded.
     */
    @Override
    public void onSampleBankRenamed(SoundBankDesc soundBankDesc, String newName) {
        bankAdapter.notifyDataSetChanged();
        if (currentBankLoaded != null && soundBankDesc == currentBankLoaded) {
            currentBankLoaded.name = newName;
            mSamplerComboBox.setText(newName);
        }
    }

    /**
     * Posted to the UI thread through the host Activity. It fills the lists, loads the first bank
     * and hides the loading overlay. The purchase callback in modeHasChanged may also call
     * loadFirstBank, but only the first of these calls loads samples into the engine.
     */
    @Override
    public void onSampleBanksAvailable() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAdapterBanklists();
                loadFirstBank();
                banksLoadingLayout.setVisibility(GONE);
            }
        });
    }

    /**
     * Runs setAdapterBanklists directly on the main thread, and otherwise posts it to the main
     * looper so the adapter is only touched from the UI thread.
     */
    @Override
    public void onSampleBanksRefreshed() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setAdapterBanklists();
                }
            });
        } else {
            setAdapterBanklists();
        }
    }

    /**
     * Saves bankLoaded on top of the base view state so a recreated view skips loading the engine
     * again.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SamplerSavedState savedState = new SamplerSavedState(superState);
        savedState.savedBankLoaded = bankLoaded;
        return savedState;
    }

    /**
     * Choosing a bank in the list always loads its samples into the engine as well as onto the
     * pads.
     */
    @Override
    public void onSoundBankClick(SoundBankDesc bankDesc) {
        loadBank(bankDesc, true);
    }

    /**
     * Engine callback: data[0] is the pad index. Clears the blink that numVoiceListener sets for a
     * single voice once the engine reports that playback has actually started.
     */
    public void playStartedListener(float[] data, int indice) {

        if (indice < 2) return;
        int sampleIndex = (int) data[0];
        final View pad = mPadLayout.getChildAt(sampleIndex);
        if (pad != null && pad instanceof PadButton) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PadButton) pad).setBlink(false);
                }
            });
        }
    }

    /**
     * The flag is stored even when the pad layout is missing. mControlBtn reflects edit mode only
     * for player 1, and mEditBtn for any player. Empty pads never show the edit state.
     */
    public void setEditMode(boolean isInEditMode) {
        this.isInEditMode = isInEditMode;
        if (playerIdx == 1) {
            if (mControlBtn != null) {
                mControlBtn.setSelected(isInEditMode);
            }
        }
        if (mEditBtn != null) {
            mEditBtn.setSelected(this.isInEditMode);
        }
        if (mPadLayout == null) {
            return;
        }

        int padCount = mPadLayout.getChildCount();
        for (int i = 0; i < padCount; ++i) {
            PadButton padButton = (PadButton) mPadLayout.getChildAt(i);
            if (padButton.getBackground() instanceof SamplerPadDrawable) {
                ((SamplerPadDrawable) padButton.getBackground()).setEditMode(padButton.isEmpty() ? false : this.isInEditMode);
            }
        }
    }

    /**
     * Passing null makes the switch methods toggle the modes themselves again.
     */
    public void setOnControlButtonListener(OnControlButtonSelectedListener listener) {
        mOnControlButtonSelectedListener = listener;
    }

    /**
     * Needs onFinishInflate to have run, because it uses the combo box and edit button. Player 0
     * labels the control REC and hides the record buttons without a microphone. Any other player
     * labels it EDIT and mirrors the combo box, slider, label, pad area and buttons left to right.
     * defaultColors is built last.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        mSamplerComboBox.setTextColor(ThemeUtils.getPlayerColor(playerIdx));
        Drawable[] comboBoxDrawables = mSamplerComboBox.getCompoundDrawables();
        int len = comboBoxDrawables.length;
        for (int i = 0; i < len; ++i) {
            Drawable currentDrawable = comboBoxDrawables[i];
            if (currentDrawable == null) {
                continue;
            }
            // mutate() gives this drawable its own state, so the colour filter does not spread to
            // other users of the same resource.
            currentDrawable = currentDrawable.mutate();
            currentDrawable.setColorFilter(ThemeUtils.getPlayerColor(playerIdx), PorterDuff.Mode.MULTIPLY);
            comboBoxDrawables[i] = currentDrawable;
        }

        Drawable editStateListDrawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.picto_edit_sampler_off, null).mutate());

        // The first matching state wins, so the selected entry must come before the empty default
        // entry. Selected shows the player colour and every other state shows grey.
        ColorStateList colorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{} // default
        },
                new int[]{
                        ThemeUtils.getPlayerColor(playerIdx),
                        0xFFAAAAAA
                }
        );

        DrawableCompat.setTintList(editStateListDrawable, colorStateList);
        editSampleBank.setImageDrawable(editStateListDrawable);

        mSamplerComboBox.setCompoundDrawables(comboBoxDrawables[0], comboBoxDrawables[1], comboBoxDrawables[2], comboBoxDrawables[3]);
        if (playerIdx == 0) {
            if (mControlBtn != null) {
                mControlBtn.setText("REC");
                if (!hasMicrophone()) {
                    mControlBtn.setVisibility(View.GONE);
                }
            }
            if (mRecBtn != null) {
                if (!hasMicrophone()) {
                    mRecBtn.setVisibility(View.GONE);
                }
            }
        } else {
            Utils.invertLeftToRightLayout(mSamplerComboBox);
            Utils.invertLeftToRightLayout(mVolSamplerSlider);
            View sampler_vol_label = findViewById(R.id.sampler_vol_label);
            if (sampler_vol_label != null) {
                Utils.invertLeftToRightLayout(sampler_vol_label);
            }
            View sampler_wrapper = findViewById(R.id.sampler_wrapper);
            if (sampler_wrapper != null) {
                Utils.invertLeftToRightLayout(sampler_wrapper);
            } else {
                Utils.invertLeftToRightLayout(findViewById(R.id.samplerGridPad));
            }
            if (mControlBtn != null) {
                mControlBtn.setText("EDIT");
                Utils.invertLeftToRightLayout(mControlBtn);
            }
            if (mEditBtn != null)
                Utils.invertLeftToRightLayout(mEditBtn);
            if (mRecBtn != null)
                Utils.invertLeftToRightLayout(mRecBtn);
        }
        defaultColors = new int[]{ThemeUtils.getPlayerColor(playerIdx), ThemeUtils.getPlayerColor(playerIdx)};
    }

    /**
     * The buttons reflect the new state even without a pad layout, but the flag and the engine's
     * record process change only when the layout exists. Turning the mode on initialises the
     * record process and turning it off releases it. Only empty pads show the record state.
     */
    public void setRecordMode(boolean isInRecordMode) {
        if (playerIdx == 0) {
            if (mControlBtn != null) {
                mControlBtn.setSelected(isInRecordMode);
            }
        }
        if (mRecBtn != null) {
            mRecBtn.setSelected(isInRecordMode);
        }
        if (mPadLayout == null) {
            return;
        }
        this.isInRecordMode = isInRecordMode;
        final DjMixSamplesManager controller = MixSession.getDjMixInstance().samplesManager(0);
        if (this.isInRecordMode) {
            controller.initializeRecordProcess();
        } else {
            controller.releaseRecordProcess();
        }
        int padCount = mPadLayout.getChildCount();
        for (int i = 0; i < padCount; ++i) {
            PadButton padButton = (PadButton) mPadLayout.getChildAt(i);
            final Drawable d = padButton.getBackground();
            if (d instanceof SamplerPadDrawable && padButton.isEmpty()) {
                ((SamplerPadDrawable) padButton.getBackground()).setRecordMode(this.isInRecordMode);
            }
        }
    }

    /**
     * The new state is the inverse of the view's current selection. It is applied here only when
     * no listener is set; otherwise the listener receives the button and decides.
     */
    public void switchEditionMode(View view) {
        boolean isChecked = !view.isSelected();
        if (mOnControlButtonSelectedListener != null) {
            mOnControlButtonSelectedListener.onControlButtonSelected(this, (TextView) view, Control_Type.edit);
        } else {
            setEditMode(isChecked);
        }
    }

    public void switchRecordMode(View view) {
        boolean isChecked = !view.isSelected();
        if (mOnControlButtonSelectedListener != null) {
            mOnControlButtonSelectedListener.onControlButtonSelected(this, (TextView) view, Control_Type.record);
        } else {
            setRecordMode(isChecked);
        }
    }

    /**
     * Writes bankLoaded as 1 or 0 after the base state, and the private parcel constructor reads
     * it back in the same order. CREATOR is the factory Android uses to rebuild the state from a
     * parcel.
     */
    public static class SamplerSavedState extends View.BaseSavedState {

        boolean savedBankLoaded;

        private SamplerSavedState(Parcel in) {
            super(in);
            savedBankLoaded = (in.readInt() != 0);
        }

        public SamplerSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedBankLoaded ? 1 : 0);
        }

        public static final Parcelable.Creator<SamplerSavedState> CREATOR = new Parcelable.Creator<SamplerSavedState>() {
            @Override
            public SamplerSavedState createFromParcel(Parcel in) {
                return new SamplerSavedState(in);
            }

            @Override
            public SamplerSavedState[] newArray(int size) {
                return new SamplerSavedState[size];
            }
        };
    }

}
