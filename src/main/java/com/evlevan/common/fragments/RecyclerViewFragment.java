/*
 * Base fragment that finds a RecyclerView in its layout and attaches the stored adapter, click
 * listener, decorations and scroll listener to it. It switches between a progress container and
 * the list container. ensureRecyclerView binds lazily: from onViewCreated, getRecyclerView or
 * setRecyclerViewShown. onDestroyView clears the view references so the next view gets bound
 * again, while the adapter and decorations are kept. A tap on the item menu button opens a popup
 * filled by subclass hooks. Any other tap goes first to an optional external listener and then,
 * unless that listener consumes it, to onRecyclerItemClick.
 */
package com.evlevan.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.mvlib.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public abstract class RecyclerViewFragment extends Fragment {

    public final static String ARG_DATA_INFO = "data_info";
    private static final String TAG = "TabRecyclerViewFragment";
    /**
     * Kept across view recreation so ensureRecyclerView can add the decorations again. A set, so
     * the same decoration is stored once.
     */
    protected Set<RecyclerView.ItemDecoration> mItemDecorations = new HashSet<RecyclerView.ItemDecoration>();
    protected RecyclerViewAdapter<?> mAdapter;
    protected View mEmptyView;
    protected ItemClickFromFragmentListener mItemClickFromFragmentListener;
    private RecyclerView mRecyclerView;
    private ViewGroup mProgressContainer;
    private View mRecyclerViewContainer;
    /**
     * Tracks whether the list container, not the progress container, is showing.
     * setRecyclerViewShown uses it to skip calls that would not change anything.
     */
    private boolean mRecyclerViewShown;
    private RecyclerView.OnScrollListener mScrollListener;
    /**
     * A weak reference, so a dismissed popup is not kept alive by the fragment. onPause dismisses
     * it if it still exists.
     */
    private WeakReference<PopupMenu> displayedPopupOptionsRef;

    /**
     * Returns false when already bound or when no view exists yet. Returns true after binding.
     * Assigning mRecyclerView before any setRecyclerViewShown call matters: the nested
     * ensureRecyclerView call inside it then returns at once.
     */
    private boolean ensureRecyclerView() {
        if (mRecyclerView != null) {
            return false;
        }
        View root = getView();
        if (root == null) {
            Log.e(TAG, "Content View not yet created.");
            return false;
        }

        if (root instanceof RecyclerView) {
            mRecyclerView = (RecyclerView) root;
        } else {
            // Only when the list sits inside a larger layout does this method look up the empty,
            // progress and container views and attach the adapter, decorations, scroll listener
            // and context menu.
            mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
            if (mRecyclerView == null) {
                throw new RuntimeException("Your content must have a RecyclerView whose id attribute is 'R.id.recycler_view'");
            }

            mEmptyView = root.findViewById(android.R.id.empty);

            mProgressContainer = (ViewGroup) root.findViewById(R.id.progress_container);
            mRecyclerViewContainer = root.findViewById(R.id.recycler_container);

            // Set to true first so that the calls below to setRecyclerViewShown are not skipped by
            // its equality guard.
            mRecyclerViewShown = true;

            if (mAdapter != null) {
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.setOnItemClickListener(mOnItemClickListener);

                if (!mItemDecorations.isEmpty()) {
                    for (RecyclerView.ItemDecoration itemDecoration : mItemDecorations) {
                        mRecyclerView.addItemDecoration(itemDecoration);
                    }
                }
                if (mProgressContainer != null && mProgressContainer.getVisibility() == View.VISIBLE) {
                    // If the progress view is showing while an adapter already exists, the flag is
                    // flipped to false so the next call actually fades the progress out and
                    // reveals the list.
                    mRecyclerViewShown = false;
                    setRecyclerViewShown(true, true);
                }
            } else {
                if (mProgressContainer != null) {
                    // Without an adapter, the progress container is shown at once without
                    // animation, until setRecyclerAdapter supplies data.
                    setRecyclerViewShown(false, false);
                }
            }
            // Reapplies the stored listener, which may be null, to each newly bound view.
            mRecyclerView.setOnScrollListener(mScrollListener);
            registerForContextMenu(mRecyclerView);
        }

        onRecyclerViewCreated(mRecyclerView);
        return true;
    }

    public void addRecyclerItemDecoration(RecyclerView.ItemDecoration decoration) {
        // add returns false for a duplicate, so a decoration is never added to the view twice.
        // Before the view exists, it is only stored.
        boolean add = mItemDecorations.add(decoration);
        if (mRecyclerView != null && add) {
            mRecyclerView.addItemDecoration(decoration);
        }
    }

    public boolean changeRecyclerLayoutManager(RecyclerView.LayoutManager layoutManager) {
        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(layoutManager);
            // Clears cached view holders so new ones are built under the new layout manager. All
            // decorations are removed and forgotten, so callers must add them again afterwards.
            // Without a view it does nothing and returns false.
            mRecyclerView.getRecycledViewPool().clear();
            for (RecyclerView.ItemDecoration itemDecoration : mItemDecorations) {
                mRecyclerView.removeItemDecoration(itemDecoration);
            }
            mItemDecorations.clear();
            return true;
        }
        return false;
    }

    public RecyclerView.ViewHolder findViewHolderForPosition(int position) {
        // Requires a bound view: no null check is made on mRecyclerView.
        return mRecyclerView.findViewHolderForPosition(position);
    }

    private void setRecyclerViewShown(boolean shown, boolean animate) {
        ensureRecyclerView();
        final Activity context = getActivity();
        // Returns early when there is no activity, no progress container, or no change in state.
        // When shown, the progress container goes GONE and the list container becomes VISIBLE;
        // when hidden, the reverse.
        if (context == null) {
            return;
        }
        if (mProgressContainer == null) {
            Log.e(TAG, "Can't be used without progressContainer");
            return;
        }
        if (mRecyclerViewShown == shown) {
            return;
        }
        mRecyclerViewShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                mRecyclerViewContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            } else {
                mProgressContainer.clearAnimation();
                mRecyclerViewContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mRecyclerViewContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                mRecyclerViewContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mRecyclerViewContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mRecyclerViewContainer.setVisibility(View.GONE);
        }
    }

    protected int getAdjustedPositionFromWrapperIfNeeded(int position) {
        // Identity here. Subclasses can map adapter positions to data positions, and the result is
        // what the popup and click hooks receive.
        return position;
    }

    public RecyclerView getRecyclerView() {
        ensureRecyclerView();
        return mRecyclerView;
    }

    @Nullable
    public RecyclerView getRecyclerViewUnsafe() {
        // Unlike getRecyclerView, it never tries to bind and returns null before the view exists
        // or after it is destroyed.
        return mRecyclerView;
    }

    public RecyclerViewAdapter<?> getRecyclerViewAdapter() {
        return mAdapter;
    }

    public void manageEmptyView(boolean displayEmptyView) {
        if (mEmptyView == null) {
            return;
        }
        mEmptyView.setVisibility(displayEmptyView ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getHandler() != null) {
                // Removes pending callbacks posted to the view's handler before the reference is
                // dropped.
                mRecyclerView.getHandler().removeCallbacksAndMessages(null);
            }
            mRecyclerView = null;
        }

        // Resetting these lets onViewCreated bind a fresh view, since ensureRecyclerView binds
        // only when mRecyclerView is null. mAdapter and mItemDecorations are kept for that
        // rebinding.
        mRecyclerViewShown = false;
        mRecyclerViewContainer = null;
        mProgressContainer = null;
        mEmptyView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (displayedPopupOptionsRef != null && displayedPopupOptionsRef.get() != null) {
            displayedPopupOptionsRef.get().dismiss();
        }
    }

    private RecyclerViewAdapter.OnItemClickListener mOnItemClickListener = new RecyclerViewAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final RecyclerView.ViewHolder viewHolder, final int adapterPos, View view) {
            final int finalPos = getAdjustedPositionFromWrapperIfNeeded(adapterPos);
            // A tap on the menu button builds a popup, lets subclasses fill it, and routes item
            // selections with the same adjusted position.
            if (view.getId() == R.id.item_menu_image_button) {
                final PopupMenu popupMenu = new PopupMenu(getActivity(), view, Gravity.CENTER);
                onPopulatePopupMenu(popupMenu.getMenuInflater(), popupMenu.getMenu(), viewHolder, finalPos);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return RecyclerViewFragment.this.onPopupMenuItemSelected(item, viewHolder, finalPos);
                    }
                });
                popupMenu.show();
                displayedPopupOptionsRef = new WeakReference<>(popupMenu);
            } else {
                boolean shouldHandle;
                if (mItemClickFromFragmentListener != null) {
                    // The external listener returns true to consume the click, so the subclass
                    // hook runs only when it returns false or no listener is set.
                    shouldHandle = !mItemClickFromFragmentListener.onRecyclerItemClick(RecyclerViewFragment.this, viewHolder, finalPos, view);
                } else {
                    shouldHandle = true;
                }

                if (shouldHandle) {
                    onRecyclerItemClick(viewHolder, finalPos, view);
                }
            }
        }
    };

    protected void onPopulatePopupMenu(MenuInflater inflater, Menu menu, RecyclerView.ViewHolder viewHolder, int actualPosition) {

    }

    protected boolean onPopupMenuItemSelected(MenuItem menuItem, RecyclerView.ViewHolder viewHolder, int actualPosition) {
        return false;
    }

    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int adapterPos, View view) {
    }

    /**
     * @param recyclerView already provided, and set is layout manager (default: LinearLayoutManager)
     */
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        // Without an activity no layout manager is set. Subclasses override this to set another
        // manager.
        if (getActivity() == null) {
            return;
        }
        //default behaviour is to provide a linear layout, if you want anything else, you got to set manually
        //or use changeRecyclerLayoutManager
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureRecyclerView();
    }

    public void setItemClickFromFragmentListener(ItemClickFromFragmentListener itemClickFromFragmentListener) {
        mItemClickFromFragmentListener = itemClickFromFragmentListener;
    }

    /**
     * Set the adapter of the RecyclerView
     */
    protected void setRecyclerAdapter(RecyclerViewAdapter<?> adapter) {
        // When a view exists, the adapter must be non-null, since the click listener is set on it
        // directly. Without a view, the adapter is stored and attached later by
        // ensureRecyclerView.
        boolean hadAdapter = mAdapter != null;
        mAdapter = adapter;
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(adapter);
            mAdapter.setOnItemClickListener(mOnItemClickListener);
            if (!mRecyclerViewShown) {
                // Reveals the list only when it is hidden and this is the first adapter. It
                // animates only if the view is attached to a window, meaning its window token is
                // non-null.
                if (!hadAdapter) {
                    // The list was hidden, and previously didn't have an adapter.
                    // It is now time to show it.
                    setRecyclerViewShown(true, getView().getWindowToken() != null);
                }
            }
        }
    }

    public void setRecyclerScrollListener(RecyclerView.OnScrollListener scrollListener) {
        // Stored so that ensureRecyclerView applies it to views bound later.
        this.mScrollListener = scrollListener;
        if (mRecyclerView != null) {
            mRecyclerView.setOnScrollListener(scrollListener);
        }
    }

    public void setRecyclerViewShown(boolean shown) {
        setRecyclerViewShown(shown, true);
    }

    public void setRecyclerViewShownNoAnimation(boolean shown) {
        setRecyclerViewShown(shown, false);
    }

    /**
     * Returning true consumes the click, and onRecyclerItemClick is then skipped.
     */
    public interface ItemClickFromFragmentListener {
        public boolean onRecyclerItemClick(RecyclerViewFragment fragment, RecyclerView.ViewHolder viewHolder, int adapterPos, View view);
    }
}
