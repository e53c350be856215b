/*
 * Shows search results in a RecyclerView as cards with title, actor, release date, genre and
 * poster. The poster is read from a file under the app's files directory, named by the result's
 * local image path. If that file is missing, DownloadHelper fetches it from the result's image URL
 * into that file and is handed a MSG_IMAGE_DOWNLOADED message for the caller's Handler, with the
 * bound position as its object. A local path that resolves outside the files directory gets no
 * poster and no download. Clicks and focus changes go to caller-set listeners with the layout
 * position, and selection and focus change through partial rebinds with the PAYLOAD_ constants.
 */
package com.prinolix.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.common.util.DownloadHelper;
import com.example.jphd.R;
import com.prinolix.model.ItemSearchResult;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {
    /**
     * Message code for the Handler; it shares the value 1 with PAYLOAD_UPDATE_GET_SELECT, but the
     * two travel on different channels.
     */
    public static final int MSG_IMAGE_DOWNLOADED = 1;
    public static final int PAYLOAD_UPDATE_GET_SELECT = 1;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT = 2;
    public static final int PAYLOAD_UPDATE_GET_FOCUS = 3;
    
    /**
     * The caller's list is kept by reference, so getItemCount and binding always read its current
     * contents.
     */
    private final List<ItemSearchResult> searchResults;
    private final Handler handler;
    private OnItemFocusChangedListener itemFocusChangedListener;
    private OnItemClickListener itemClickListener;
    private int currentPosition = RecyclerView.NO_POSITION; // 当前选中的Item位置
    private int focusPosition = RecyclerView.NO_POSITION; // 当前获取焦点的Item位置

    public SearchResultAdapter(List<ItemSearchResult> searchResults, Handler handler) {
        this.searchResults = searchResults;
        this.handler = handler;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {
        ViewGroup root;
        TextView m_tvTitle;
        TextView m_tvActor;
        TextView m_tvReleaseDate;
        TextView m_tvGenre;
        ImageView m_ivPoster;

        public ViewHolder(final View view) {
            super(view);
            root = view.findViewById(R.id.root);
            root.setOnClickListener(this);
            root.setOnFocusChangeListener(this);
            m_tvTitle = view.findViewById(R.id.tv_title);
            m_tvActor = view.findViewById(R.id.tv_actor);
            m_tvReleaseDate = view.findViewById(R.id.tv_releasedate);
            m_tvGenre = view.findViewById(R.id.tv_genre);
            m_ivPoster = view.findViewById(R.id.iv_poster);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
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
         * Only the root's selected state changes; the text colors stay as bound.
         */
        public void select(boolean isSelect) {
            root.setSelected(isSelect);
        }
    }

    @NonNull
    @Override
    public SearchResultAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_item_vod_search_result, parent, false);
        ViewHolder holder = new ViewHolder(view);

        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // Each card is half the parent's height, e.g. 400 px for an 800 px parent; the width stays
        // as inflated.
        lp.height = parent.getHeight() / 2; // Height = half the parent height
        holder.itemView.setLayoutParams(lp);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultAdapter.ViewHolder holder, int position) {
        ItemSearchResult item = searchResults.get(position);
        holder.m_tvTitle.setText(item.getName());
        holder.m_tvActor.setText(item.getActor());
        holder.m_tvReleaseDate.setText(item.getReleasedate());
        holder.m_tvGenre.setText(item.getVType());

        File filesDir = holder.m_ivPoster.getContext().getFilesDir();
        // The local image path is resolved relative to the files directory; a path with ".." parts
        // can point elsewhere, which the check below catches.
        File image = new File(filesDir, item.getLocalImg());
        // A recycled holder shows no poster of an earlier result until this one's is loaded.
        Glide.with(holder.m_ivPoster.getContext()).clear(holder.m_ivPoster);
        // Returning here leaves the image view cleared, so the card shows no poster.
        if (!isInsideDir(filesDir, image)) {
            return;
        }
        if (image.exists()) {
            Glide.with(holder.m_ivPoster.getContext()).load(image).into(holder.m_ivPoster);
        } else {
            String imgUrl = item.getImg();
            // The position is boxed into the message so the handler can tell which row's file has
            // arrived; this bind does not itself show the poster when the download completes.
            DownloadHelper.downloadFileByUdp(imgUrl, image, handler, handler.obtainMessage(MSG_IMAGE_DOWNLOADED, position));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultAdapter.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Empty payloads mean a full rebind with a fresh poster lookup; integer payloads only
        // toggle selection or move focus and leave texts and poster as they are; a first entry
        // that is not an Integer changes nothing.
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
                        holder.root.requestFocus();
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return searchResults.size();
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // Canonical paths resolve ".." parts and symbolic links, so the comparison is made on
            // the real locations.
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // A separator is appended to the directory path so that a sibling sharing its prefix
            // does not count, e.g. with dir /data/files, /data/files/a.jpg passes and
            // /data/files2/a.jpg fails.
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file counts as outside and no poster is
            // loaded.
            return false;
        }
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
