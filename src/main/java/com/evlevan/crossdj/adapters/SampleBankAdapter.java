/*
 * Binds sample bank descriptions into a ListView, one row per bank with a name label and two
 * icons. In edit mode, banks of type 0 show a delete icon and a rename icon. Deleting and renaming
 * go through the mix session's samples manager number 0, and a failed rename shows an error
 * message. add, remove, set and setEdited change the list or the mode and then refresh the list.
 */
package com.evlevan.crossdj.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.objects.SoundBankDesc;
import com.evlevan.crossdj.R;

import java.util.ArrayList;
import java.util.List;

public class SampleBankAdapter extends BaseAdapter {
    /**
     * Rows are read from this list by position. set() replaces it with the caller's list object.
     */
    List<SoundBankDesc> bankInfos = new ArrayList<>();
    Context mContext;
    private LayoutInflater mInflater;
    /**
     * Edit mode, toggled by setEdited; only banks of type 0 become editable while it is on.
     */
    private boolean isEdited = false;

    public SampleBankAdapter(Context context) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void add(SoundBankDesc bankDesc) {
        bankInfos.add(bankDesc);
        notifyDataSetChanged();
    }

    /**
     * Matches on bankPath, not on name, and returns the first match. A null folder or no match
     * gives -1.
     */
    public int getBankIndexByBankFolder(String bankFolder) {
        if (bankFolder == null)
            return -1;
        for (int i = 0; i < bankInfos.size(); i++) {
            if (bankFolder.equals(bankInfos.get(i).bankPath))
                return i;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return bankInfos.size();
    }

    @Override
    public SoundBankDesc getItem(int i) {
        return bankInfos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder cacheView;
        // A recycled view without a ViewHolder tag is treated like a missing one and inflated
        // again.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.list_with_two_icons, parent, false);
            cacheView = new ViewHolder();
            cacheView.textView = (TextView) convertView.findViewById(R.id.itemName);
            cacheView.leftIconView = (ImageView) convertView.findViewById(R.id.leftIcon);
            cacheView.rightIconView = (ImageView) convertView.findViewById(R.id.rightIcon);
            cacheView.leftIconView.setImageResource(R.drawable.picto_bank_delete);
            cacheView.leftIconView.setVisibility(View.INVISIBLE);
            cacheView.rightIconView.setImageResource(R.drawable.dots_evlevan);
            convertView.setTag(cacheView);
        }
        cacheView = (ViewHolder) convertView.getTag();
        // Clears text, icon visibility and both click listeners, so a recycled row never keeps the
        // previous bank's actions.
        resetViewHolder(cacheView);
        final SoundBankDesc bankDesc = bankInfos.get(position);
        // Editable banks in edit mode show the delete icon on the left, and the right icon turns
        // into a rename button.
        if (isEdited && bankDesc.bankType == 0) {
            cacheView.rightIconView.setVisibility(View.VISIBLE);
            cacheView.rightIconView.setImageResource(R.drawable.picto_move_tracks);
            cacheView.leftIconView.setVisibility(View.VISIBLE);
            cacheView.rightIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    final View dialogView = mInflater.inflate(R.layout.dialog_with_edit_text, null);
                    builder.setTitle(R.string.rename_bank_set);
                    builder.setView(dialogView);
                    final View buttonCancel = dialogView.findViewById(R.id.buttonCancelCreatePlaylist);
                    final View buttonOk = dialogView.findViewById(R.id.buttonOkCreatePlaylist);
                    final EditText editTextName = dialogView.findViewById(R.id.playlistNameField);
                    editTextName.setText(bankDesc.name);
                    final AlertDialog dialog = builder.create();
                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty name closes the dialog without renaming anything.
                            if (editTextName.getText().toString().isEmpty()) {
                                dialog.dismiss();
                            } else {
                                // When renameBank returns false, the rename dialog stays open and
                                // a separate message dialog is shown on top of it.
                                if (MixSession.getDjMixInstance().samplesManager(0).renameBank(bankDesc, editTextName.getText().toString())) {
                                    dialog.dismiss();
                                } else {
                                    new AlertDialog.Builder(mContext)
                                            .setMessage(R.string.this_bank_already_exists)
                                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            }
                        }
                    });
                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        } else if (bankDesc.bankType == 0) {
            cacheView.rightIconView.setVisibility(View.INVISIBLE);
            cacheView.leftIconView.setVisibility(View.INVISIBLE);
        } else {
            cacheView.leftIconView.setVisibility(View.INVISIBLE);
            cacheView.rightIconView.setVisibility(View.VISIBLE);
            cacheView.rightIconView.setImageResource(R.drawable.dots_evlevan);
        }
        cacheView.textView.setText(bankDesc.name);

        // This listener is attached on every bind, but the delete icon is visible only in the
        // edit-mode branch above. The row itself is not removed from bankInfos here; the call only
        // redraws the list.
        cacheView.leftIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().samplesManager(0).deleteBank(bankDesc.bankPath, true);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * Removes only the first bank whose name matches and whose type is not 1; banks of type 1 are
     * never removed by name. A null name or no match leaves the list unchanged.
     */
    public void remove(String bankName) {
        if (bankName == null)
            return;
        int bankIndex = -1;
        for (int i = 0; i < bankInfos.size(); i++) {
            if (bankName.equals(bankInfos.get(i).name) && bankInfos.get(i).bankType != 1) {
                bankIndex = i;
                break;
            }
        }
        if (bankIndex < 0)
            return;

        bankInfos.remove(bankIndex);
        notifyDataSetChanged();
    }

    protected void resetViewHolder(ViewHolder viewHolder) {
        viewHolder.textView.setText("");
        viewHolder.leftIconView.setVisibility(View.INVISIBLE);
        viewHolder.rightIconView.setVisibility(View.INVISIBLE);
        viewHolder.rightIconView.setOnClickListener(null);
        viewHolder.leftIconView.setOnClickListener(null);
    }

    public void set(List<SoundBankDesc> bankDescs) {
        bankInfos = bankDescs;
        notifyDataSetChanged();
    }

    public void setEdited(boolean isEdited) {
        this.isEdited = isEdited;
        notifyDataSetChanged();
    }

    /**
     * Stored as the row view's tag so that getView finds the child views without looking them up
     * again.
     */
    class ViewHolder {
        TextView textView;
        ImageView leftIconView, rightIconView;
    }
}
