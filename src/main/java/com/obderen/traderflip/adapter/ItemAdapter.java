/*
 * Turns each ItemModel in a list into a cell built from the trade-item layout, binds its name and
 * image, and forwards taps to one optional listener. Item count and binding read the list at each
 * call, and the listener field is read when a tap happens rather than when a cell is bound.
 */
package com.obderen.traderflip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.model.ItemModel;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The item search's results: each cell shows the item's image and name, and a tap hands the item
 * to the listener. The list stays the caller's, who changes it and then notifies.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(ItemModel item);
    }

    private final Context mContext;
    private final List<ItemModel> mItems;
    /**
     * Null until set; taps are ignored while it is null.
     */
    private OnItemClickListener mListener;

    public ItemAdapter(Context context, List<ItemModel> items) {
        mContext = context;
        mItems = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; the parent is
        // passed so the layout's size params apply.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_trade_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured final so the click handler reports the item bound here; a recycled holder gets
        // a new handler at its next bind.
        final ItemModel item = mItems.get(position);
        holder.name.setText(item.getName());
        // No trade id is passed; an item without an image yields a null URL, so Picasso shows the
        // placeholder.
        Picasso.with(mContext).load(Helper.itemImageUrl(item, null))
                .placeholder(R.drawable.item_photo_bg_320).into(holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at tap time, so a listener set after binding still gets taps.
                if (mListener != null) {
                    mListener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.item_image);
            name = (TextView) view.findViewById(R.id.item_info);
            // The name view is forced visible on every holder, whatever the layout declares.
            name.setVisibility(View.VISIBLE);
        }
    }
}
