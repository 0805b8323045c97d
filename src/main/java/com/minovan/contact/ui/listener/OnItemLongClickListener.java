package com.minovan.contact.ui.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// 自定义孩子的点击长按监听器的接口
public interface OnItemLongClickListener {
    // 长按的孩子条目回调的方法
    void onItemLongClick(RecyclerView.ViewHolder viewHolder, int childPos, View view);
}
