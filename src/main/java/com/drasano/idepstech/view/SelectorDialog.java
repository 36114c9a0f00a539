/*
 * The constructor stores the items and the starting selection after AbsDialog's initView has found
 * the list, then attaches the adapter. A tap writes the row position into selectId, which
 * getSelectId and getItemName read afterwards.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

import java.util.List;

/**
 * Single-choice list with the current item marked. Tapping an item selects it and dismisses; the
 * result is read in the dismiss listener.
 */
public class SelectorDialog extends AbsDialog {
    private RecyclerView rvList;
    private List<String> items;
    /**
     * Index into items. The starting value decides which row shows the selected icon. It stays as
     * the result if the dialog is closed without a tap, for example by back.
     */
    private int selectId;

    public SelectorDialog(Context context, List<String> items, int selectId) {
        super(context, R.layout.view_dialog_selector);
        this.items = items;
        this.selectId = selectId;
        // The list is set up here rather than in initView, because items is still null while
        // initView runs.
        rvList.setLayoutManager(new LinearLayoutManager(context));
        rvList.setAdapter(new ItemAdapter());
    }

    @Override
    protected void initView(Context context) {
        rvList = findViewById(R.id.rv_list);
    }

    public int getSelectId() {
        return selectId;
    }

    public String getItemName() {
        // Requires selectId to be inside the list. A starting index out of range throws here.
        return items.get(selectId);
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_selector, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.tvName.setText(items.get(position));
            // Only the row at selectId gets the selected icon, so a starting index that matches no
            // row marks none.
            holder.imgSelect.setImageResource(position == selectId ? R.drawable.ic_selected : R.drawable.ic_unselected);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's current position when tapped, not the position it was
                    // bound with.
                    selectId = holder.getAdapterPosition();
                    // No adapter refresh is needed, since the dialog closes right after the
                    // selection.
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        private final TextView tvName;
        private final ImageView imgSelect;

        ItemHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            imgSelect = itemView.findViewById(R.id.img_select);
        }
    }
}
