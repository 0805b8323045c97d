package com.minovan.contact.ui.capture;

/**
 * 标题栏，显示该日期图片的数量
 */
public class ItemTitleBar implements Item {
    private final String mTitle;
    private final String mCount;
    public ItemTitleBar(String title,String count){
        if (title.length() >= 8) {
            this.mTitle = title.substring(0, 4) + "/" + title.substring(4, 6) +
                    "/" + title.substring(6, 8);
        } else {
            this.mTitle = title;
        }

        this.mCount = count;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCount() {
        return mCount;
    }

    @Override
    public int getType() {
        return ItemHolderFactory.ITEM_TITLE_BAR;
    }
}
