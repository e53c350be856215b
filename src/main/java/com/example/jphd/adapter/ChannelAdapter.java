/*
 * Binds a list of Channel entries to RecyclerView rows. Each row shows the channel id and name,
 * plus a start time and title when ChannelData.mapEpg has an entry for the channel's playback URL.
 * Each row has three clickable, focusable areas (channel, history and future), and each reports
 * the row position to its own optional listener; every focus change also goes to one shared focus
 * listener. The first row created measures itself after layout to record the row height and how
 * many rows fit, which getVisibleRowCount and getFocusRowIndex expose. Focus can be moved to a row
 * in two ways: by a pending focusPosition consumed on the next full bind, or by a
 * PAYLOAD_UPDATE_GET_FOCUS payload.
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

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    private final List<Channel> channels;
    private OnChannelItemClickListener channelItemClickListener;
    private OnHistoryItemClickListener historyItemClickListener;
    private OnFutureItemClickListener futureItemClickListener;
    private OnItemFocusChangedListener itemFocusChangedListener;
    /**
     * Only stored and returned here; binding never reads it. -1 means none.
     */
    private int currentPosition = -1;
    /**
     * Row that should take focus on its next full bind; -1 means none. It is reset to -1 once
     * used, so later rebinds do not pull focus back.
     */
    private int focusPosition = -1;
    /**
     * Set from the first row created, so the layout listener is registered only once per adapter.
     */
    private ViewTreeObserver viewTreeObserver;
    /**
     * Both visibleRowCount and itemHeight are filled by the one-shot layout listener and stay 0
     * until the first row has been laid out.
     */
    private float visibleRowCount;
    /**
     * Row view that most recently gained focus after itemHeight was known; getFocusRowIndex
     * measures from it.
     */
    private View focusItemView;
    private int itemHeight;

    /**
     * Payload code for notifyItemChanged that moves focus to a row without rebinding its text.
     */
    public static final int PAYLOAD_UPDATE_GET_FOCUS = 3;

    public ChannelAdapter(List<Channel> channels) {
        this.channels = channels;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_channel, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Only the first row created registers the measuring listener; rows created later skip it.
        if (viewTreeObserver == null) {
            viewTreeObserver = viewHolder.itemView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself, so the measurement runs once, on the first
                    // layout pass.
                    viewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    float parentHeight = parent.getHeight();
                    itemHeight = viewHolder.itemView.getHeight();
                    // For example, a 600 px list with 60 px rows gives 10.0 visible rows; the
                    // float division keeps any partial row.
                    visibleRowCount = parentHeight / viewHolder.itemView.getHeight();
                    Log.i("parent height:" + parentHeight + " height:" + viewHolder.itemView.getHeight() + " visible item:" + visibleRowCount);
                }
            });
        }
        ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
        // Each row is sized to a tenth of the list's current height, so a 600 px list gets 60 px
        // rows and ten rows fill it.
        layoutParams.height = parent.getHeight() / 10;
        viewHolder.itemView.setLayoutParams(layoutParams);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = channels.get(position);
        String name = String.format(" %s %s", channel.videoId, channel.videoName);
        holder.m_tvName.setText(name);

        if (ChannelData.mapEpg.containsKey(channel.playbackUrl)) {
            // Shows the first five characters of the entry's start text, then its title. A start
            // shorter than five characters throws StringIndexOutOfBoundsException, and a key
            // mapped to null fails requireNonNull.
            String epg = String.format(" %s  %s", Objects.requireNonNull(ChannelData.mapEpg.get(channel.playbackUrl)).start.substring(0, 5), Objects.requireNonNull(ChannelData.mapEpg.get(channel.playbackUrl)).title);
            holder.m_tvProgram.setText(epg);
        } else {
            holder.m_tvProgram.setText("");
        }
        Log.i("focusPosition " + focusPosition + " position " + position);
        // Consumes the pending focus request: the matching row asks for focus once and the request
        // is cleared.
        if (focusPosition == position) {
            holder.m_vgChannel.requestFocus();
            focusPosition = -1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        Log.i("Channel onBind " + position + " payloads " + payloads.toString());
        // An empty payload list means a full rebind; otherwise only the listed events are applied
        // and the row's text is left as it is.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // The payloads are treated as integer event codes only when the first one is an
            // Integer; other payload types are ignored.
            if (payloads.get(0) instanceof Integer) {
                List<Integer> updateEvents = (List<Integer>) (List<?>) payloads;
                for (int updateEvent : updateEvents) {
                    switch (updateEvent) {
                        case PAYLOAD_UPDATE_GET_FOCUS:
                            holder.m_vgChannel.requestFocus();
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

    /**
     * Holds one row's views and acts as the click and focus listener for all three areas, telling
     * them apart by view id.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {
        ViewGroup root;
        TextView m_tvName;
        TextView m_tvProgram;
        ViewGroup m_vgChannel;
        ViewGroup m_vgHistory;
        ViewGroup m_vgFuture;


        public ViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            m_tvName = view.findViewById(R.id.tv_name);
            m_tvProgram = view.findViewById(R.id.tv_program);
            m_vgChannel = view.findViewById(R.id.vg_channel);
            m_vgChannel.setOnClickListener(this);
            m_vgChannel.setOnFocusChangeListener(this);
            m_vgHistory = view.findViewById(R.id.vg_history);
            m_vgHistory.setOnClickListener(this);
            m_vgHistory.setOnFocusChangeListener(this);
            m_vgFuture = view.findViewById(R.id.vg_future);
            m_vgFuture.setOnClickListener(this);
            m_vgFuture.setOnFocusChangeListener(this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.vg_channel:
                    if (channelItemClickListener != null) {
                        // getLayoutPosition gives the position as currently laid out, which can
                        // lag behind adapter changes not yet applied.
                        channelItemClickListener.onItemClick(getLayoutPosition());
                    }
                    break;
                case R.id.vg_future:
                    if (futureItemClickListener != null) {
                        futureItemClickListener.onItemClick(getLayoutPosition());
                    }
                    break;
                case R.id.vg_history:
                    if (historyItemClickListener != null) {
                        historyItemClickListener.onItemClick(getLayoutPosition());
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v.getId() == R.id.vg_channel) {
                // Only the channel area mirrors its focus into its selected state; the history and
                // future areas do not.
                m_vgChannel.setSelected(hasFocus);
            }
            // Focus is recorded only once the row height is known, so getFocusRowIndex never
            // divides by a zero itemHeight.
            if (hasFocus && itemHeight != 0) {
                focusItemView = itemView;
            }
            if (itemFocusChangedListener != null) {
                // Fires on both gain and loss for any of the three areas, so moving focus between
                // areas of one row reports both a loss and a gain for the same position.
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(), hasFocus);
            }
        }
    }

    public void setOnChannelItemClickListener(OnChannelItemClickListener onItemClickListener) {
        this.channelItemClickListener = onItemClickListener;
    }

    public void setOnHistoryItemClickListener(OnHistoryItemClickListener onHistoryItemClickListener) {
        this.historyItemClickListener = onHistoryItemClickListener;
    }

    public void setOnFutureItemClickListener(OnFutureItemClickListener onFutureItemClickListener) {
        this.futureItemClickListener = onFutureItemClickListener;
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
     * Gives the focused row's top offset in row units; for example, y = 180 px with 60 px rows
     * returns 3.0. It returns 0 until a row has gained focus after measurement.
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

    public interface OnChannelItemClickListener {
        void onItemClick(int position);
    }

    public interface OnHistoryItemClickListener {
        void onItemClick(int position);
    }

    public interface OnFutureItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemFocusChangedListener {
        void onItemFocusChanged(int position, boolean hasFocus);
    }
}
