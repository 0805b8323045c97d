/*
 * Adapts a list of LocalMedia to grid cells. getItemCount and getItemViewType together put one add
 * cell after the last picture, and onBindViewHolder draws either that cell or a picture loaded
 * with Glide. Taps on the add cell go to the listener given in the constructor, and taps on a
 * picture go to the optional item listener. The delete mark removes the picture from the list
 * directly and redraws the grid.
 */
package com.minovan.contact.ui.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.entity.LocalMedia;
import com.minovan.contact.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture grid of the order screens: the chosen pictures, each with a delete mark, then an add
 * cell while fewer than selectMax are chosen. The list handed in is kept (not copied), so deleting
 * here changes the screen's own list.
 */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {
    private static final int TYPE_ADD = 1;
    private static final int TYPE_PICTURE = 2;

    private final Context context;
    private final onAddPicClickListener addPicClickListener;
    private List<LocalMedia> list = new ArrayList<>();
    /**
     * The cap on chosen pictures; once the list reaches it, the add cell disappears.
     */
    private int selectMax = 9;
    private OnItemClickListener onItemClickListener;

    public interface onAddPicClickListener {
        void onAddPicClick();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    public GridImageAdapter(Context context, onAddPicClickListener addPicClickListener) {
        this.context = context;
        this.addPicClickListener = addPicClickListener;
    }

    public List<LocalMedia> getList() {
        return list;
    }

    public void setList(List<LocalMedia> list) {
        this.list = list;
    }

    public int getSelectMax() {
        return selectMax;
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // For example, 3 pictures with a max of 9 give 4 cells, the last being the add cell, while
        // 9 pictures give 9 cells and no add cell. A list longer than selectMax is still shown in
        // full.
        return list.size() < selectMax ? list.size() + 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // When the list is full, no position reaches list.size(), so every cell is a picture.
        return position == list.size() ? TYPE_ADD : TYPE_PICTURE;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_grid_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            holder.image.setImageResource(R.drawable.add_img);
            // Holders are recycled between both kinds, so the add cell hides a delete mark a
            // picture may have left visible, and the picture branch shows it again.
            holder.delete.setVisibility(View.GONE);
            holder.image.setOnClickListener(v -> addPicClickListener.onAddPicClick());
            return;
        }
        holder.delete.setVisibility(View.VISIBLE);
        holder.delete.setOnClickListener(v -> {
            // Reads the position at tap time rather than the bound one, because earlier deletes
            // shift later pictures down; the check skips a holder that is no longer laid out.
            int index = holder.getAdapterPosition();
            if (index != RecyclerView.NO_POSITION && index < list.size()) {
                list.remove(index);
                // A full redraw, since removing one picture also shifts every later cell and can
                // bring the add cell back.
                notifyDataSetChanged();
            }
        });
        Glide.with(context).load(list.get(position).getPath()).centerCrop().into(holder.image);
        // Set on every bind to replace the add cell's listener on a recycled holder; with no item
        // listener set, a tap on a picture does nothing.
        holder.image.setOnClickListener(v -> {
            if (onItemClickListener != null) onItemClickListener.onItemClick(holder.getAdapterPosition(), v);
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView delete;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.grid_image);
            delete = view.findViewById(R.id.grid_image_del);
        }
    }
}
