/*
 * Binds poster tiles to a RecyclerView, sizing each tile to one column's width and half the
 * parent's height. Each bind shows a cached poster from the app files dir through Glide. If the
 * poster is missing, it starts a UDP download handed a MSG_IMAGE_DOWNLOADED message for the
 * caller's handler. When showInfo is set, it also adds watch progress read from
 * CoreData.sqliteUtil. Clicks, long clicks and focus changes on a tile's name area go to the
 * registered listeners with the layout position. currentPosition and focusPosition are set by the
 * caller and decide which tile asks for focus on bind. The first tile's measured height and the
 * last focused tile let getFocusRowIndex report which row holds focus.
 */
package com.prinolix.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.common.util.DownloadHelper;
import com.common.util.Log;
import com.example.jphd.R;
import com.prinolix.coredata.CoreData;
import com.prinolix.model.ItemBrief;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class BriefAdapter extends RecyclerView.Adapter<BriefAdapter.ViewHolder> {
    /**
     * "what" code of the message prepared for a missing poster; arg1 holds the position and obj
     * the poster's relative path.
     */
    public static final int MSG_IMAGE_DOWNLOADED = 1;
    /**
     * Payload codes for notifyItemChanged partial binds, handled by the three-argument
     * onBindViewHolder without reloading the poster.
     */
    public static final int PAYLOAD_UPDATE_GET_SELECT = 1;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT = 2;
    public static final int PAYLOAD_UPDATE_GET_FOCUS = 3;

    private final List<ItemBrief> briefs;
    private final int column;
    private final boolean showInfo;
    private final Handler handler;

    /**
     * Position the caller treats as selected. A full bind requests focus for it unless
     * focusPosition already equals it.
     */
    private int currentPosition = RecyclerView.NO_POSITION;
    private int focusPosition = RecyclerView.NO_POSITION;
    /**
     * Height in pixels of the first laid-out tile. It stays 0 until that layout pass, and
     * getFocusRowIndex divides by it.
     */
    private int itemHeight;
    // 焦点的view
    private View focusItemView;
    /**
     * Kept non-null after the first holder, so the height listener is registered only once.
     */
    private ViewTreeObserver viewTreeObserver;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnItemFocusChangedListener itemFocusChangedListener;

    public BriefAdapter(List<ItemBrief> briefs, int column, boolean showInfo, Handler handler) {
        this.briefs = briefs;
        this.column = column;
        this.showInfo = showInfo;
        this.handler = handler;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_item_vod_movie, parent, false)
        );
        // Only the first holder gets a one-shot listener, which removes itself on the first layout
        // pass after reading the height.
        if (viewTreeObserver == null) {
            viewTreeObserver = viewHolder.itemView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // 计算每一项的高度
                @Override
                public void onGlobalLayout() {
                    viewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    itemHeight = viewHolder.itemView.getHeight();
                }
            });
        }

        ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
        // Splits the parent evenly; for example, a 1920x1080 parent with 6 columns gives 320x540
        // tiles. The parent must already be laid out, or the size is 0.
        layoutParams.width = parent.getWidth() / column;
        layoutParams.height = parent.getHeight() / 2;
        viewHolder.itemView.setLayoutParams(layoutParams);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ItemBrief brief = briefs.get(position);
        File filesDir = holder.m_ivPoster.getContext().getFilesDir();
        File f = new File(filesDir, brief.getLocalImg());
        // A recycled holder shows no poster of an earlier item until this one's is loaded.
        Glide.with(holder.m_ivPoster.getContext()).clear(holder.m_ivPoster);
        // The relative path comes from item data, so a path that resolves outside the files dir is
        // only logged; nothing is loaded or downloaded.
        if (!isInsideDir(filesDir, f)) {
            Log.i("image path outside files dir: " + brief.getLocalImg());
        } else if (f.exists()) {
            Glide.with(holder.m_ivPoster.getContext())
                    .load(f)
                    .into(holder.m_ivPoster);
        } else {
            // The prepared message carries this bind's position as arg1 and the relative path as
            // obj for the handler's owner.
            Message msg = handler.obtainMessage(MSG_IMAGE_DOWNLOADED, position, 0, brief.getLocalImg());
            DownloadHelper.downloadFileByUdp(brief.getImg(), f, handler, msg);
        }
        holder.m_tvName.setText(brief.getName());
        if (showInfo) {
            // Movies show watched and remaining time; other types show watched and updated episode
            // counts. getType must not return null here.
            if (brief.getType().equals("movie")) {
                int[] durations = CoreData.sqliteUtil.getDurationByImg(brief.getKey());
                // Index 0 gates the display, and indexes 1 and 2 are divided by 1000 before
                // CoreData.formatTime.
                if (durations[0] > 0) {
                    holder.m_tvInfoOne.setText(
                            String.format("%s %s",
                                    holder.m_tvInfoOne.getContext().getString(R.string.txt_duration_watched),
                                    CoreData.formatTime(durations[1] / 1000)
                            )
                    );
                    holder.m_tvInfoTwo.setText(
                            String.format("%s %s",
                                    holder.m_tvInfoOne.getContext().getString(R.string.txt_duration_remain),
                                    CoreData.formatTime(durations[2] / 1000)
                            )
                    );
                    holder.m_vgInfo.setVisibility(View.VISIBLE);
                } else {
                    // Hidden, so a recycled holder keeps no info from an earlier item.
                    holder.m_vgInfo.setVisibility(View.GONE);
                }
            } else {
                // Episode counts are shown without a gate, taken from indexes 1 and 2 of the
                // returned array.
                int[] episodes = CoreData.sqliteUtil.getEpisodeByImg(brief.getKey());
                holder.m_tvInfoOne.setText(
                        String.format("%s %s",
                                holder.m_tvInfoOne.getContext().getString(R.string.txt_episode_watched),
                                episodes[1])
                );
                holder.m_tvInfoTwo.setText(
                        String.format("%s %s",
                                holder.m_tvInfoOne.getContext().getString(R.string.txt_episode_updated),
                                episodes[2])
                );
                holder.m_vgInfo.setVisibility(View.VISIBLE);
            }
        }

        // 当前选择项尚未获得焦点时请求焦点
        if (currentPosition == position && focusPosition != position) {
            holder.m_vgName.requestFocus();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Empty payloads mean a full rebind. Integer payloads are applied in order, and any other
        // first payload leaves the holder unchanged.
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
                        holder.m_vgName.requestFocus();
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return briefs.size();
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
     * separator stops a sibling such as "files2" from matching "files", and the dir itself does
     * not count as inside. An IOException also returns false.
     */
    private static boolean isInsideDir(File dir, File f) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clicks, long clicks and focus are all tracked on m_vgName rather than on the whole tile.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {
        ViewGroup root;
        ViewGroup m_vgInfo;
        TextView m_tvInfoOne;
        TextView m_tvInfoTwo;
        ImageView m_ivPoster;
        ViewGroup m_vgName;
        TextView m_tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            m_vgInfo = itemView.findViewById(R.id.vg_info);
            m_tvInfoOne = itemView.findViewById(R.id.tv_info_one);
            m_tvInfoTwo = itemView.findViewById(R.id.tv_info_two);
            m_ivPoster = itemView.findViewById(R.id.iv_poster);
            m_vgName = itemView.findViewById(R.id.vg_name);
            m_vgName.setOnClickListener(this);
            m_vgName.setOnFocusChangeListener(this);
            m_vgName.setOnLongClickListener(this);
            m_tvName = itemView.findViewById(R.id.tv_name);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getLayoutPosition gives the position as currently shown, which can differ from
                // the adapter position while updates are pending.
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The selected state mirrors focus, so the highlighted tile is the focused one.
            select(hasFocus);
            if (hasFocus) {
                // The focused view is recorded only once itemHeight is known, so getFocusRowIndex
                // never divides by zero.
                if (itemHeight != 0) {
                    focusItemView = itemView;
                }
            }
            if (itemFocusChangedListener != null) {
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(), hasFocus);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(getLayoutPosition());
            }
            // 消耗长按事件
            return true;
        }

        public void select(boolean isSelected) {
            m_vgName.setSelected(isSelected);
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

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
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

    /**
     * Row of the focused tile as a fraction: its y inside the list divided by itemHeight. For
     * example, y 540 with height 540 gives 1.0. Returns 0 when no tile has been recorded.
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
}
