/*
 * Shows a list of AllAppActivity.AppInfo entries as square grid cells, each with the app's name
 * and icon. A cell's side is the list width divided by column, read when the cell is created.
 * Focus selects a cell and scales it up with an overshoot animation. Clicks and focus changes are
 * reported by position to optional listeners. currentPosition marks the cell drawn selected on a
 * full bind, and payload rebinds can select or deselect a cell without rebinding its content.
 */
package com.example.jphd.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.example.jphd.R;
import com.example.jphd.activity.AllAppActivity;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.ViewHolder> {

    private final List<AllAppActivity.AppInfo> appInfoList;
    private OnItemClickListener itemClickListener;
    private OnItemFocusChangedListener itemFocusChangedListener;
    /**
     * Cell drawn selected on a full bind; -1 means none.
     */
    private int currentPosition = -1;
    private ViewTreeObserver viewTreeObserver;
    /**
     * Number of cells per row, used only for sizing; it starts at 8. A value of 0 would make the
     * integer division in onCreateViewHolder throw ArithmeticException.
     */
    private int column = 8;

    /**
     * Payload codes for notifyItemChanged; note that selecting is code 0, not 1.
     */
    public static final int PAYLOAD_GET_SELECT = 0;
    public static final int PAYLOAD_LOSE_SELECT = 1;

    public PackageAdapter(List<AllAppActivity.AppInfo> appInfoList) {
        this.appInfoList = appInfoList;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_package, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The one-shot listener only logs the measured widths; it updates no field.
        if (viewTreeObserver == null) {
            viewTreeObserver = viewHolder.itemView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    viewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int parentWidth = parent.getWidth();
                    int itemWidth = viewHolder.itemView.getWidth();
                    Log.i("parent width:" + parentWidth + " item width:" + itemWidth);
                }
            });
        }
        int parentWidth = parent.getWidth();
        ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
        // Makes a square cell; for example, a 1920 px wide list with 8 columns gives 240 × 240 px
        // cells. Integer division drops any remainder, so a few pixels can be left at the end of a
        // row.
        layoutParams.width = layoutParams.height = parentWidth / column;
        viewHolder.itemView.setLayoutParams(layoutParams);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AllAppActivity.AppInfo appInfo = appInfoList.get(position);
        holder.m_tvName.setText(appInfo.appName);
        holder.m_ivIcon.setImageDrawable(appInfo.appIcon);
        // Selection is reapplied on every full bind, so a recycled holder does not keep an earlier
        // cell's selected state.
        holder.select(currentPosition == position);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // The payloads are treated as integer event codes only when the first one is an
            // Integer; other payload types are ignored.
            if (payloads.get(0) instanceof Integer) {
                List<Integer> updateEvents = (List<Integer>) (List<?>) payloads;
                for (int updateEvent : updateEvents) {
                    switch (updateEvent) {
                        case PAYLOAD_GET_SELECT:
                            Log.i("payload get select:" + position);
                            holder.select(true);
                            break;
                        case PAYLOAD_LOSE_SELECT:
                            Log.i("payload lose select:" + position);
                            holder.select(false);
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
        return appInfoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the default view type, so every cell shares one layout and one recycling pool.
        return super.getItemViewType(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {
        ViewGroup root;
        TextView m_tvName;
        ImageView m_ivIcon;

        public ViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            m_ivIcon = view.findViewById(R.id.iv_icon);
            m_tvName = view.findViewById(R.id.tv_name);
            root.setOnClickListener(this);
            // Marks the cell root as focusable so D-pad focus can reach it and trigger
            // onFocusChange.
            root.setFocusable(true);
            root.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus and selection are the same here: gaining focus selects the cell and losing it
            // deselects it, even for the currentPosition cell.
            select(hasFocus);
            if (hasFocus) {
                // Grows the cell by 10% with an overshoot over 200 ms; the shrink back to full
                // size sets no duration or interpolator of its own.
                root.animate().scaleX(1.1f).scaleY(1.1f).setInterpolator(new OvershootInterpolator()).setDuration(200L).start();
            } else {
                root.animate().scaleX(1f).scaleY(1f).start();
            }
            if (itemFocusChangedListener != null) {
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(), hasFocus);
            }
        }

        public void select(boolean aSelect) {
            root.setSelected(aSelect);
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

    public int getColumn() {
        return column;
    }

    /**
     * Takes effect only for cells created afterwards; cells that already exist keep their size.
     */
    public void setColumn(int column) {
        this.column = column;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemFocusChangedListener {
        void onItemFocusChanged(int position, boolean hasFocus);
    }
}
