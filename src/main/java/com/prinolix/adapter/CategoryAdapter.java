/*
 * Shows category names as a focusable text list and passes clicks and focus changes on by layout
 * position. The highlight follows currentPosition, which the caller sets. Unlike the poster and
 * episode lists, a focus change does not touch the highlight here. The caller moves it with the
 * GET_SELECT and LOSE_SELECT payloads, or with a full rebind after setCurrentPosition.
 */
package com.prinolix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.example.jphd.R;
import com.prinolix.model.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    /**
     * Payload codes for notifyItemChanged partial binds. They toggle the highlight or request
     * focus without resetting the text.
     */
    public static final int PAYLOAD_UPDATE_GET_SELECT = 1;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT = 2;
    public static final int PAYLOAD_UPDATE_GET_FOCUS = 3;

    private final List<Category> categories;

    /**
     * Marks the highlighted category. NO_POSITION (-1) matches no row, so nothing is highlighted
     * until the caller sets it.
     */
    private int currentPosition = RecyclerView.NO_POSITION;
    private int focusPosition = RecyclerView.NO_POSITION;

    private OnItemClickListener itemClickListener;
    private OnItemFocusChangedListener itemFocusChangedListener;

    public CategoryAdapter(List<Category> categories) {
        this.categories = categories;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_vod_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.m_tvContent.setText(categories.get(position).getName());
        // A full bind recomputes the highlight from currentPosition, so a recycled holder drops an
        // earlier row's state.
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
                        Log.i("get select");
                        holder.select(true);
                        break;
                    case PAYLOAD_UPDATE_LOSE_SELECT:
                        Log.i("lose select");
                        holder.select(false);
                        break;
                    case PAYLOAD_UPDATE_GET_FOCUS:
                        Log.i("get focus");
                        holder.m_tvContent.requestFocus();
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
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
            if (itemClickListener != null) {
                // Reports the position as currently laid out, which can differ from the adapter
                // position while updates are pending.
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only reports the change; the highlight stays as last set by select.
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
