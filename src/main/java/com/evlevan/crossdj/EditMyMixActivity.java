/*
 * Before MixActivity's onCreate runs, the mix bundle is merged into the launching intent so the
 * parent reads its infos as ordinary extras. The cover path starts from the intent and is replaced
 * only when a picked image decodes. Save writes the title, comments and that path to the row whose
 * _id is mixId.
 */
package com.evlevan.crossdj;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;

import com.evlevan.crossdj.fragments.concrete.MyMixesFragment;
import com.evlevan.crossdj.utils.CrossUtils;

/**
 * Edits one of my mixes (MyMixesFragment's edit button): MixActivity's screen fed with the
 * fragment's mix infos; the cover opens the image pick, save writes title, comments and cover
 * to the my-mixes table.
 */
public class EditMyMixActivity extends MixActivity {

    /**
     * File path of the current cover. It is null until it comes from the intent or from a
     * successful pick, and it is written as-is on save.
     */
    private String mCoverPath;
    /**
     * URI returned by launchImagePickIntent, read back when request code 1 comes in.
     */
    private Uri mCoverUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle mixInfos = getIntent().getBundleExtra(MyMixesFragment.MIX_INFOS_KEY);
        // Merging happens before super.onCreate because the parent reads these extras there.
        if (mixInfos != null) {
            getIntent().putExtras(mixInfos);
        }
        super.onCreate(savedInstanceState);
        mCoverPath = getIntent().getStringExtra(MyMixesFragment.MIX_COVER_KEY);
        mixCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCoverUri = CrossUtils.launchImagePickIntent(EditMyMixActivity.this, mixId, null);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // MixActivity handles the click first. The save branch then adds the database write for
        // this mix.
        super.onClick(v);
        if (v.getId() == R.id.mixActionSave) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, mixNameView.getText().toString());
            values.put("comments", ((android.widget.EditText) findViewById(R.id.mixComments)).getText().toString());
            values.put("cover_art", mCoverPath);
            // The selection matches only the row whose _id is mixId.
            getContentResolver().update(CrossMediaStore.MyMixes.CONTENT_URI, values,
                    BaseColumns._ID + " = ?", new String[]{String.valueOf(mixId)});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the cover as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request 0 takes the URI from the result intent, request 1 takes the stored mCoverUri,
        // and any other request code gives null.
        Uri picked = requestCode == 0 && data != null ? data.getData() : requestCode == 1 ? mCoverUri : null;
        String path = null;
        if (picked != null) {
            // Turns the picked URI into a file path through its DATA column. A null cursor or an
            // empty result leaves path null.
            Cursor cursor = getContentResolver().query(picked,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        // createFromPath returns null when the file cannot be decoded. In that case neither the
        // path nor the view changes.
        Drawable cover = path == null ? null : Drawable.createFromPath(path);
        if (cover != null) {
            mCoverPath = path;
            mixCoverView.setImageDrawable(cover);
            // Passes the edit button to onClick as if it had been tapped.
            onClick(mixActionEdit);
        }
    }
}
