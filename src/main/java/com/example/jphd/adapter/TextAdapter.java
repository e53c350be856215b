/*
 * Shows one string per row in a RecyclerView, each row a tenth of the parent's height. A full bind
 * highlights only the row matching currentPosition, while partial binds with integer payload codes
 * select, deselect or focus a row. When a row's text view gains focus, it becomes selected and the
 * one focused before it is deselected, via a view reference shared by all holders. Clicks and
 * focus changes are forwarded to optional listeners with the row's layout position.
 */
package com.example.jphd.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.example.jphd.R;

import java.util.List;

public class TextAdapter extends RecyclerView.Adapter<TextAdapter.ViewHolder> {
    private int currentPosition = -1;
    private int focusPosition = -1;
    private OnItemClickListener itemClickListener;
    private OnItemFocusChangedListener itemFocusChangedListener;
    protected final List<String> contents;

    /**
     * Shared across all holders so one row's focus can clear another's highlight; with recycling
     * it may point at a view now showing different text.
     */
    private View lastFocusView;

    public static final int PAYLOAD_UPDATE_GET_SELECT = 1;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT = 2;
    public static final int PAYLOAD_UPDATE_GET_FOCUS = 3;

    public TextAdapter(List<String> contents) {
        this.contents = contents;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_text, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        ViewGroup.LayoutParams lp = viewHolder.itemView.getLayoutParams();
        // Same sizing as the program list: parent height 1080 px gives 108 px rows.
        lp.height = (parent.getHeight() / 10);
        viewHolder.itemView.setLayoutParams(lp);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String content = contents.get(position);
        holder.m_tvContent.setText(content);
        // A full bind resets the highlight from currentPosition, overriding any focus-driven
        // selection.
        holder.select(currentPosition == position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position, List<Object> payloads) {
        Log.i("Text onBind " + position + " payloads " + payloads.toString());

        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        }
        else
        {
            // Only the first payload's type is checked before all payloads are cast to Integer.
            if (payloads.get(0) instanceof Integer)
            {
                // Codes apply in order; later codes override earlier ones.
                for (int payload : (List<Integer>)(List)payloads)
                {
                    switch (payload)
                    {
                        case PAYLOAD_UPDATE_GET_SELECT:
                            holder.select(true);
                            break;
                        case PAYLOAD_UPDATE_LOSE_SELECT:
                            holder.select(false);
                            break;
                        case PAYLOAD_UPDATE_GET_FOCUS:
                            holder.m_tvContent.requestFocus();
                            break;
                        default:
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per entry.
        return contents.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemFocusChangedListener(OnItemFocusChangedListener itemFocusChangedListener) {
        this.itemFocusChangedListener = itemFocusChangedListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemFocusChangedListener {
        void onItemFocusChanged(int position, boolean hasFocus);
    }

    /*点击状态*/
    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /*获得焦点状态*/
    public int getFocusPosition() {
        return focusPosition;
    }

    public void setFocusPosition(int focusPosition) {
        this.focusPosition = focusPosition;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {
        TextView m_tvContent;

        public ViewHolder(View view) {
            super(view);
            m_tvContent = view.findViewById(R.id.tv_content);
            // Listeners sit on the text view rather than the item root, so it is that view which
            // must be focusable.
            m_tvContent.setOnClickListener(this);
            m_tvContent.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Losing focus does not clear selection, so the highlight stays on the last
                // focused row until another row gains focus.
                if(lastFocusView != null && lastFocusView != v)
                    lastFocusView.setSelected(false);
                v.setSelected(true);
                lastFocusView = v;
            }
            if (itemFocusChangedListener != null) {
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(), hasFocus);
            }
        }

        /**
         * Lets payload updates set or clear the highlight without moving focus.
         */
        public void select(boolean isFocus){
            m_tvContent.setSelected(isFocus);
        }
    }
}
