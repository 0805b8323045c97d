package com.minovan.contact.ui.capture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MultiListAdapter extends RecyclerView.Adapter<ItemHolder> {
    private final List<Item> mDataList;
    public OnItemDeleteListener mOnItemDeleteListener;
    private Context context;

    public Context getContext() {
        return  context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public MultiListAdapter(List<Item> mDataList) {
        this.mDataList = mDataList;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        float lpRes = 0;
        if (context != null) {
            float scale = getContext().getResources().getDisplayMetrics().density;
            int padding = (int) (15  * 2 * scale + 0.5f);
            int width = context.getResources().getDisplayMetrics().widthPixels;
            lpRes = (width-padding)/3;
        }
        ItemHolder itemHolder = ItemHolderFactory.getItemHolder(parent, viewType, lpRes);
        if (itemHolder.getClass() == SmallItemHolder.class) {
            ((SmallItemHolder)itemHolder).setMOnImageItemDeleteListener(view -> {
                if (mOnItemDeleteListener != null) {
                    mOnItemDeleteListener.onItemClick(view);
                }
            });
        }
        return itemHolder;
    }

    /**
     * Item点击监听
     *
     */
    interface OnItemDeleteListener {
        void onItemClick(View view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.setBinding(mDataList.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return mDataList.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     *
     * @param manager：GridLayoutManager
     */
    public void setSpanCount(GridLayoutManager manager) {
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                if (getItemViewType(position) == ItemHolderFactory.ITEM_TITLE_BAR) {
                    return 6;
                } else {
                    return 2;
                }
            }
        });
    }
}
