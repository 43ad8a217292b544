/*
 * Describes one track and passes it between Android components as a Parcelable. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them. Equality depends
 * only on the unique id and source type, and TransitionArea uses -1 to mark an unset mix-in or
 * mix-out region.
 */
package com.evlevan.common.media;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaInfo implements Parcelable {

	public long Id;
	public String mvUniqueId;
	public String downloadId;
	public String filePath;
	public String title;
	public String artist;
	public String album;
	public long albumId;
	public String genre;
	public double durationMs;
	public int sourceType;
	public String artworkPath;
	public String artistPortraitPath;
	public boolean hidden;
	/**
	 * Inner, non-static instances start unset at -1. They are not part of the parcel, so an
	 * instance rebuilt from a parcel has them unset.
	 */
	public TransitionArea mixInTransitionArea = new TransitionArea();
	public TransitionArea mixOutTransitionArea = new TransitionArea();
	public int transitionId;
	public int transitionLength;


	public boolean Favorite;
	public long Bpm;
	public String Key;
	/**
	 * Values for sourceType.
	 */
	public static final int srcType_Local = 0;
	public static final int srcType_MyMix = 1;
	public static final int srcType_Rdio = 2;
	public static final int srcType_Soundcloud = 3;



	/**
	 * CurrentMedia reads and writes this as the media's position in the queue; it defaults to 0.
	 */
	public int tmpQueueIndex;

	public MediaInfo() {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MediaInfo))
			return false;
		MediaInfo other = (MediaInfo) o;
		// Two instances with the same mvUniqueId and sourceType are equal even if every other
		// field differs; this instance's mvUniqueId must be non-null.
		return mvUniqueId.equals(other.mvUniqueId) && sourceType == other.sourceType;
	}

	@Override
	public int hashCode() {
		int result = mvUniqueId == null ? 0 : mvUniqueId.hashCode();
		return 31 * result + sourceType;
	}

	protected MediaInfo(Parcel in) {
		// Any field added or reordered here must change identically in writeToParcel, or every
		// later field is read wrongly.
		Id = in.readLong();
		mvUniqueId = in.readString();
		downloadId = in.readString();
		filePath = in.readString();
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		albumId = in.readLong();
		genre = in.readString();
		durationMs = in.readDouble();
		Favorite = in.readByte() != 0x00;
		Bpm = in.readLong();
		Key = in.readString();
		sourceType = in.readInt();
		artworkPath = in.readString();
		artistPortraitPath = in.readString();
		hidden = in.readByte() != 0x00;
		transitionId = in.readInt();
		transitionLength = in.readInt();
		tmpQueueIndex = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(Id);
		dest.writeString(mvUniqueId);
		dest.writeString(downloadId);
		dest.writeString(filePath);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeLong(albumId);
		dest.writeString(genre);
		dest.writeDouble(durationMs);
		// Booleans travel as a single byte, 1 or 0, and are read back as non-zero meaning true.
		dest.writeByte((byte) (Favorite ? 0x01 : 0x00));
		dest.writeLong(Bpm);
		dest.writeString(Key);
		dest.writeInt(sourceType);
		dest.writeString(artworkPath);
		dest.writeString(artistPortraitPath);
		dest.writeByte((byte) (hidden ? 0x01 : 0x00));
		dest.writeInt(transitionId);
		dest.writeInt(transitionLength);
		dest.writeInt(tmpQueueIndex);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
		@Override
		public MediaInfo createFromParcel(Parcel in) {
			return new MediaInfo(in);
		}

		@Override
		public MediaInfo[] newArray(int size) {
			return new MediaInfo[size];
		}
	};

	public class TransitionArea {
		public double mixPos;
		public double mixLength;
		public TransitionArea() {
			// Example: mixPos 30000 with mixLength still at -1 makes isValid false; both values
			// must be set.
			mixPos = mixLength = -1; // unset position
		}
		public boolean isValid(){
			return mixPos!= -1 && mixLength != -1;
		}
	}
}
