/*
 * Shows a day's program schedule in a RecyclerView, taking the flat contents list as pairs, with
 * the time string at the even index and the program name at the odd index, one pair per row. Each
 * full bind colours a row white or grey by comparing its start time, built from the date given to
 * setDate plus the row's time text, with device time shifted by CoreData.timeDiff. Row highlight
 * comes from currentPosition on a full bind, or from integer payload codes on a partial bind. The
 * first row created measures itself once laid out, recording row height and rows per page, and
 * getFocusRowIndex reuses that height. setDate must be called before binding; otherwise parsing
 * fails and colours are left untouched.
 */
package com.example.jphd.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.example.jphd.R;
import com.example.jphd.coredata.CoreData;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ViewHolder> {
    /**
     * -1 means no row selected; a full bind highlights only the row equal to this value.
     */
    private int currentPosition = -1;
    /**
     * Only stored for callers; nothing inside the adapter reads it.
     */
    private int focusPosition = -1;
    private OnItemClickListener itemClickListener;
    private OnItemFocusChangedListener itemFocusChangedListener;
    /**
     * Flat list of time/name pairs; row n uses indexes 2n and 2n+1.
     */
    protected final List<String> contents;
    private String date;

    /**
     * Codes passed as notifyItemChanged payloads and handled by the three-argument
     * onBindViewHolder.
     */
    public static final int PAYLOAD_UPDATE_GET_SELECT = 1;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT = 2;
    public static final int PAYLOAD_UPDATE_GET_FOCUS = 3;

    public ProgramAdapter(List<String> contents) {
        this.contents = contents;
    }

    public void setDate(String date){
        this.date = date;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_program, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);

        // The field is set on the first call, so only the first holder ever created registers the
        // measuring listener.
        if(viewTreeObserver==null) {
            viewTreeObserver = viewHolder.itemView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing itself first makes the measurement run once.
                    viewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    float parentHeight = parent.getHeight();
                    itemHeight = viewHolder.itemView.getHeight();
                    // Float division, e.g. parent 1080 px and row 108 px gives 10.0 rows per page.
                    visibleRowCount = parentHeight / viewHolder.itemView.getHeight();
                }
            });
        }

        ViewGroup.LayoutParams lp = viewHolder.itemView.getLayoutParams();
        // Each row takes a tenth of the parent's current height, e.g. 1080 px gives 108 px.
        lp.height = (parent.getHeight() / 10);
        viewHolder.itemView.setLayoutParams(lp);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // Takes the first five characters of the time text, e.g. "20:30", and appends them
            // straight after the date, matching sdfZero's pattern with no separator; time entries
            // must be at least five characters long.
            Date date = CoreData.sdfZero.parse(this.date + contents.get(position * 2).substring(0, 5));
            // Shifting device time by timeDiff compares against the corrected clock; a start
            // exactly equal to it still counts as started.
            if(Objects.requireNonNull(date).getTime() <= System.currentTimeMillis() + CoreData.timeDiff)//过期显示白色
            {
                holder.m_tvTime.setTextColor(0xFFFFFFFF);
                holder.m_tvProgram.setTextColor(0xFFFFFFFF);
            }
            else
            {
                holder.m_tvTime.setTextColor(0xFFC0C0C0);
                holder.m_tvProgram.setTextColor(0xFFC0C0C0);
            }
        }
        catch(ParseException e){
            // On a parse failure the colours stay whatever the recycled view last had.
            e.printStackTrace();
        }

        holder.m_tvTime.setText(contents.get(position*2));
        holder.m_tvProgram.setText(contents.get(position*2 + 1));
        holder.select(currentPosition == position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position, List<Object> payloads) {
        Log.i(position + " payloads " + payloads.toString());

        // No payload means a full rebind of text, colour and highlight.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        }
        else
        {
            // Only the first element's type is checked before every element is treated as an
            // Integer.
            if (payloads.get(0) instanceof Integer)
            {
                // Payloads are applied in order, so GET_SELECT followed by LOSE_SELECT leaves the
                // row unselected.
                for (int payload : (List<Integer>)(List)payloads)
                {
                    switch (payload)
                    {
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
                            holder.m_tvTime.requestFocus();
                            break;
                        default:
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Two entries per row; integer division drops a trailing unpaired entry, e.g. 7 entries
        // give 3 rows.
        return contents.size()/2;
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

    /**
     * Observer taken from the first created holder; once non-null, later holders skip
     * registration.
     */
    private ViewTreeObserver viewTreeObserver;
    private float visibleRowCount;    //recycler view 一页的实际行数
    private int itemHeight;
    private View focusItemView;//每次获取刚刚获得焦点的itemView

    public float getVisibleRowCount() {
        return visibleRowCount;
    }

    /**
     * Divides the last focused row's Y by the row height, e.g. Y 324 with height 108 gives 3.0;
     * returns 0 while no row has been recorded.
     */
    public float getFocusRowIndex()
    {
        if (focusItemView != null) {
            float focusRowIndex = focusItemView.getY() / itemHeight;
            Log.i("focusRowIndex: " + focusRowIndex);
            return focusRowIndex;
        }
        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {
        ViewGroup root;
        TextView m_tvTime;
        TextView m_tvProgram;

        public ViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            root.setOnClickListener(this);
            root.setOnFocusChangeListener(this);
            m_tvTime = view.findViewById(R.id.tv_time);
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
            select(hasFocus);
            // A row is recorded only after itemHeight is measured, so getFocusRowIndex never
            // divides by zero.
            if((hasFocus) && itemHeight!=0)
            {
                focusItemView = itemView;
            }
            if (itemFocusChangedListener != null) {
                // Reports the layout position, which can differ from the adapter position while
                // layout changes are pending.
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(), hasFocus);
            }
        }

        /**
         * Toggles the root's selected state, which drives the row highlight.
         */
        public void select(boolean isFocus){
            root.setSelected(isFocus);
        }
    }
}
