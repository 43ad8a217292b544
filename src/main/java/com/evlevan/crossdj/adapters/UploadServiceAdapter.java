/*
 * Feeds a list with a fixed set of two upload services, SoundCloud then MixCloud, and marks at
 * most one row as chosen. A caller reads a row's service through getItem(position).uploadService
 * and calls setSelected with that position, which redraws the rows so that only the matching one
 * is selected and activated.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.djmix.api.DjMixRemoteMedia.RemoteServices;
import com.evlevan.crossdj.R;

/**
 * The upload services of the share screen's drawer (SoundCloud, then MixCloud), one selected.
 */
public class UploadServiceAdapter extends BaseAdapter {

    /**
     * One row's data: the service it stands for, plus the string and drawable resources shown for
     * it.
     */
    public static class UploadServiceItem {
        public final RemoteServices uploadService;
        final int nameRes;
        final int logoRes;

        UploadServiceItem(RemoteServices uploadService, int nameRes, int logoRes) {
            this.uploadService = uploadService;
            this.nameRes = nameRes;
            this.logoRes = logoRes;
        }
    }

    /**
     * The order here fixes the positions: SoundCloud is 0 and MixCloud is 1, so getCount always
     * returns 2.
     */
    private final UploadServiceItem[] mItems = {
            new UploadServiceItem(RemoteServices.SOUNDCLOUD, R.string.soundcloud, R.drawable.soundcloud_logo),
            new UploadServiceItem(RemoteServices.MIXCLOUD, R.string.mixcloud, R.drawable.mixcloud_logo)
    };
    private final LayoutInflater mInflater;
    /**
     * -1 matches no position, so no row is marked until setSelected is called.
     */
    private int mSelected = -1;

    public UploadServiceAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Takes any int without a check; a value outside 0..1 leaves every row unmarked.
     */
    public void setSelected(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public UploadServiceItem getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row may be reused, so the logo, the name and both selection flags are set
        // again for every position below.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.row_upload_service, parent, false);
        UploadServiceItem item = mItems[position];
        ((ImageView) view.findViewById(R.id.uploadServiceLogo)).setImageResource(item.logoRes);
        ((TextView) view.findViewById(R.id.uploadServiceName)).setText(item.nameRes);
        view.setSelected(position == mSelected);
        view.setActivated(position == mSelected);
        return view;
    }
}
