/*
 * The sampler's bank list: the bank folders, each opening onto its banks, then the banks that
 * stand alone. A tap on a bank loads it; a tap on a folder opens or closes it. In edit mode the
 * user's banks show rename and delete, and the pack folders (which have a path) delete. Two rows
 * close the list: one makes a new bank, one leads to more samples.
 */
package com.evlevan.crossdj.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.objects.BaseBankDesc;
import com.evlevan.common.objects.FolderBankDesc;
import com.evlevan.common.objects.SoundBankDesc;
import com.evlevan.crossdj.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The adapter shows a flat list of rows rebuilt from the folders, their open state and the
 * standalone banks, followed by two fixed rows. Holders are reused, so binding resets padding,
 * visibility and click listeners on each row.
 */
public class ExpandableSampleBankAdapter extends RecyclerView.Adapter<ExpandableSampleBankAdapter.BankViewHolder> {

    public interface OnClickListener {
        void onSoundBankClick(SoundBankDesc bankDesc);

        void onDeleteBank(BaseBankDesc bankDesc);

        void onRenameBank(SoundBankDesc bankDesc);

        void onAddNewBankClick();

        void onGetMoreSamplesClick();
    }

    /**
     * Receives every tap. The adapter does no loading, renaming or deleting itself.
     */
    private final OnClickListener listener;
    private final List<FolderBankDesc> folders = new ArrayList<>();
    private final List<SoundBankDesc> oneLineBanks = new ArrayList<>();
    /**
     * Folders whose banks are currently listed under them. Open folders are matched with equals
     * and hashCode.
     */
    private final Set<FolderBankDesc> openFolders = new HashSet<>();
    /**
     * The flattened list the positions index into, apart from the two final rows. buildRows must
     * run after any change to the three lists above.
     */
    private final List<BaseBankDesc> rows = new ArrayList<>();
    private boolean edited;

    public ExpandableSampleBankAdapter(OnClickListener listener) {
        this.listener = listener;
    }

    public void setBankLists(List<FolderBankDesc> bankFolders, List<SoundBankDesc> oneLineBankList) {
        folders.clear();
        folders.addAll(bankFolders);
        oneLineBanks.clear();
        oneLineBanks.addAll(oneLineBankList);
        // Keeps open only the folders still present, so a refresh does not close them.
        openFolders.retainAll(folders);
        buildRows();
        notifyDataSetChanged();
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
        notifyDataSetChanged();
    }

    /**
     * Example: folders A (open, 2 banks) and B (closed) with 1 standalone bank give A, a1, a2, B,
     * s1.
     */
    private void buildRows() {
        rows.clear();
        for (FolderBankDesc folder : folders) {
            rows.add(folder);
            if (openFolders.contains(folder)) {
                rows.addAll(folder.bankDescs);
            }
        }
        rows.addAll(oneLineBanks);
    }

    private void toggleFolder(FolderBankDesc folder) {
        // The folder's index is taken before rebuilding, so the inserted or removed range starts
        // right after it.
        final int position = rows.indexOf(folder);
        if (position < 0) return;
        // The size is read before the change. Example: a folder at row 1 with 3 banks opens with
        // an insert of rows 2 to 4.
        final int count = folder.bankDescs.size();
        if (openFolders.remove(folder)) {
            buildRows();
            notifyItemRangeRemoved(position + 1, count);
        } else {
            openFolders.add(folder);
            buildRows();
            notifyItemRangeInserted(position + 1, count);
        }
    }

    @Override
    public int getItemCount() {
        // Two rows follow the banks: at rows.size() the new-bank row, then the more-samples row.
        return rows.size() + 2;
    }

    @NonNull
    @Override
    public BankViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BankViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sample_bank, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BankViewHolder holder, int position) {
        // Reused holders may have shown a bank before, so these rows clear the indent and hide
        // both buttons.
        if (position >= rows.size()) {
            final boolean newBank = position == rows.size();
            holder.name.setText(newBank ? R.string.create_new_bank_set : R.string.sampler_get_more_samples);
            holder.name.setPadding(0, 0, 0, 0);
            holder.rename.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (newBank) {
                        listener.onAddNewBankClick();
                    } else {
                        listener.onGetMoreSamplesClick();
                    }
                }
            });
            return;
        }
        final BaseBankDesc desc = rows.get(position);
        final boolean isFolder = desc instanceof FolderBankDesc;
        // A non-folder row counts as in a folder unless it is in the standalone list. Only those
        // rows are indented.
        final boolean inFolder = !isFolder && !oneLineBanks.contains(desc);
        // A folder's name gets a down arrow when open and a right arrow when closed.
        holder.name.setText(isFolder ? (openFolders.contains(desc) ? "▾ " : "▸ ") + desc.name : desc.name);
        holder.name.setPadding(inFolder ? holder.indent : 0, 0, 0, 0);
        // Only banks of type 0 count as the user's own. They alone can be renamed.
        final boolean userBank = !isFolder && ((SoundBankDesc) desc).bankType == 0;
        // A folder can be deleted only when its bankPath is neither null nor empty.
        final boolean deletable = userBank || (isFolder && desc.bankPath != null && !desc.bankPath.isEmpty());
        holder.rename.setVisibility(edited && userBank ? View.VISIBLE : View.GONE);
        holder.delete.setVisibility(edited && deletable ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A folder tap only opens or closes it here. A bank tap goes to the listener.
                if (desc instanceof FolderBankDesc) {
                    toggleFolder((FolderBankDesc) desc);
                } else {
                    listener.onSoundBankClick((SoundBankDesc) desc);
                }
            }
        });
        holder.rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRenameBank((SoundBankDesc) desc);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteBank(desc);
            }
        });
    }

    static class BankViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View rename;
        final View delete;
        final int indent;

        BankViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.bank_item_name);
            rename = itemView.findViewById(R.id.bank_item_rename);
            delete = itemView.findViewById(R.id.bank_item_delete);
            // The indent is twice the default margin, read once per holder.
            indent = itemView.getResources().getDimensionPixelSize(R.dimen.default_margin) * 2;
        }
    }
}
