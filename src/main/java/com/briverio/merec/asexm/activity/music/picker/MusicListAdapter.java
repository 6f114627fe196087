/*
 * Binds the rows of one category's filtered list by asking the picker activity for the track at
 * each position and for the count, so the adapter keeps no list of its own. Each bind marks the
 * current search query in the title, file name and path. It shows or hides the file name and path
 * according to the preferences, and labels the button from the track's playing flag. The button
 * sends a play or stop action to the activity and rebinds its row. A tap anywhere else on the row
 * sends the track back as the picker's result.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.briverio.merec.asexm.R;

/**
 * Rows of one category's filtered list: a tap chooses the track, the button plays or stops its
 * preview.
 */
public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.ViewHolder> {

    /**
     * Action codes handed to the activity's onUserAction: PLAY when the track is not playing at
     * click time, STOP when it is.
     */
    static final int ACTION_PLAY = 0;
    static final int ACTION_STOP = 1;

    private ActivityMusicPicker activity;
    /**
     * Selects which of the activity's filtered lists this adapter shows; the same value goes into
     * every lookup and action.
     */
    private int category;

    MusicListAdapter(ActivityMusicPicker activity, int category) {
        this.activity = activity;
        this.category = category;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDuration, tvFileName, tvPath;
        Button btPlay;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            tvFileName = itemView.findViewById(R.id.tvFileName);
            tvPath = itemView.findViewById(R.id.tvPath);
            btPlay = itemView.findViewById(R.id.btPlay);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With attachToRoot false the parent only supplies layout params, because the RecyclerView
        // adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.music_picker_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Captured by both click listeners below, so a click acts on the track that was bound
        // here.
        final MusicData musicData = activity.getMusicDataFromFilteredList(category, position);
        String query = activity.getSearchQuery();

        holder.tvTitle.setText(highlight(musicData.getTitle(), query));
        holder.tvDuration.setText(musicData.getDuration());
        holder.tvFileName.setText(highlight(musicData.getName(), query));
        holder.tvFileName.setVisibility(Preferences.isShowFileName(activity) ? View.VISIBLE : View.GONE);
        holder.tvPath.setText(highlight(musicData.getUri(), query));
        holder.tvPath.setVisibility(Preferences.isShowPath(activity) ? View.VISIBLE : View.GONE);
        // The label is read only at bind time, so the row has to be rebound after the playing flag
        // changes, which the button handler does.
        holder.btPlay.setText(musicData.isPlaying() ? "Stop" : "Play");

        holder.btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read again at click time rather than taken from the label, so the
                // action still matches the track's real state.
                activity.onUserAction(musicData, category, musicData.isPlaying() ? ACTION_STOP : ACTION_PLAY);
                // The position is read at click time because the holder may have moved since it
                // was bound.
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.sendResult(musicData);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Taken from the same per-category source that getMusicDataFromFilteredList reads, so
        // positions and count agree.
        return activity.getDataSize(category);
    }

    /**
     * Marks every place where the query appears in the text, ignoring case.
     */
    private static CharSequence highlight(String text, String query) {
        SpannableString spannable = new SpannableString(text);
        // This guard is required: an empty query matches at every index, and the loop below would
        // then step by zero and never end.
        if (query.isEmpty()) {
            return spannable;
        }
        String lowerText = text.toLowerCase();
        String lowerQuery = query.toLowerCase();
        // Each search resumes after the end of the previous match, so matches never overlap; for
        // text "aaa" and query "aa", one span covers 0 to 2.
        for (int i = lowerText.indexOf(lowerQuery); i >= 0; i = lowerText.indexOf(lowerQuery, i + lowerQuery.length())) {
            spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + lowerQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
