package com.minovan.contact.ui.capture;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemHolder extends RecyclerView.ViewHolder{

    ItemHolder(View itemView) {
        super(itemView);
    }

    public abstract void setBinding(Item item);
}
