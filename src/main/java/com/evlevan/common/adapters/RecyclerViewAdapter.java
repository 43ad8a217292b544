/*
 * Lays rows out in blocks, one per entry of the view type array and in that array's order, over a
 * subclass that only counts, identifies, creates and binds the items of each type. getItemCount
 * and getItemViewType sum the per-type counts on every call, so a changed count takes effect at
 * once. Binding and id lookups get the full adapter position together with the type found for it.
 * Clicks arrive from ClickableViewHolder through OnViewHolderClickListener and are passed on to
 * the OnItemClickListener, if one is set.
 */
package com.evlevan.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

import java.util.Collections;
import java.util.List;

/**
 * An adapter whose rows come in the given view types, one block after the other: a subclass tells
 * how many items each type holds, binds and creates them, and row clicks go to its OnItemClickListener.
 */
public abstract class RecyclerViewAdapter<VH extends ClickableViewHolder> extends RecyclerView.Adapter<VH>
        implements ClickableViewHolder.OnViewHolderClickListener {

    protected Context mContext;
    protected int[] mViewTypes;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Held only between attach and detach, so the layout manager can be handed to
     * onCreateViewHolder.
     */
    private RecyclerView mRecyclerView;

    public RecyclerViewAdapter(Context context, int[] viewTypes) {
        mContext = context;
        mViewTypes = viewTypes;
    }

    public abstract int getItemCountFor(int viewType);

    public abstract long getItemIdForViewType(int position, int viewType);

    public abstract void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int viewType, List<Object> payloads);

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager);

    /** The index in its content of the item shown at an adapter position. */
    public int getPositionForContent(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int viewType : mViewTypes) {
            count += getItemCountFor(viewType);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Walks the blocks with a running end. With types [A, B] holding 3 and 2 items, positions
        // 0-2 give A and 3-4 give B. A position past every block falls back to the last type.
        int end = 0;
        for (int viewType : mViewTypes) {
            end += getItemCountFor(viewType);
            if (position < end) {
                return viewType;
            }
        }
        return mViewTypes[mViewTypes.length - 1];
    }

    @Override
    public long getItemId(int position) {
        // The position passed on is the adapter position, not an index inside the type's block. A
        // subclass with several blocks must subtract the earlier blocks itself.
        return getItemIdForViewType(position, getItemViewType(position));
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Before the adapter is attached to a RecyclerView, or after it is detached, the subclass
        // gets a null layout manager.
        return onCreateViewHolder(parent, viewType, mRecyclerView != null ? mRecyclerView.getLayoutManager() : null);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // An empty list stands in for missing payloads, so subclasses always get a non-null list.
        onBindViewTypeToViewHolder(holder, position, getItemViewType(position), Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
        onBindViewTypeToViewHolder(holder, position, getItemViewType(position), payloads);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void onViewHolderClick(ClickableViewHolder viewHolder, View view) {
        // The position is NO_POSITION while the row is being removed or a layout is pending, and
        // such clicks are dropped.
        int position = viewHolder.getAdapterPosition();
        if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
            mOnItemClickListener.onItemClick(viewHolder, position, view);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder viewHolder, int adapterPos, View view);
    }
}
