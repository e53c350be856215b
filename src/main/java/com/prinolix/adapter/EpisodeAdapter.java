/*
 * Shows one tile per link, or a single tile labelled with the play string when there is at most
 * one link. Each tile's width is a fixed share of the parent width. The highlight follows both
 * focus and currentPosition. Clicks and focus changes go to the caller's listeners by layout
 * position. The caller drives selection and focus through setCurrentPosition and the payload codes
 * sent with notifyItemChanged.
 */
package com.prinolix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.jphd.R;
import com.prinolix.model.Link;

import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {
    /**
     * Payload codes for notifyItemChanged partial binds. They toggle the highlight or request
     * focus without resetting the label.
     */
    public static final int PAYLOAD_UPDATE_GET_SELECT = 1;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT = 2;
    public static final int PAYLOAD_UPDATE_GET_FOCUS = 3;

    private final List<Link> links;

    /**
     * Highlighted on a full bind. NO_POSITION (-1) matches no row, so nothing is highlighted until
     * the caller sets it.
     */
    private int currentPosition = RecyclerView.NO_POSITION;
    private int focusPosition = RecyclerView.NO_POSITION;

    private OnItemClickListener itemClickListener;
    private OnItemFocusChangedListener itemFocusChangedListener;

    public EpisodeAdapter(List<Link> links) {
        this.links = links;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_item_vod_episode, parent, false)
        );
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // With at most one link the tile is wider; for example, a 1600-pixel parent gives 320
        // pixels for a lone tile and 200 each for several.
        if (links.size() <= 1) {
            layoutParams.width = parent.getWidth() / 5;
        } else {
            layoutParams.width = parent.getWidth() / 8;
        }
        holder.itemView.setLayoutParams(layoutParams);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A single link is labelled with the generic play string instead of its film name.
        if (links.size() <= 1) {
            holder.m_tvContent.setText(holder.m_tvContent.getContext().getString(R.string.txt_play));
        } else {
            holder.m_tvContent.setText(links.get(position).getFilmname());
        }
        // Recomputed on every full bind, so a recycled holder loses an earlier row's highlight.
        holder.select(currentPosition == position);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Empty payloads mean a full rebind. Integer payloads are applied in order, and any other
        // first payload is ignored.
        if (payloads.isEmpty()) {
            this.onBindViewHolder(holder, position);
        } else if (payloads.get(0) instanceof Integer) {
            for (Object payload : payloads) {
                switch ((int) payload) {
                    case PAYLOAD_UPDATE_GET_SELECT:
                        holder.select(true);
                        break;
                    case PAYLOAD_UPDATE_LOSE_SELECT:
                        holder.select(false);
                        break;
                    case PAYLOAD_UPDATE_GET_FOCUS:
                        holder.m_tvContent.requestFocus();
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {
        TextView m_tvContent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            m_tvContent = itemView.findViewById(R.id.tv_content);
            m_tvContent.setOnClickListener(this);
            m_tvContent.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the position as currently laid out, which can differ from the adapter
            // position while updates are pending.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The highlight follows focus, so moving focus off the currentPosition tile clears its
            // highlight until the next full bind or GET_SELECT payload.
            select(hasFocus);
            if (itemFocusChangedListener != null) {
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(), hasFocus);
            }
        }

        public void select(boolean isSelected) {
            m_tvContent.setSelected(isSelected);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemFocusChangedListener {
        void onItemFocusChanged(int position, boolean hasFocus);
    }

    public void setOnItemFocusChangedListener(OnItemFocusChangedListener itemFocusChangedListener) {
        this.itemFocusChangedListener = itemFocusChangedListener;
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
}
