/*
 * Shows store packs from a list of PackStoreDesc, each row giving title, subgenre, sample count,
 * price or an owned check, an optional discount and artwork loaded from a URL. The row layout id
 * comes from the constructor, so the same binding serves any layout holding the view ids
 * PackViewHolder looks up. A click on a row goes to the optional listener with the pack, the view,
 * the holder and the current position. setPackStoreDescList swaps the list and redraws every row.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.fragments.concrete.CrossDJStorePackFragment;
import com.evlevan.crossdj.objects.PackStoreDesc;
import com.squareup.picasso.Picasso;

import java.util.List;

public final class PackStoreAdapter extends RecyclerView.Adapter<PackStoreAdapter.PackViewHolder> {
	private CrossDJStorePackFragment.OnPackClickListener onPackClickListener;
	/**
	 * May be null, which getItemCount reports as zero rows.
	 */
	private List<PackStoreDesc> packStoreDescList;

	public PackStoreAdapter(@Nullable List<PackStoreDesc> packStoreDescList,
			@Nullable CrossDJStorePackFragment.OnPackClickListener onPackClickListener, int rowLayoutId) {
		this.packStoreDescList = packStoreDescList;
		this.onPackClickListener = onPackClickListener;
		// Layout inflated for every row; it must contain each view id PackViewHolder looks up, or
		// the binding will hit a null view.
		this.layoutResId = rowLayoutId;
	}


	@Override
	public int getItemCount() {
		return packStoreDescList == null ? 0 : packStoreDescList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onBindViewHolder(@NonNull final PackStoreAdapter.PackViewHolder holder, int position) {
		final PackStoreDesc packStoreDesc = packStoreDescList.get(position);
		final Context context = holder.itemView.getContext();
		// set on click listener
		if (onPackClickListener != null) {
			// The listener is set again on each bind so a recycled holder reports the pack it now
			// shows; getAdapterPosition is read at click time, so the position is current even if
			// rows moved after binding.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPackClickListener.onPackClick(packStoreDesc, v, holder, holder.getAdapterPosition());
				}
			});
		}

		holder.packTitle.setText(packStoreDesc.packTitle);
		holder.packSubgenre.setText(packStoreDesc.subCategory);

		// The discount is shown only when it lies strictly between 0 and 100, e.g. 25 is shown
		// while 0 or 100 hides it; INVISIBLE keeps its space so the row does not shift.
		if (packStoreDesc.priceDiscount > 0 && packStoreDesc.priceDiscount < 100) {
			holder.packDiscount.setVisibility(View.VISIBLE);
			holder.packDiscount.setText(context.getString(R.string.discount_text, packStoreDesc.priceDiscount));
		} else {
			holder.packDiscount.setVisibility(View.INVISIBLE);
		}

		// An owned pack hides the price but keeps its space, while for a pack not owned the check
		// is GONE and takes no space.
		if (packStoreDesc.ownedByUser) {
			holder.packPrice.setVisibility(View.INVISIBLE);
			// We own this pack, so set the check visible
			holder.packOwnedCheck.setVisibility(View.VISIBLE);
		} else {
			holder.packPrice.setVisibility(View.VISIBLE);
			// We don't own this pack, so set the check invisible
			holder.packOwnedCheck.setVisibility(View.GONE);
		}


		holder.numSamples.setText(holder.itemView.getContext().getString(R.string.num_samples_short, packStoreDesc.packNumSamples));

		// With no artwork URL, any pending Picasso load for this reused ImageView is cancelled
		// first so it cannot land later, then the old image is cleared.
		if (TextUtils.isEmpty(packStoreDesc.artworkURL)) {
			Picasso.get().cancelRequest(holder.packArtwork);
			holder.packArtwork.setImageBitmap(null);
		} else {
			Picasso.get()
					.load(packStoreDesc.artworkURL)
					.into(holder.packArtwork);
		}
		holder.packPrice.setText(packStoreDesc.priceStr);
	}

	private final int layoutResId;

	@NonNull
	@Override
	public PackStoreAdapter.PackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
		return new PackViewHolder(view);
	}

	public void setPackStoreDescList(List<PackStoreDesc> packStoreDescList) {
		this.packStoreDescList = packStoreDescList;
		notifyDataSetChanged();
	}

	/**
	 * Looks up the row's views once when the row is inflated so binding only sets their contents.
	 */
	public static class PackViewHolder extends RecyclerView.ViewHolder {
		TextView packTitle;
		ImageView packArtwork;
		ImageView packOwnedCheck;
		TextView packDiscount;
		TextView packPrice;
		TextView packSubgenre;
		TextView numSamples;

		public PackViewHolder(View itemView) {
			super(itemView);
			packTitle = itemView.findViewById(R.id.pack_title);
			packArtwork = itemView.findViewById(R.id.pack_artwork);
			packOwnedCheck = itemView.findViewById(R.id.check_image_view);
			packDiscount = itemView.findViewById(R.id.pack_discount);
			packPrice = itemView.findViewById(R.id.pack_price);
			packSubgenre = itemView.findViewById(R.id.pack_subgenre);
			numSamples = itemView.findViewById(R.id.num_samples_tv);
		}

	}
}
