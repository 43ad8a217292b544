/*
 * Wraps a list's RecyclerView adapter and puts an ad row (the given layout) after every
 * `interval` rows of the list; the list's own rows keep their adapter, and getOriginalPosition
 * turns a position in the wrapper back into one in the wrapped adapter (-1 for an ad row). The ad
 * rows show the layout as it is: no native ad is loaded into it (adUnitId) here.
 */
package com.evlevan.common.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class NativeAdsRecyclerAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int AD_VIEW_TYPE = Integer.MIN_VALUE;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped;
    private final int adLayoutId;
    private final int interval;

    @SuppressWarnings("unchecked")
    public NativeAdsRecyclerAdapterWrapper(RecyclerView.Adapter<?> adapter, int adLayoutId, String adUnitId, int interval) {
        this.wrapped = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        this.adLayoutId = adLayoutId;
        this.interval = Math.max(1, interval);
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    private boolean isAdPosition(int position) {
        return (position + 1) % (interval + 1) == 0;
    }

    public int getOriginalPosition(int position) {
        if (position < 0 || isAdPosition(position))
            return -1;
        return position - (position + 1) / (interval + 1);
    }

    @Override
    public int getItemCount() {
        int count = wrapped.getItemCount();
        return count + count / interval;
    }

    @Override
    public int getItemViewType(int position) {
        return isAdPosition(position) ? AD_VIEW_TYPE : wrapped.getItemViewType(getOriginalPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isAdPosition(position) ? RecyclerView.NO_ID : wrapped.getItemId(getOriginalPosition(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == AD_VIEW_TYPE) {
            View adView = LayoutInflater.from(parent.getContext()).inflate(adLayoutId, parent, false);
            return new RecyclerView.ViewHolder(adView) {
            };
        }
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!isAdPosition(position))
            wrapped.onBindViewHolder(holder, getOriginalPosition(position));
    }
}
