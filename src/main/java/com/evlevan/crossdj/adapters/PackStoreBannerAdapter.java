/*
 * Shows store packs as banner rows with a title, price, optional discount, artwork and a preview
 * button whose state follows the pack currently previewing. The row and its preview button report
 * clicks to the same optional listener, which can tell them apart by the view passed.
 * setCurrentPlayingInAppSku records which product is previewing and rebinds every row so the old
 * and new rows both update. setPackStoreDescList replaces the data the same way.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.fragments.concrete.CrossDJStorePackFragment;
import com.evlevan.crossdj.objects.PackStoreDesc;
import com.squareup.picasso.Picasso;

import java.util.List;

public final class PackStoreBannerAdapter extends RecyclerView.Adapter<PackStoreBannerAdapter.PackViewHolder> {
	private CrossDJStorePackFragment.OnPackClickListener onPackClickListener;
	private List<PackStoreDesc> packStoreDescList;
	/**
	 * productID of the pack whose preview is playing, compared with each row's productID during
	 * binding.
	 */
	protected String currentPlayingInAppSku;

	public PackStoreBannerAdapter(@Nullable List<PackStoreDesc> packStoreDescList,
			@Nullable CrossDJStorePackFragment.OnPackClickListener onPackClickListener) {
		this.packStoreDescList = packStoreDescList;
		this.onPackClickListener = onPackClickListener;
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
	public void onBindViewHolder(@NonNull final PackStoreBannerAdapter.PackViewHolder holder, int position) {
		final PackStoreDesc packStoreDesc = packStoreDescList.get(position);
		final Context context = holder.itemView.getContext();
		// set on click listener
		if (onPackClickListener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPackClickListener.onPackClick(packStoreDesc, v, holder, holder.getAdapterPosition());
				}
			});
			// The preview button shares the row's listener; the listener receives the button
			// itself as v, which separates a preview tap from a row tap.
			holder.packPreviewBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPackClickListener.onPackClick(packStoreDesc, v, holder, holder.getAdapterPosition());
				}
			});
		}

		holder.packTitle.setText(packStoreDesc.packTitle);

		// The discount is shown only for values 1 to 99, e.g. 100 hides it, and INVISIBLE keeps
		// its space in the banner.
		if (packStoreDesc.priceDiscount > 0 && packStoreDesc.priceDiscount < 100) {
			holder.packDiscount.setVisibility(View.VISIBLE);
			holder.packDiscount.setText(context.getString(R.string.discount_text, packStoreDesc.priceDiscount));
		} else {
			holder.packDiscount.setVisibility(View.INVISIBLE);
		}

		// Only the row whose productID matches is selected. Every other row has its progress reset
		// to 0 so a reused holder does not keep the bar of another pack's preview, while the
		// playing row's progress is left as it stands.
		boolean playing = TextUtils.equals(currentPlayingInAppSku, packStoreDesc.productID);
		holder.packPreviewBtn.setSelected(playing);
		if (!playing) {
			holder.packPreviewBar.setProgress(0);
		}

		// Banners load cellArtworkURL rather than artworkURL; when it is empty, any pending load
		// for the reused view is cancelled and the image is cleared.
		if (TextUtils.isEmpty(packStoreDesc.cellArtworkURL)) {
			Picasso.get().cancelRequest(holder.packArtwork);
			holder.packArtwork.setImageBitmap(null);
		} else {
			Picasso.get()
					.load(packStoreDesc.cellArtworkURL)
					.into(holder.packArtwork);
		}
		holder.packPrice.setText(packStoreDesc.priceStr);
	}

	@NonNull
	@Override
	public PackStoreBannerAdapter.PackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_banner_pack, parent, false);
		return new PackViewHolder(view);
	}

	/**
	 * Rebinds every row because only the SKU is known here, not the positions of the old and new
	 * playing rows.
	 */
	public void setCurrentPlayingInAppSku(String currentPlayingInAppSku) {
		this.currentPlayingInAppSku = currentPlayingInAppSku;
		notifyDataSetChanged();
	}

	public void setPackStoreDescList(List<PackStoreDesc> packStoreDescList) {
		this.packStoreDescList = packStoreDescList;
		notifyDataSetChanged();
	}

	public static class PackViewHolder extends RecyclerView.ViewHolder {
		TextView packTitle;
		ImageView packArtwork;
		ImageView packOwnedCheck;
		TextView packDiscount;
		TextView packPrice;
		ImageButton packPreviewBtn;
		/**
		 * Public, unlike the other fields, so the preview progress can be reached from outside the
		 * package.
		 */
		public ProgressBar packPreviewBar;

		PackViewHolder(View itemView) {
			super(itemView);
			packTitle = itemView.findViewById(R.id.pack_title);
			packArtwork = itemView.findViewById(R.id.pack_artwork);
			packOwnedCheck = itemView.findViewById(R.id.check_image_view);
			packDiscount = itemView.findViewById(R.id.pack_discount);
			packPrice = itemView.findViewById(R.id.pack_price);
			packPreviewBar = itemView.findViewById(R.id.pack_preview_progress);
			packPreviewBtn = itemView.findViewById(R.id.pack_preview);
		}
	}
}
