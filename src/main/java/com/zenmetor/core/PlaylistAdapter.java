/*
 * Binds a list of playlist rows to RecyclerView rows, each showing a cover loaded by Picasso, a
 * song title, an artist, a played time and a link button. The constructor keeps the caller's list
 * object itself, so each bind and each count reads whatever that list holds at that moment. A
 * click on a row's link button is passed to the caller's listener with the row's current adapter
 * position, and the listener decides what to open.
 */
package com.zenmetor.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.zenmetor.utils.Output;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    private static final String TAG = "SURFER: " + PlaylistAdapter.class.getSimpleName();
    public static final String KEY_ASIN = "name";

    private List<PlaylistRowModel> currentplaylist;

    private Context context;

    CustomItemClickListener listener;

    public PlaylistAdapter(List<PlaylistRowModel> current, Context context, CustomItemClickListener listener) {
        this.currentplaylist = current;
        this.context = context;
        this.listener = listener;
    }

    // Interface for creating a listern to rows in the playlist for opening in amazon app
    public interface CustomItemClickListener {
        /**
         * Receives the clicked link button and the adapter position of its row at click time.
         */
        void onItemClick(View v, int position);
    }

    // Defines the properties of the elemenet
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView albumcover;
        public TextView songtitle;
        public TextView artistname;
        public TextView playedtime;
        public ImageButton amazonlink;

        /**
         * Child views are looked up once per holder, so each later bind reuses them without
         * searching the layout again.
         */
        public ViewHolder(View v) {
            super(v);
            albumcover = v.findViewById(R.id.plAlbumCover);
            songtitle = v.findViewById(R.id.plSongTitle);
            artistname = v.findViewById(R.id.plArtistName);
            playedtime = v.findViewById(R.id.plPlayedTime);
            amazonlink = v.findViewById(R.id.plAmazonLink);
        }

    }

    @NonNull
    @Override
    public PlaylistAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.playlist_row_item,viewGroup, false);
        // The holder is final so the click listener can ask it for its position when clicked. A
        // recycled view serves many rows over time, so a position captured at creation would go
        // stale.
        final PlaylistAdapter.ViewHolder holder = new PlaylistAdapter.ViewHolder(v);

        // This is the same view as holder.amazonlink; its listener is attached once per created
        // view, not on every bind.
        ImageButton amazonlink = v.findViewById(R.id.plAmazonLink);

        amazonlink.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v,holder.getPosition());
                }
            }
        );

        return holder;

    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistAdapter.ViewHolder viewHolder, final int i) {
        PlaylistRowModel pr = currentplaylist.get(i);
        // Cover loading is asynchronous. Picasso cancels any earlier request made into the same
        // ImageView, so a recycled row does not show a stale cover. A row without a cover loads
        // nothing (Picasso rejects an empty path) and its view is cleared.
        Picasso.get().load(TextUtils.isEmpty(pr.getAlbumCover()) ? null : pr.getAlbumCover()).into(viewHolder.albumcover, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed cover load is only logged; the text fields below are still
                            // set.
                            Output.OutputToConsole(TAG, "SetupSideNavBar ERROR (Picasso): " + e.getMessage(), 2, e);
                        }
                    });

        viewHolder.songtitle.setText(pr.getSongTitle());
        viewHolder.artistname.setText(pr.getArtistName());
        viewHolder.playedtime.setText(pr.getPlayedTime());
        // Both branches are needed because holders are recycled: a row reused from one that had no
        // link would otherwise keep its button hidden. TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(pr.getAmazonUrl())) {
            viewHolder.amazonlink.setVisibility(View.GONE);
        } else {
            viewHolder.amazonlink.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {

        // The count is read from the live list on every call.
        return currentplaylist.size();

    }
}
