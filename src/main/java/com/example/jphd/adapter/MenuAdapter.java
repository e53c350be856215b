/*
 * Binds a list of Channel entries to menu rows, each sized to a twelfth of the list height.
 * Entries without a videoId become blank rows that cannot take focus or clicks. Other rows show
 * the channel id and name, plus a start time and title when ChannelData.mapEpg has an entry for
 * the playback URL. The row at currentPosition is drawn selected with yellow text. Full or
 * payload-based rebinds move selection and focus, and clicks and focus changes are passed by row
 * position to optional listeners. The first row created measures itself once to supply
 * getVisibleRowCount and getFocusRowIndex.
 */
package com.example.jphd.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.example.jphd.R;
import com.example.jphd.coredata.Channel;
import com.example.jphd.coredata.ChannelData;

import java.util.List;
import java.util.Objects;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    private final List<Channel> channels;
    private OnItemClickListener itemClickListener;
    private OnItemFocusChangedListener itemFocusChangedListener;
    /**
     * Row drawn as selected on a full bind; -1 leaves every row unselected.
     */
    private int currentPosition = -1;
    /**
     * Starts at row 0 and is never cleared after binding, so every full bind of that row asks for
     * focus again until setFocusPosition changes it.
     */
    private int focusPosition = 0;
    private ViewTreeObserver viewTreeObserver;
    private float visibleRowCount;
    private View focusItemView;
    private int itemHeight;

    public static final int PAYLOAD_UPDATE_GET_SELECT = 1;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT = 2;
    public static final int PAYLOAD_UPDATE_GET_FOCUS = 3;

    public MenuAdapter(List<Channel> channels) {
        this.channels = channels;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_menu, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Only the first row created registers the one-shot measuring listener.
        if (viewTreeObserver == null) {
            viewTreeObserver = viewHolder.itemView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    viewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    float parentHeight = parent.getHeight();
                    itemHeight = viewHolder.itemView.getHeight();
                    visibleRowCount = parentHeight / viewHolder.itemView.getHeight();
                }
            });
        }
        int parentHeight = parent.getHeight();
        // The height is set on the inflated layout params directly; for example, a 720 px list
        // gives 60 px rows.
        viewHolder.itemView.getLayoutParams().height = parentHeight / 12;
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = channels.get(position);
        // An entry without a videoId becomes a blank placeholder that cannot take focus or clicks,
        // so key navigation passes over it.
        if (channel.videoId != null) {
            String name = String.format(" %s %s", channel.videoId, channel.videoName);
            holder.m_tvName.setText(name);
            holder.root.setFocusable(true);
            holder.root.setClickable(true);
        } else {
            holder.m_tvName.setText("");
            holder.root.setFocusable(false);
            holder.root.setClickable(false);
        }
        if (ChannelData.mapEpg.containsKey(channel.playbackUrl)) {
            // Uses the first five characters of the start text; a shorter start throws
            // StringIndexOutOfBoundsException.
            String epg = String.format(" %s  %s", Objects.requireNonNull(ChannelData.mapEpg.get(channel.playbackUrl)).start.substring(0, 5), Objects.requireNonNull(ChannelData.mapEpg.get(channel.playbackUrl)).title);
            holder.m_tvProgram.setText(epg);
        } else {
            holder.m_tvProgram.setText("");
        }
        // Selection is reapplied on every full bind, because a recycled holder may still carry the
        // colours of a row that was selected before.
        holder.select((currentPosition == position));
        Log.i("menu bind " + position + " currentPosition " + currentPosition + " focusPosition " + focusPosition);
        if (focusPosition == position) {
            holder.root.requestFocus();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        Log.i("Menu onBind " + position + " payloads " + payloads.toString());
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Events combine. For example, sending LOSE_SELECT to the old row and GET_SELECT to
            // the new row moves the highlight without rebinding any text.
            if (payloads.get(0) instanceof Integer) {
                List<Integer> updateEvents = (List<Integer>) (List<?>) payloads;
                for (int updateEvent : updateEvents) {
                    switch (updateEvent) {
                        case PAYLOAD_UPDATE_GET_SELECT:
                            holder.select(true);
                            break;
                        case PAYLOAD_UPDATE_LOSE_SELECT:
                            holder.select(false);
                            break;
                        case PAYLOAD_UPDATE_GET_FOCUS:
                            holder.root.requestFocus();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {
        ViewGroup root;
        TextView m_tvName;
        TextView m_tvProgram;

        public ViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            root.setOnClickListener(this);
            root.setOnFocusChangeListener(this);
            m_tvName = view.findViewById(R.id.tv_name);
            m_tvProgram = view.findViewById(R.id.tv_program);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && itemHeight != 0) {
                focusItemView = itemView;
            }
            // Focus and selection share root's selected state. Gaining focus selects the row;
            // losing focus deselects it, except for the current row, which keeps its selected
            // look.
            if (hasFocus || (currentPosition != getLayoutPosition())) {
                marquee(hasFocus);
            }

            if (itemFocusChangedListener != null) {
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(), hasFocus);
            }
        }

        /**
         * 设置控件选中
         */
        public void select(boolean aSelect) {
            // A selected row gets opaque yellow name and program text; an unselected row gets a
            // white name and a light grey program.
            root.setSelected(aSelect);
            if (aSelect) {
                m_tvName.setTextColor(0xffffff00);
                m_tvProgram.setTextColor(0xffffff00);
            } else {
                m_tvName.setTextColor(0xffffffff);
                m_tvProgram.setTextColor(0xffc0c0c0);
            }
        }

        //文字跑马灯
        private void marquee(boolean aFlag) {
            // Only toggles root's selected state; the text colours set by select stay unchanged.
            root.setSelected(aFlag);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void setOnItemFocusChangedListener(OnItemFocusChangedListener onItemFocusChangedListener) {
        this.itemFocusChangedListener = onItemFocusChangedListener;
    }


    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getFocusPosition() {
        return focusPosition;
    }

    public void setFocusPosition(int focusPosition) {
        this.focusPosition = focusPosition;
    }

    public float getVisibleRowCount() {
        return visibleRowCount;
    }

    /**
     * Gives the focused row's top offset divided by the row height; for example, y = 120 px with
     * 60 px rows returns 2.0. It returns 0 before any focus is recorded.
     */
    public float getFocusRowIndex() {
        if (focusItemView != null) {
            float focusRowIndex = focusItemView.getY() / itemHeight;
            Log.i("focusRowIndex: " + focusRowIndex);
            return focusRowIndex;
        } else {
            return 0;
        }

    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemFocusChangedListener {
        void onItemFocusChanged(int position, boolean hasFocus);
    }
}
