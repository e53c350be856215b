/*
 * Builds a fixed 30-key on-screen keyboard for a RecyclerView: positions 2 to 27 show the letters
 * A to Z, positions 0 and 28 a backspace icon, and positions 1 and 29 a return icon. Clicks and
 * focus changes on each key's root view are passed, with the key's layout position, to listeners
 * the caller sets. Selection highlighting and focus moves come through partial rebinds carrying
 * the PAYLOAD_ constants, so a key can change state without its content being rebound. The
 * selected and focused positions are only stored here, and callers keep them up to date through
 * the accessors.
 */
package com.prinolix.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.jphd.R;

import java.util.List;

public class KeyboardAdapter extends RecyclerView.Adapter<KeyboardAdapter.ViewHolder> {
    /**
     * Payload values passed to notifyItemChanged; the payload bind below applies them in order and
     * ignores any other integer.
     */
    public static final int PAYLOAD_UPDATE_GET_SELECT = 1;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT = 2;
    public static final int PAYLOAD_UPDATE_GET_FOCUS = 3;
    
    private OnItemFocusChangedListener itemFocusChangedListener;
    private OnItemClickListener itemClickListener;
    private int currentPosition = RecyclerView.NO_POSITION; // 当前选中的Item位置
    private int focusPosition = RecyclerView.NO_POSITION; // 当前获取焦点的Item位置

    /**
     * Holds one key's views and listens only on its root view, so the text or icon inside the root
     * does not fire the listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {
        ViewGroup root;
        TextView m_tvContent;
        ImageView m_ivIcon;

        public ViewHolder(final View view) {
            super(view);
            root = view.findViewById(R.id.root);
            root.setOnClickListener(this);
            root.setOnFocusChangeListener(this);
            m_tvContent = view.findViewById(R.id.tv_content);
            m_ivIcon = view.findViewById(R.id.iv_icon);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getLayoutPosition gives the position as it is currently laid out, which is the
                // same key index that onBindViewHolder uses.
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (itemFocusChangedListener != null) {
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(), hasFocus);
            }
        }

        /**
         * Sets the root's selected drawable state and turns the letter yellow when selected and
         * white otherwise; on icon keys the text is hidden, so only the root state change is
         * visible.
         */
        public void select(boolean isSelect) {
            root.setSelected(isSelect);
            if (isSelect) {
                m_tvContent.setTextColor(Color.YELLOW);
            } else {
                m_tvContent.setTextColor(Color.WHITE);
            }
        }
    }

    @NonNull
    @Override
    public KeyboardAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_item_vod_keyboard, parent, false);
        ViewHolder holder = new ViewHolder(view);

        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // Makes every key a square one fifth of the parent's width, e.g. a 500 px parent gives 100
        // x 100 px keys.
        lp.height = lp.width = parent.getWidth() / 5; // Height = Width
        holder.itemView.setLayoutParams(lp);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull KeyboardAdapter.ViewHolder holder, int position) {
        // Letter keys: position minus 2 is the offset from 'A', so position 2 gives 'A' and
        // position 27 gives 'Z'.
        if (position > 1 && position < 28) {
            holder.m_tvContent.setVisibility(View.VISIBLE);
            holder.m_ivIcon.setVisibility(View.GONE);
            char c = (char)('A' + position - 2);
            holder.m_tvContent.setText(String.valueOf(c));
        } else {
            holder.m_ivIcon.setVisibility(View.VISIBLE);
            holder.m_tvContent.setVisibility(View.GONE);
            // Every other position is an icon key: 0 and 28 get backspace, and 1 and 29 get
            // return.
            int img = (position == 0 || position == 28) ? R.drawable.ic_backspace_24 : R.drawable.ic_return_24;
            Glide.with(holder.m_ivIcon.getContext()).load(img).into(holder.m_ivIcon);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull KeyboardAdapter.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind; otherwise only integer payloads are applied,
        // and a list whose first entry is not an Integer changes nothing.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else if (payloads.get(0) instanceof Integer) {
            for (Integer payload : (List<Integer>) (List<?>)payloads) {
                switch (payload) {
                    case PAYLOAD_UPDATE_GET_SELECT:
                        holder.select(true);
                        break;
                    case PAYLOAD_UPDATE_LOSE_SELECT:
                        holder.select(false);
                        break;
                    case PAYLOAD_UPDATE_GET_FOCUS:
                        // Moving focus to the root also fires onFocusChange, so the focus listener
                        // hears about the move.
                        holder.root.requestFocus();
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The key set is fixed, so the count does not depend on any data.
        return 30;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemFocusChangedListener(OnItemFocusChangedListener listener) {
        this.itemFocusChangedListener = listener;
    }

    public int getCurrentPosition() {
        return this.currentPosition;
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    public int getFocusPosition() {
        return this.focusPosition;
    }

    public void setFocusPosition(int position) {
        this.focusPosition = position;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemFocusChangedListener {
        void onItemFocusChanged(int position, boolean hasFocus);
    }
}
