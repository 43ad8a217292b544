/*
 * Runs one deck's effects panel: a touch pad sends finger coordinates to the mix engine's fx
 * controller, a list picks the active effect, and two toggles show or hide the list and switch
 * hold mode. The effect catalogue is built once from the engine's native fx names, joined with a
 * table of pack SKU and display order, sorted purchased-first and kept in a static list shared by
 * every instance. onFinishInflate caches child views, setPlayerIdx wires the touch and click
 * listeners, and modeHasChanged (received while attached) binds a new adapter, reselects the saved
 * effect and registers engine and billing listeners, which modeWillChange removes again. The
 * engine's SELECTED_FX callback moves the selection and label, and hold state plus selected
 * position survive through FxSavedState.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.app.FxRewardedVideoActivity;
import com.evlevan.crossdj.billing.BillingConstants;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.FxControlBar;
import com.evlevan.crossdj.widgets.FxSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FxView extends RelativeLayout implements DynamicTutoView.TutoForFxListener, MixSession.ModeListener {

    static final boolean IS_MORE_FX_IN_APP_PURCHASE = true;

    /**
     * Shared by both decks and sorted in place, so a position here is the same as a position in
     * any adapter built on this list.
     */
    protected static List<FxStruct> fxList;


    /**
     * Deck index passed to every engine fx call; deck 1 also gets a mirrored layout in
     * setPlayerIdx.
     */
    private int playerIdx = 0;
    /**
     * When true, lifting the finger leaves the effect active and the pad position in place.
     */
    private boolean isHoldOn = false;
    /**
     * True while a finger is on the pad, so switchHoldOn does not turn the effect off under it.
     */
    private boolean touched = false;
    /**
     * Index into the sorted fxList, not the engine's native index; selectedFxListener sets it from
     * the engine's reports.
     */
    private int selectedFxPosition = 0;

    private ListView fxListView;
    private TextView toggleFxList = null;
    private View toggleHoldOn = null;
    private FxSurfaceView fxSurfaceView = null;

    private FxArrayAdapter mFxAdapter;


    public FxView(Context context) {
        this(context, null);
    }

    public FxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this the framework skips onSaveInstanceState and onRestoreInstanceState for this
        // view.
        setSaveEnabled(true);
    }

    /**
     * Walks forward from the current position, wrapping after the last entry to 0, until it
     * reaches a purchased effect, then scrolls there and asks the engine to select it. Example
     * with 16 entries at position 15: it tries 0 next. selectedFxPosition is left alone here;
     * selectedFxListener updates it from the engine.
     */
    private void selectNextFx() {
        int currentPosition = selectedFxPosition;

        while (true) {

            if (currentPosition < fxList.size() - 1) {
                currentPosition++;
            } else {
                currentPosition = 0;
            }
            FxStruct fxItem = (FxStruct) fxListView.getItemAtPosition(currentPosition);
            Log.i("try", currentPosition + " " + fxItem.isPurchased());
            if (fxItem.isPurchased()) {
                Log.i("selectFx", String.valueOf(currentPosition));
                fxListView.setSelection(currentPosition);
                MixSession.getDjMixInstance().fx().selectFx(playerIdx, fxItem.mNativeFxIndex);
                break;
            }

        }
    }

    /**
     * Mirror of selectNextFx going backwards; from position 0 with 16 entries it tries 15, then
     * 14, until an entry is purchased.
     */
    private void selectPreviousFx() {
        int currentPosition = selectedFxPosition;

        FxStruct fxItem;
        do {
            if (currentPosition > 0) {
                currentPosition--;
            } else {
                // Sets size then decrements, giving the last index, size - 1.
                currentPosition = fxList.size();
                currentPosition--;
            }
            fxItem = (FxStruct) fxListView.getItemAtPosition(currentPosition);

        } while (!fxItem.isPurchased());
        Log.i("selectFx", String.valueOf(currentPosition));
        fxListView.setSelection(currentPosition);
        MixSession.getDjMixInstance().fx().selectFx(playerIdx, fxItem.mNativeFxIndex);

    }

    /**
     * Creates one FxStruct per engine name, in engine order, so the native index is the name's
     * position in the engine array and the display order comes from the table. Every engine name
     * has to be a key of the table, because a missing one gives null and the field read on it
     * throws NullPointerException.
     */
    protected void initFxList(){
        String nativeFxList[] = MixSession.getDjMixInstance().fx().getFxList();

        // Maps each native fx name to its in-app pack SKU (null when free) and its display order
        Map<String, FxInfos> otherFx = new LinkedHashMap<>();
        // The only entry with a null SKU, so isPurchased is true for it without any billing check.
        // Although its display order is 1, purchased-first sorting puts it ahead of Bi-Filter (0)
        // while the delay/filter pack is not owned.
        otherFx.put("Low-Pass",new FxInfos(null, 1));
        otherFx.put("Bi-Filter",new FxInfos("fx_pack_delayfilter", 0));
        otherFx.put("Hi-Pass",new FxInfos("fx_pack_delayfilter", 2));
        otherFx.put("Delay",new FxInfos("fx_pack_delayfilter", 3));
        otherFx.put("Echo",new FxInfos("fx_pack_delayfilter", 4));
        otherFx.put("Reverb",new FxInfos("fx_pack_delayfilter", 14));

        otherFx.put("Brake",new FxInfos("fx_pack_beat", 5));
        otherFx.put("Roll",new FxInfos("fx_pack_beat", 6));
        otherFx.put("Chopper",new FxInfos("fx_pack_beat", 7));
        otherFx.put("Cut",new FxInfos("fx_pack_beat", 8));

        otherFx.put("Phaser",new FxInfos("fx_pack_morphing", 9));
        otherFx.put("X-Phaser",new FxInfos("fx_pack_morphing", 10));
        otherFx.put("Jet",new FxInfos("fx_pack_morphing", 11));
        otherFx.put("Flanger",new FxInfos("fx_pack_morphing", 12));
        otherFx.put("Crush",new FxInfos("fx_pack_morphing", 13));
        otherFx.put("Bliss",new FxInfos("fx_pack_morphing", 15));



        fxList = new ArrayList<>(nativeFxList.length);
        for (int i = 0; i < nativeFxList.length; i++) {
            FxInfos fxInfos = otherFx.get(nativeFxList[i]);
            fxList.add(new FxStruct(nativeFxList[i], fxInfos.sku, i, fxInfos.fxIndex));
        }
    }

    @Override
    public void modeHasChanged() {
        if (fxList == null || fxList.isEmpty()) {
            initFxList();
        }
        Collections.sort(fxList);
        // A new adapter each time; it wraps the shared list itself, so later in-place sorts show
        // up after notifyDataSetChanged.
        mFxAdapter = new FxArrayAdapter(getContext(), R.layout.fx_list,
                R.id.fxName, fxList, playerIdx);
        fxListView.setAdapter(mFxAdapter);
        // Applies the saved or restored selection to the engine; selectedFxPosition must be below
        // fxList.size().
        MixSession.getDjMixInstance().fx().selectFx(playerIdx, fxList.get(selectedFxPosition).mNativeFxIndex);


        // Looked up here because onFinishInflate does not cache this view.
        if (toggleFxList == null)
            toggleFxList = (TextView) findViewById(R.id.toggleFxList);

        registerNativeListeners();

        // Lets billing changes re-sort and redraw the list through onPurchasesUpdated.
        CrossBillingController.Companion.getInstance().registerPurchasesUpdatedListener(mFxAdapter);
    }

    @Override
    public void modeWillChange() {
        CrossBillingController.Companion.getInstance().unregisterPurchaseUpdatedListener(mFxAdapter);
        unRegisterNativeListeners();
    }


    /**
     * Lets the tutorial force the list, hold and pad into a given state. It uses performClick only
     * when a toggle's selected state differs, so the change runs through the click listeners set
     * in setPlayerIdx, which must therefore have run already.
     */
    @Override
    public void needToCallSpecificLayout(boolean isFxlist, boolean isHoldOn, boolean isFakeFurFxpad) {
        View fxListToggle = findViewById(R.id.toggleFxList);
        if (toggleHoldOn == null)
            toggleHoldOn = findViewById(R.id.toggleHoldOn);

        if(fxSurfaceView == null)
            fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);

        if (fxListToggle.isSelected() != isFxlist) {
            fxListToggle.performClick();
        }
        if (toggleHoldOn.isSelected() != isHoldOn) {
            toggleHoldOn.performClick();
        }

            fxSurfaceView.setFakePosition(isFakeFurFxpad);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        fxListView = (ListView) findViewById(R.id.fxList);
        fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);
        toggleHoldOn = findViewById(R.id.toggleHoldOn);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof FxSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        FxSavedState fxSavedState = (FxSavedState) state;
        super.onRestoreInstanceState(fxSavedState.getSuperState());
        isHoldOn = fxSavedState.wasHoldOn;
        selectedFxPosition = fxSavedState.selectedFx;

        if (toggleHoldOn == null)
            toggleHoldOn = findViewById(R.id.toggleHoldOn);

        if (toggleHoldOn != null)
            toggleHoldOn.setSelected(isHoldOn);

        ListView listView = (ListView) findViewById(R.id.fxList);

        if (listView == null || listView.getAdapter() == null)
            return;

        // Assumes the saved position is still inside the adapter's range.
        FxStruct selectedFx = (FxStruct) listView.getAdapter().getItem(selectedFxPosition);

        if (selectedFx == null)
            return;

        if (toggleFxList == null)
            toggleFxList = (TextView) findViewById(R.id.toggleFxList);

        if (toggleFxList != null)
            toggleFxList.setText(selectedFx.mFxName);

        ((FxArrayAdapter) listView.getAdapter()).setCurrentPosition(selectedFxPosition);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        FxSavedState state = new FxSavedState(superState);
        state.wasHoldOn = isHoldOn;
        state.selectedFx = selectedFxPosition;
        return state;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * The pad receives the enabled flag and XY position for this deck, and this view receives
     * SELECTED_FX; the name given for this view matches its public method selectedFxListener(int).
     */
    protected void registerNativeListeners() {

        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.FX_ENABLED, "fxEnabledListener", fxSurfaceView);
        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.XY, "positionListener", fxSurfaceView);
        // Update param selection when Fx is selected
        MixSession.getDjMixInstance().fx().registerListener(playerIdx, IMixFx.ListenableParam.SELECTED_FX, "selectedFxListener", FxView.this);
    }

    /**
     * Maps a native fx index back to its position in the sorted list. Native indices are unique
     * (they come from the loop in initFxList), so at most one entry matches; e.g. if native index
     * 5 sits at sorted position 2, selectedFxPosition becomes 2. The field is set immediately,
     * while label, highlight and closing an open list are posted to the UI thread, which needs the
     * context to be an Activity.
     */
    public void selectedFxListener(final int nativeFxIndex) {
        for (int fxid = 0; fxid < fxList.size(); fxid++) {
            FxStruct fxItem = fxList.get(fxid);

            if (fxItem.mNativeFxIndex == nativeFxIndex) {
                final String fxName = fxItem.mFxName;
                selectedFxPosition = fxid;

                if (fxListView == null || fxListView.getAdapter() == null)
                    return;

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleFxList.setText(fxName);
                        ((FxArrayAdapter) fxListView.getAdapter()).setCurrentPosition(selectedFxPosition);
                        if (fxListView.getVisibility() == VISIBLE) {
                            // Selecting an effect from the open list therefore also hides the
                            // list.
                            switchFxListViewVisibility();
                        }
                    }
                });

            }
        }

    }

    /**
     * Must be called after inflation because it uses the cached views. It fixes the deck index,
     * then attaches the pad, list and toggle listeners, mirrors deck 1 and, for deck 0, reports
     * control positions to the tutorial overlay.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        final FxControlBar controlBar = (FxControlBar) findViewById(R.id.fxControlBar);
        controlBar.setPlayerIdx(playerIdx);
        fxSurfaceView.setPlayerIdx(playerIdx);

        fxSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true below keeps MOVE and UP events coming to this listener after
                // DOWN.
                int actionId = event.getActionMasked();
                switch (actionId) {
                    case MotionEvent.ACTION_DOWN:
                        // Activates the effect, then falls through so the first touch point is
                        // sent at once.
                        startTouchFxPad();
                        // fall through
                    case MotionEvent.ACTION_MOVE:
                        // Coordinates are scaled to 0..1 with Y flipped so the top is 1; a touch
                        // at (150, 50) on a 300x200 pad sends (0.5, 0.75).
                        MixSession.getDjMixInstance().fx().setFxParam(playerIdx,
                                (event.getX() / view.getWidth()), 1d - (event.getY() / view.getHeight()));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopTouchFxPad();
                        break;
                }
                return true;
            }
        });

        fxListView.setAdapter(mFxAdapter);

        if (toggleFxList == null)
            toggleFxList = (TextView) findViewById(R.id.toggleFxList);

        toggleFxList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFxListViewVisibility();
            }
        });

        fxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long position) {
                FxStruct fxItem = (FxStruct) adapterView.getItemAtPosition(i);
                // Locked effects not already unlocked by a rewarded video in this session open the
                // rewarded video screen with the effect name; other rows go straight to the
                // engine, which reports back through selectedFxListener.
                if (!fxItem.isPurchased() && (BillingConstants.rewardedFxInSession.getValue() == null || !BillingConstants.rewardedFxInSession.getValue().contains(fxItem.mFxName))) {
                    MobileServices.Analytics.INSTANCE.logEvent(getContext(), "click_Fx_nonBought", null);
                    // Starting an activity from a non-Activity context needs
                    // FLAG_ACTIVITY_NEW_TASK, so that case starts nothing.
                    if (getContext()instanceof Activity) {
                        Intent intent = new Intent(getContext(), FxRewardedVideoActivity.class);
                        intent.putExtra(FxRewardedVideoActivity.REWARDED_FX_UNLOCK_NAME_KEY, fxItem.mFxName);
                        getContext().startActivity(intent);
                    }
                } else {
                    MobileServices.Analytics.INSTANCE.logEvent(getContext(), "click_Fx_bought", null);
                    MixSession.getDjMixInstance().fx().selectFx(playerIdx, fxItem.mNativeFxIndex);
                }
            }
        });

        toggleHoldOn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchHoldOn();
            }
        });


        // Deck 1 sits on the other side of the screen, so its controls are laid out mirrored.
        if (playerIdx == 1) {
            Utils.invertLeftToRightLayout(controlBar);
            Utils.invertLeftToRightLayout(toggleFxList);
            Utils.invertLeftToRightLayout(toggleHoldOn);
            Utils.invertLeftToRightLayout(fxSurfaceView);
            Utils.invertLeftToRightLayout(findViewById(R.id.fxLayoutSurfaceView));
        }

        // Only deck 0 feeds the tutorial, which gets window rectangles built from
        // getLocationInWindow plus the laid-out size; a 100x80 view at (40, 300) gives (40, 300,
        // 140, 380).
        if(playerIdx == 0) {
            fxSurfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] location = new int[2];
                    v.getLocationInWindow(location);
                    ((CrossDJActivity) getContext()).tutoView.setFxPadZone(location[0], location[1], location[0]+(right-left), location[1]+(bottom-top));
                }
            });

            toggleFxList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] location = new int[2];
                    v.getLocationInWindow(location);
                    ((CrossDJActivity) getContext()).tutoView.setSelectFxBtnZone(location[0], location[1], location[0]+(right-left), location[1]+(bottom-top));
                }
            });

            toggleHoldOn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] location = new int[2];
                    v.getLocationInWindow(location);
                    ((CrossDJActivity) getContext()).tutoView.setFxHoldBtnZone(location[0], location[1], location[0]+(right-left), location[1]+(bottom-top));
                }
            });

            if(((CrossDJActivity) getContext()).tutoView != null)
                ((CrossDJActivity) getContext()).tutoView.setTutoForFxListener(FxView.this);
        }
    }

    /**
     * Marks the finger as down and turns the effect on for this deck.
     */
    void startTouchFxPad() {
        touched = true;
        MixSession.getDjMixInstance().fx().activateFx(playerIdx, true);
    }

    /**
     * With hold on, the effect and pad position stay until switchHoldOn turns hold off.
     */
    void stopTouchFxPad() {
        touched = false;
        if (!isHoldOn) {
            MixSession.getDjMixInstance().fx().activateFx(playerIdx, false);
            fxSurfaceView.resetCoordinates();
        }
    }

    /**
     * fxListVisible is the new state, true when the list is currently hidden; the list is scrolled
     * to the selected entry each time.
     */
    void switchFxListViewVisibility() {

        boolean fxListVisible = fxListView.getVisibility() != VISIBLE;
        if (fxListVisible) {
            MobileServices.Analytics.INSTANCE.logEvent(getContext(), "open_FxList", null);
        }

        fxListView.setVisibility(fxListVisible ? VISIBLE : GONE);
        fxListView.setSelection(selectedFxPosition);
        toggleFxList.setSelected(fxListVisible);
    }

    /**
     * When hold is turned off while no finger is down, the effect stops now; with a finger down,
     * stopTouchFxPad stops it on release.
     */
    void switchHoldOn() {
        isHoldOn = !isHoldOn;
        toggleHoldOn.setSelected(isHoldOn);
        if (!isHoldOn && !touched) {
            MixSession.getDjMixInstance().fx().activateFx(playerIdx, false);
            fxSurfaceView.resetCoordinates();
        }
    }

    protected void unRegisterNativeListeners() {
        // Looks the pad up again when the cached field is null, so the pad listeners can still be
        // removed.
        if (fxSurfaceView == null)
            fxSurfaceView = (FxSurfaceView) findViewById(R.id.fxSurfaceView);

        MixSession.getDjMixInstance().fx().unRegisterListener(playerIdx, fxSurfaceView);
        MixSession.getDjMixInstance().fx().unRegisterListener(playerIdx, FxView.this);
    }


    /************************
     *      FxListView      *
     ************************/

    public static class FxStruct implements Comparable<FxStruct> {
        /**
         * Display name; toString returns it, which ArrayAdapter uses as the row text.
         */
        String mFxName;
        /**
         * Pack SKU, or null for a free effect.
         */
        String mSkuFxPack;
        /**
         * Position of this effect in the engine's fx array, used in every engine call.
         */
        int mNativeFxIndex;
        /**
         * Display order within the purchased or locked group.
         */
        int mGuiFxIndex;

        public FxStruct(String name, String skuFxPack, int nativeFxIndex, int guiFxIndex) {
            this.mFxName = name;
            this.mSkuFxPack = skuFxPack;
            this.mNativeFxIndex = nativeFxIndex;
            this.mGuiFxIndex = guiFxIndex;
        }

        /**
         * Purchased effects come before locked ones, then display order ascending. Low-Pass (free,
         * 1) against a locked Bi-Filter (0) returns -1; if Bi-Filter is purchased it returns 1 - 0
         * = 1, putting Bi-Filter first.
         */
        @Override
        public int compareTo(@NonNull FxStruct other) {
            if (isPurchased()) {
                if (!other.isPurchased()) {
                    return -1;
                }
            } else {
                if (other.isPurchased()) {
                    return 1;
                }
            }
            return mGuiFxIndex - other.mGuiFxIndex;
        }

        /**
         * Asks billing on every call, so the answer and the sort order follow purchases made while
         * running.
         */
        public boolean isPurchased() {
            return mSkuFxPack == null || CrossBillingController.Companion.getInstance().isInappPurchased(mSkuFxPack);
        }

        @Override
        public String toString() {
            return mFxName;
        }
    }

    public static class FxSavedState extends BaseSavedState {

        /**
         * Position in the sorted list, not a native fx index.
         */
        int selectedFx;
        boolean wasHoldOn;

        public static final Creator<FxSavedState> CREATOR = new Creator<FxSavedState>() {
            @Override
            public FxSavedState createFromParcel(Parcel in) {
                return new FxSavedState(in);
            }

            @Override
            public FxSavedState[] newArray(int size) {
                return new FxSavedState[size];
            }
        };

        /**
         * Fields are read in the order writeToParcel writes them: hold flag, then selected
         * position.
         */
        private FxSavedState(Parcel in) {
            super(in);
            wasHoldOn = in.readInt() != 0;
            selectedFx = in.readInt();
        }

        public FxSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The boolean is stored as 1 or 0 and read back as nonzero.
            dest.writeInt(wasHoldOn ? 1 : 0);
            dest.writeInt(selectedFx);
        }
    }

    /**
     * Draws each row with lock state, pack logo and current-effect highlight, and re-sorts the
     * shared list when billing reports new purchases.
     */
    private static class FxArrayAdapter extends ArrayAdapter<FxStruct> implements CrossBillingController.BillingPurchasesListener {

        /**
         * Sorted-list position drawn with the player colour; set through setCurrentPosition.
         */
        int currentPosition = 0;
        int playerIdx;

        /**
         * Player colour used as the selected and pressed row background.
         */
        final ColorDrawable bgColor;

        FxArrayAdapter(Context context, int resource, int textViewResourceId, List<FxStruct> objects, int playerIdx) {
            super(context, resource, textViewResourceId, objects);
            this.playerIdx = playerIdx;
            bgColor = new ColorDrawable(ThemeUtils.getPlayerColor(playerIdx));
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The superclass sets the row text from toString; the holder cached in the tag saves
            // repeating the view lookups on recycled rows.
            View listItemView = super.getView(position, convertView, parent);
            ViewHolder holder;

            if (listItemView.getTag() == null) {
                holder = new ViewHolder();
                holder.textView = listItemView.findViewById(R.id.fxName);
                holder.logoView = listItemView.findViewById(R.id.fxInAppLogo);
                holder.rewardedAdView = listItemView.findViewById(R.id.fx_rewarded_ad);
                listItemView.setTag(holder);
            } else {
                holder = (ViewHolder) listItemView.getTag();
            }

            FxStruct fxStruct = getItem(position);

            // Only the row view's own state changes here; isEnabled below still returns true for
            // every position.
            listItemView.setEnabled(fxStruct.isPurchased());

            StateListDrawable stateList = new StateListDrawable();
            ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);

            stateList.addState(new int[]{android.R.attr.state_selected}, bgColor);
            stateList.addState(new int[]{android.R.attr.state_pressed}, bgColor);
            // StateListDrawable uses the first matching state, so the empty default state has to
            // come last.
            stateList.addState(new int[]{}, transparent);
            listItemView.setBackground(stateList);

            // Rows are recycled, so both branches reset text colour and icon visibility every
            // time.
            if (!fxStruct.isPurchased() && (BillingConstants.rewardedFxInSession.getValue() == null || !BillingConstants.rewardedFxInSession.getValue().contains(fxStruct.mFxName))) {

                holder.textView.setTextColor(0xff666666);

                holder.logoView.setVisibility(View.VISIBLE);
                holder.rewardedAdView.setVisibility(View.VISIBLE);
                if ("fx_pack_delayfilter".equals(fxStruct.mSkuFxPack)) {
                    holder.logoView.setImageResource(R.drawable.picto_essential_fx);
                } else if ("fx_pack_beat".equals(fxStruct.mSkuFxPack)) {
                    holder.logoView.setImageResource(R.drawable.picto_beats_fx);
                } else if ("fx_pack_morphing".equals(fxStruct.mSkuFxPack)) {
                    holder.logoView.setImageResource(R.drawable.picto_morph_fx);
                } else {
                    // Clears any pack logo left from the row's earlier use.
                    holder.logoView.setImageDrawable(null);
                }
            } else { //display white text
                holder.textView.setTextColor(Color.WHITE);
                holder.logoView.setVisibility(View.GONE);
                holder.rewardedAdView.setVisibility(View.GONE);
            }

            if (position == currentPosition) {
                // Same first-match rule as the background: the empty default state comes last.
                int[][] states = new int[][]{
                        {android.R.attr.state_selected}, // selected
                        {android.R.attr.state_pressed}, // pressed
                        {}  // default
                };

                int[] colors = new int[]{
                        Color.WHITE,
                        Color.WHITE,
                        ThemeUtils.getPlayerColor(playerIdx)
                };


                // On the current row, text is white when selected or pressed and the player colour
                // otherwise.
                ColorStateList red = new ColorStateList(states, colors);
                holder.textView.setTextColor(red);
            }
            return listItemView;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Redraws all rows so only the new position gets the player-colour text.
         */
        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
            notifyDataSetChanged();
        }

        @Override
        public void onPurchasesUpdated() {
            Collections.sort(fxList);
            notifyDataSetChanged();
        }

        class ViewHolder {
            TextView textView;
            ImageView logoView;
            ImageView rewardedAdView;
        }
    }

    /**
     * SKU (null when free) and display order for one engine effect name.
     */
    static class FxInfos {
        String sku;
        int fxIndex;

        FxInfos(String sku, int fxIndex) {
            this.sku = sku;
            this.fxIndex = fxIndex;
        }
    }
}
