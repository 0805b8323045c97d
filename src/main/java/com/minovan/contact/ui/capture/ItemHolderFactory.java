package com.minovan.contact.ui.capture;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.IntDef;

import com.minovan.contact.R;

public class ItemHolderFactory {

    // 创建item时需要知道是哪一种
    public static final int ITEM_LARGE = 0;
    public static final int ITEM_SMALL = 1;
    public static final int ITEM_TITLE_BAR = 2;


    @IntDef({ITEM_LARGE, ITEM_SMALL, ITEM_TITLE_BAR})
    @interface ItemType {
    }

    public static ItemHolder getItemHolder(ViewGroup parent, int viewType, float itemWidth) {
        View itemView;
        if (ITEM_TITLE_BAR == viewType)
            return new TitleBarItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_title_bar, parent, false));
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_small, parent, false);
        ImageView imgView = (ImageView) itemView.findViewById(R.id.local_image_item_image);
        ViewGroup.LayoutParams layoutParams = imgView.getLayoutParams();
        layoutParams.width = (int) itemWidth;
        layoutParams.height = layoutParams.width;
        imgView.setLayoutParams(layoutParams);
        return new SmallItemHolder(itemView);

    }

}
