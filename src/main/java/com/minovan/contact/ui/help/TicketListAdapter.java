/*
 * Shows a list of TicketEntity items, one em_row_ticket row each, through an easyrecyclerview
 * RecyclerArrayAdapter. Each row holder fills three views: a localized prefix with the subject,
 * the update time, and the content. The update time is parsed with its own ISO8601DateFormat and
 * then turned into a display string by DateUtils.
 */
package com.minovan.contact.ui.help;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hyphenate.helpdesk.domain.TicketEntity;
import com.hyphenate.helpdesk.util.ISO8601DateFormat;
import com.hyphenate.util.DateUtils;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.minovan.contact.R;

import java.text.ParseException;
import java.util.TimeZone;

/**
 * 留言列表adapter
 */
public class TicketListAdapter extends RecyclerArrayAdapter<TicketEntity> {

    /**
     * Kept so the holders can read the prefix string resource while binding.
     */
    private Context mContext;

    public TicketListAdapter(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new TicketListHolder(parent);
    }

    class TicketListHolder extends BaseViewHolder<TicketEntity> {
        private TextView tvName;
        private TextView tvTime;
        private TextView tvContent;
        /**
         * One formatter per holder, set up in the constructor and reused on every bind.
         */
        private ISO8601DateFormat dateFormat = new ISO8601DateFormat();

        public TicketListHolder(ViewGroup itemView) {
            super(itemView, R.layout.em_row_ticket);
            tvName = $(R.id.tv_name);
            tvTime = $(R.id.tv_date);
            tvContent = $(R.id.tv_content);
            // The format's zone is set to the device default before any parse.
            dateFormat.setTimeZone(TimeZone.getDefault());
        }

        @Override
        public void setData(final TicketEntity item) {
            super.setData(item);
            // A null item leaves all three views showing whatever they held before.
            if (item != null) {
                tvName.setText(String.format("%s %s", mContext.getResources().getString(R.string.leave_theme)
                        , item.getSubject()));
                try {
                    // If the update time fails to parse, the stack trace is printed and tvTime
                    // keeps its previous text.
                    tvTime.setText(DateUtils.getTimestampString(dateFormat.parse(item.getUpdated_at())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String content = item.getContent();
                tvContent.setText(content);
            }
        }

    }

}
