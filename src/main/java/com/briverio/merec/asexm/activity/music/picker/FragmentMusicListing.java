/*
 * Shows the track list for one category: it inflates the picker layout and builds a
 * MusicListAdapter for the category index passed in the arguments under KEY_INDEX. The adapter is
 * then attached to a fast-scroll RecyclerView with a vertical linear layout.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briverio.merec.asexm.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class FragmentMusicListing extends Fragment {

    /**
     * The int argument under this key must be set before the fragment is shown, because
     * onCreateView reads it from getArguments().
     */
    public static final String KEY_INDEX = "index";

    private FastScrollRecyclerView rvMusicList;
    private MusicListAdapter musicListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_music_picker, container, false);

        // adapter
        musicListAdapter = new MusicListAdapter(
                (ActivityMusicPicker) getActivity(),
                getArguments().getInt(KEY_INDEX)
            );

        // recycle view
        rvMusicList = rootView.findViewById(R.id.rvMusicList);
        rvMusicList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvMusicList.setAdapter(musicListAdapter);

        return rootView;
    }

    MusicListAdapter getMusicListAdapter() {
        return musicListAdapter;
    }

    /**
     * Valid only after onCreateView, because rvMusicList is assigned there.
     */
    void scrollTo(int position) {
        rvMusicList.scrollToPosition(position);
    }
}
