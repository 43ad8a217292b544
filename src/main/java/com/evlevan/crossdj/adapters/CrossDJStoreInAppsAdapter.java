/*
 * The in-app items of CrossDJStoreInAppsFragment, one row each: logo, title, description, and the
 * price button, or the owned mark when the item is bought. Clicks go to the fragment through the
 * base adapter's item click listener.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows come from inAppDescList, which the base adapter reaches through getItemCountFor and
 * onBindViewTypeToViewHolder. Each holder is created with this adapter as its click listener.
 */
public final class CrossDJStoreInAppsAdapter extends RecyclerViewAdapter<CrossDJStoreInAppsAdapter.InAppViewHolder> {

    /**
     * The adapter owns this list. setInAppDescList copies the caller's items into it rather than
     * keeping the caller's list.
     */
    private final List<InAppDesc> inAppDescList = new ArrayList<>();

    public CrossDJStoreInAppsAdapter(Context context) {
        super(context, new int[]{R.id.store_inapp_row});
    }

    /**
     * A null argument empties the list. The whole view refreshes because rows can appear, vanish
     * or change.
     */
    public void setInAppDescList(List<InAppDesc> inAppDescs) {
        inAppDescList.clear();
        if (inAppDescs != null)
            inAppDescList.addAll(inAppDescs);
        notifyDataSetChanged();
    }

    public InAppDesc getInappDescAt(int position) {
        // The adapter position is mapped through the base adapter's getPositionForContent before
        // indexing the list.
        return inAppDescList.get(getPositionForContent(position));
    }

    @Override
    public int getItemCountFor(int viewType) {
        return inAppDescList.size();
    }

    @Override
    public long getItemIdForViewType(int position, int viewType) {
        // The id is the position itself, so it follows the row's place in the list rather than the
        // item.
        return position;
    }

    @Override
    public void onBindViewTypeToViewHolder(ClickableViewHolder clickableViewHolder, int position, int viewType, List<Object> payloads) {
        InAppViewHolder holder = (InAppViewHolder) clickableViewHolder;
        InAppDesc inAppDesc = getInappDescAt(position);
        // Html.fromHtml renders any markup in the title and description strings.
        holder.title.setText(Html.fromHtml(mContext.getString(inAppDesc.getInAppTitleResourceId())));
        holder.description.setText(Html.fromHtml(mContext.getString(inAppDesc.getInAppDescResourceId())));
        // A logo resource of 0 means no logo. The drawable is then cleared so a reused holder does
        // not keep the previous row's logo.
        if (inAppDesc.getInAppLogoResourceId() != 0)
            holder.logo.setImageResource(inAppDesc.getInAppLogoResourceId());
        else
            holder.logo.setImageDrawable(null);

        // Ownership takes precedence over price. An owned item shows the owned background with
        // empty text, even if a price is known.
        if (CrossBillingController.Companion.getInstance().isInappPurchased(inAppDesc.getSku())) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setBackgroundResource(R.drawable.inapp_owned_btn);
            holder.price.setText("");
        } else if (inAppDesc.getInAppPrice() != null && !inAppDesc.getInAppPrice().isEmpty()) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setBackgroundResource(R.drawable.btn_store_price_bg);
            holder.price.setText(inAppDesc.getInAppPrice());
        } else {
            holder.price.setVisibility(View.GONE);
        }
    }

    @Override
    public InAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_inapp, parent, false);
        return new InAppViewHolder(view, this);
    }

    public static final class InAppViewHolder extends ClickableViewHolder {
        final TextView title;
        final TextView description;
        final TextView price;
        final ImageView logo;

        /**
         * The four views are found once here and reused on every bind of this holder.
         */
        InAppViewHolder(View itemView, OnViewHolderClickListener listener) {
            super(itemView, listener);
            title = itemView.findViewById(R.id.InAppTitleTextView);
            description = itemView.findViewById(R.id.InAppDescTextView);
            price = itemView.findViewById(R.id.InAppPriceTextView);
            logo = itemView.findViewById(R.id.InAppLogoImageView);
        }
    }
}
