/*
 * Adapts in-app purchase descriptions to list rows with a title, a description, a logo and a price
 * button. The price button has three states: owned, priced, or hidden. The "feature_pack" item
 * also shows its total price struck through in front of its real price. Rows for purchased items
 * report themselves as disabled, and areAllItemsEnabled returns false so the list asks isEnabled
 * for each row.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.objects.InAppDesc;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class InAppArrayAdapter extends ArrayAdapter<InAppDesc> {

	/**
	 * Image size last passed to setItemSizes; starts at 0 by 0.
	 */
	private int mImageWidth;
	private int mImageHeight;

	public InAppArrayAdapter(Context context) {
		super(context, 0);
	}

	public InAppArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public InAppArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public InAppArrayAdapter(Context context, int resource, int textViewResourceId, List<InAppDesc> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public InAppArrayAdapter(Context context, int resource, int textViewResourceId, InAppDesc[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public InAppArrayAdapter(Context context, int textViewResourceId, List<InAppDesc> objects) {
		super(context, textViewResourceId, objects);
	}

	public InAppArrayAdapter(Context context, int textViewResourceId, InAppDesc[] objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list call isEnabled per row, so rows already bought cannot be
		// selected.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;
		// A convert view without a ViewHolder tag is not reused; a fresh row is inflated and its
		// views are looked up once.
		if (view == null || view.getTag() == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.list_inapp, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.InAppTitleTextView);
			holder.description = (TextView) view.findViewById(R.id.InAppDescTextView);
			holder.price = (TextView) view.findViewById(R.id.InAppPriceTextView);
			holder.logo = (ImageView) view.findViewById(R.id.InAppLogoImageView);
			holder.bgImage = (ImageView) view.findViewById(R.id.InAppImageBg);

			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}

		InAppDesc inAppDesc = getItem(position);
		String titleString = getContext().getResources().getString(inAppDesc.getInAppTitleResourceId());
		String descString = getContext().getResources().getString(inAppDesc.getInAppDescResourceId());

		// Guards against null strings before they are parsed as HTML.
		titleString = (titleString == null) ? "" : titleString;
		descString = (descString == null) ? "" : descString;

		holder.title.setText(Html.fromHtml(titleString));
		holder.description.setText(Html.fromHtml(descString));

		// A logo id of 0 means no logo, and clearing the drawable stops a recycled row from
		// keeping an old logo.
		if (inAppDesc.getInAppLogoResourceId() != 0) {
			holder.logo.setImageResource(inAppDesc.getInAppLogoResourceId());
		}
		else {
			holder.logo.setImageDrawable(null);
		}

		// Owned state: the price button shows the owned background with no text, whatever the
		// stored price is.
		if (CrossBillingController.Companion.getInstance().isInappPurchased(inAppDesc.getSku())) {
			holder.price.setVisibility(View.VISIBLE);
			holder.price.setBackgroundResource(R.drawable.inapp_owned_btn);
			holder.price.setText("");
		}
		else if (inAppDesc.getInAppPrice() != null && !inAppDesc.getInAppPrice().isEmpty()) {
			holder.price.setVisibility(View.VISIBLE);
			holder.price.setBackgroundResource(R.drawable.btn_store_price_bg);

			if ("feature_pack".equals(inAppDesc.getSku())) {
				try {
					String currencyString;
					double totalPrice;
					currencyString = CrossBillingController.Companion.getInstance().getCurrency();
					totalPrice = CrossBillingController.Companion.getInstance().getFeaturePackTotalPrice();

					String totalPriceString = "";
					// Currency.getInstance throws for a code it does not know; the outer catch
					// then shows just the plain price.
					Currency currency = Currency.getInstance(currencyString);
					try {
						NumberFormat format = NumberFormat.getCurrencyInstance(Locale. getDefault());
						format.setCurrency(currency);

						totalPriceString = format.format(totalPrice);
					}
					catch(Exception e) {
						// Fallback when formatting fails: the total is cut to an int and given the
						// currency symbol, for example 19.99 becomes "19" followed by the symbol.
						totalPriceString = String.valueOf((int) totalPrice) + currency.getSymbol();
					}
					holder.price.setText(totalPriceString + "    " + inAppDesc.getInAppPrice(), TextView.BufferType.SPANNABLE);
					Spannable spannable = (Spannable) holder.price.getText();
					// The strike covers only the total price; for example a total "$20.00" has
					// length 6, so characters 0 to 6 are crossed out and the real price after the
					// four spaces is not.
					spannable.setSpan(new StrikethroughSpan(), 0, totalPriceString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				catch (Exception e) {
					holder.price.setText(inAppDesc.getInAppPrice());
				}
			}
			else {
				holder.price.setText(inAppDesc.getInAppPrice());
			}
		}
		else {
			holder.price.setVisibility(View.GONE);
		}

		if ("stop_pub".equals(inAppDesc.getSku())) {
			// "stop_pub" always gets an opaque blue background; it does not receive the background
			// image used by the store screen.
			view.setBackgroundColor(Color.argb(255, 0, 119, 186));
		}
		else if (getContext() instanceof CrossDJStore) {
			view.setBackgroundColor(Color.TRANSPARENT);
			holder.bgImage.setImageDrawable(getContext().getResources().getDrawable(inAppDesc.getInAppBackgroundResourceId()));
		}

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		InAppDesc inapp = getItem(position);
		// A missing item or one already bought is disabled; everything else can be clicked.
		return inapp != null && !CrossBillingController.Companion.getInstance().isInappPurchased(inapp.getSku());
	}

	/**
	 * Stores the new size and returns true only when the width or the height differs from the
	 * stored values.
	 */
	public boolean setItemSizes(int width, int height) {
		if (height == mImageHeight && width == mImageWidth){
			return false;
		}
		mImageHeight = height;
		mImageWidth = width;
		return true;
	}

	/**
	 * Holds the row's views in the row's tag, so getView looks them up only when it inflates a new
	 * row.
	 */
	protected static class ViewHolder {
		public TextView title;
		public TextView description;
		public TextView price;
		public ImageView logo;
		public ImageView bgImage;
	}

}
