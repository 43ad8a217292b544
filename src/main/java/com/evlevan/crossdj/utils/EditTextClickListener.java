/*
 * Dialog click listener that keeps an edit text, an activity and a key. On each click it forwards
 * them, with the clicked dialog and the button index, to CrossUtils.onPlaylistNameChosen.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

public final class EditTextClickListener implements DialogInterface.OnClickListener {
    public final EditText editText;
    public final Activity activity;
    public final Long key;

    public EditTextClickListener(EditText editText, Activity activity, Long key) {
        this.editText = editText;
        this.activity = activity;
        this.key = key;
    }

    @Override final public void onClick(DialogInterface dialogInterface, int i) {
        CrossUtils.onPlaylistNameChosen(this.editText, this.activity, this.key, dialogInterface, i);
    }
}
