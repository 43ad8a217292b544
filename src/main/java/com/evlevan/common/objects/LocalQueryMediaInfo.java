/*
 * Carries a local-library query between Android components as a Parcelable. writeToParcel flattens
 * the five fields, and CREATOR rebuilds them through the Parcel constructor.
 */
package com.evlevan.common.objects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A query on the local library (content uri, columns, selection with its arguments, sort order),
 * kept to add the same tracks to a playlist or the automix queue later.
 */
public class LocalQueryMediaInfo implements Parcelable {

    public Uri contentMediaUri;
    public String[] columnNames;
    public String selectionAndFilterStr;
    public String[] selectionAndFilterArgs;
    public String sortOrder;

    public LocalQueryMediaInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null uri or a null array
     * is written as a null marker and read back as null.
     */
    protected LocalQueryMediaInfo(Parcel in) {
        contentMediaUri = in.readParcelable(Uri.class.getClassLoader());
        columnNames = in.createStringArray();
        selectionAndFilterStr = in.readString();
        selectionAndFilterArgs = in.createStringArray();
        sortOrder = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(contentMediaUri, flags);
        dest.writeStringArray(columnNames);
        dest.writeString(selectionAndFilterStr);
        dest.writeStringArray(selectionAndFilterArgs);
        dest.writeString(sortOrder);
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written values holds a file descriptor.
        return 0;
    }

    /**
     * Parcel and Intent extras use this to rebuild objects; newArray gives a typed array of nulls
     * of the given size.
     */
    public static final Creator<LocalQueryMediaInfo> CREATOR = new Creator<LocalQueryMediaInfo>() {
        @Override
        public LocalQueryMediaInfo createFromParcel(Parcel in) {
            return new LocalQueryMediaInfo(in);
        }

        @Override
        public LocalQueryMediaInfo[] newArray(int size) {
            return new LocalQueryMediaInfo[size];
        }
    };
}
