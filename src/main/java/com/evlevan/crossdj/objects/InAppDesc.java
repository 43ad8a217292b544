/*
 * Holds the fixed description of an in-app product: its ID plus resource IDs for its title,
 * description, background, logo and commercial popup.
 */
package com.evlevan.crossdj.objects;

public class InAppDesc {

	private String sku;
	private int inAppTitleResourceId;
	private int inAppDescResourceId;
	private int inAppBackgroundResourceId;
	private int inAppLogoResourceId;
	private int inAppCommercialPopupId;
	/**
	 * Null until setInAppPrice runs, for example when StorePackLoader fills in the essential
	 * bundle's store price.
	 */
	private String inAppPrice;
	/**
	 * These two store strings are public and are filled from product details along with the price.
	 */
	public String inappStoreTitle;
	public String inappStoreDesc;

	public InAppDesc(String inappSKU, int inAppTitleId, int inAppDescId, int inAppBackgroundId, int inAppLogoId, int inAppCommercialId){
		inAppTitleResourceId = inAppTitleId;
		inAppDescResourceId = inAppDescId;
		inAppBackgroundResourceId = inAppBackgroundId;
		inAppLogoResourceId = inAppLogoId;
		inAppCommercialPopupId = inAppCommercialId;
		sku = inappSKU;
	}

	public int getInAppBackgroundResourceId() {
		return inAppBackgroundResourceId;
	}

	public int getInAppCommercialPopupId() {
		return inAppCommercialPopupId;
	}

	public int getInAppDescResourceId() {
		return inAppDescResourceId;
	}

	public int getInAppLogoResourceId() {
		return inAppLogoResourceId;
	}

	public String getInAppPrice() {
		return inAppPrice;
	}

	public int getInAppTitleResourceId() {
		return inAppTitleResourceId;
	}

	public String getSku() {
		return sku;
	}

	public void setInAppPrice(String inAppPrice) {
		this.inAppPrice = inAppPrice;
	}
}
