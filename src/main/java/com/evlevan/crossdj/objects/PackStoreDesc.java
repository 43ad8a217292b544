/*
 * Describes one store pack, including catalogue data, ownership and store price fields, and makes
 * it Parcelable so it can be passed between Android components.
 */
package com.evlevan.crossdj.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class PackStoreDesc implements Parcelable{

		/**Pack type downloadable*/
	public static final int PACK_TYPE_DOWNLOAD_ONELINE = 0;
		/**Pack type preloaded*/
    public static final int PACK_TYPE_PRELOADED_ONELINE = 1;
		/**Pack type Beatsnap*/
    public static final int PACK_TYPE_DOWNLOAD_BEATSNAP = 2;
	/**
	 * The only final field; it is fixed at construction and is the key used when matching store
	 * products.
	 */
	public final String productID;
	public String packTitle;
	public String packDescription;
	public int packType;
	public boolean ownedByUser;
	public List<String> tags;
	public int genreCategoryID;
	public String subCategory;
	public int packNumSamples;
	public String artworkURL;
	public String artworkHighURL;
	public String cellArtworkURL;
	public String previewURL;
	public String downloadURL;
	public long creationTimeInMs;
	public int priceDiscount;
	/**
	 * priceStr and priceInMicro are filled by StorePackLoader; a priceInMicro of zero there marks
	 * an entry for removal.
	 */
	public String priceStr;
	public long priceInMicro;
	public String priceCurrency;

	public PackStoreDesc(String sku){
		productID = sku;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field on only one side breaks every later field.
	 */
	protected PackStoreDesc(Parcel in) {
		productID = in.readString();
		packTitle = in.readString();
		packDescription = in.readString();
		packType = in.readInt();
		// The boolean travels as a byte, where any non-zero value reads back as true.
		ownedByUser = in.readByte() != 0;
		// A list written as null comes back as null rather than as an empty list.
		tags = in.createStringArrayList();
		genreCategoryID = in.readInt();
		subCategory = in.readString();
		packNumSamples = in.readInt();
		artworkURL = in.readString();
		artworkHighURL = in.readString();
		cellArtworkURL = in.readString();
		previewURL = in.readString();
		downloadURL = in.readString();
		creationTimeInMs = in.readLong();
		priceDiscount = in.readInt();
		priceStr = in.readString();
		priceInMicro = in.readLong();
		priceCurrency = in.readString();
	}

	public static final Creator<PackStoreDesc> CREATOR = new Creator<PackStoreDesc>() {
		@Override
		public PackStoreDesc createFromParcel(Parcel in) {
			return new PackStoreDesc(in);
		}

		@Override
		public PackStoreDesc[] newArray(int size) {
			return new PackStoreDesc[size];
		}
	};

	@Override
	public int describeContents() {
		// Zero, since no field carries a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(productID);
		dest.writeString(packTitle);
		dest.writeString(packDescription);
		dest.writeInt(packType);
		// Written as 1 or 0, matching the non-zero check on read.
		dest.writeByte((byte) (ownedByUser ? 1 : 0));
		dest.writeStringList(tags);
		dest.writeInt(genreCategoryID);
		dest.writeString(subCategory);
		dest.writeInt(packNumSamples);
		dest.writeString(artworkURL);
		dest.writeString(artworkHighURL);
		dest.writeString(cellArtworkURL);
		dest.writeString(previewURL);
		dest.writeString(downloadURL);
		dest.writeLong(creationTimeInMs);
		dest.writeInt(priceDiscount);
		dest.writeString(priceStr);
		dest.writeLong(priceInMicro);
		dest.writeString(priceCurrency);
	}
}
