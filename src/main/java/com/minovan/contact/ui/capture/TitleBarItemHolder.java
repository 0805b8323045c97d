package com.minovan.contact.ui.capture;

import android.view.View;
import android.widget.TextView;

import com.minovan.contact.R;

public class TitleBarItemHolder extends ItemHolder {
    View mItem;
    public TitleBarItemHolder(View itemView) {
        super(itemView);
        mItem = itemView;
    }

    @Override
    public void setBinding(Item item) {
        ItemTitleBar itemTitleBar = (ItemTitleBar) item;
        // 标题栏中显示图片的时间
        TextView title = (TextView) mItem.findViewById(R.id.local_image_title_tv);
        // 标题栏中显示图片的数量
        TextView count = (TextView) mItem.findViewById(R.id.local_image_count_tv);
        title.setText(itemTitleBar.getTitle());

        String countString = "共" + itemTitleBar.getCount() + "张图片";
        count.setText(itemTitleBar.getCount().isEmpty() ? "共0张图片" : countString);
    }
}
