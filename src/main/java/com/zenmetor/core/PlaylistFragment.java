/*
 * Shows the played-songs list in a swipe-to-refresh RecyclerView. onCreateView sets up the views
 * and posts a task that shows the refresh spinner and starts a GetPlaylistCV fetch, and each swipe
 * starts another fetch. GetPlaylistCV calls back processGetPlaylistCVFinish with a JSONArray, or
 * with null when no data came. A non-null result rebuilds completeplaylist in reverse order and
 * hands it to PopulatePLaylist, which attaches a new adapter and stops the spinner. The view
 * fields and the list are shared by these methods, so onCreateView must run before any callback
 * arrives.
 */
package com.zenmetor.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmetor.bbridge.GetPlaylistCV;
import com.zenmetor.utils.DateConversionHandler;
import com.zenmetor.utils.Output;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, GetPlaylistCV.GetPlaylistCVInterface<JSONArray> {

    private static final String TAG = "SURFER: " + PlaylistFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Rebuilt in place on each successful fetch. Every adapter created in PopulatePLaylist holds
     * this same list object, and click positions index into it.
     */
    private List<PlaylistRowModel> completeplaylist;

    // Views
    View thisview;
    /**
     * Context of the parent container, kept for the adapter and for reading strings when the fetch
     * finishes.
     */
    Context thiscontext;
    SwipeRefreshLayout mSwipeRefreshLayout;

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        thisview = inflater.inflate(R.layout.fragment_playlist, container, false);
        thiscontext = container.getContext();

       completeplaylist = new ArrayList<PlaylistRowModel>();

       mRecyclerView = thisview.findViewById(R.id.playlistRecycler);

       // use a linear layout manager
       mLayoutManager = new LinearLayoutManager(thiscontext);

       // Optimizations
       mRecyclerView.setHasFixedSize(true);

       // Animations
       mRecyclerView.setItemAnimator(new DefaultItemAnimator());

       // atach recycler to layout manager
       mRecyclerView.setLayoutManager(mLayoutManager);

       // Swipe refresh listener
       mSwipeRefreshLayout = thisview.findViewById(R.id.playlistswiperefresh);
       // This fragment is the refresh listener, so a swipe calls onRefresh.
       mSwipeRefreshLayout.setOnRefreshListener(this);
       mSwipeRefreshLayout.setColorSchemeResources(R.color.loading_background_color,
               android.R.color.holo_green_dark,
               android.R.color.holo_orange_dark,
               android.R.color.holo_blue_dark);

       // Displays loading icon/bar for swipe refresh
       mSwipeRefreshLayout.post(new Runnable() {
           @Override
           public void run() {
               mSwipeRefreshLayout.setRefreshing(true);
               FetchDataFromServer();
           }
       });

       return thisview;
    }

    // Reloads the playlist from the server on swipe
    public void onRefresh() {
        // The layout shows its own spinner on a swipe, so only the fetch is started here. The
        // spinner is stopped in PopulatePLaylist or in the null branch of the callback.
        FetchDataFromServer();
    }

    /**
     * Builds a fresh PlaylistAdapter over completeplaylist and sets it on the list each time,
     * instead of notifying the old adapter of changes. The spinner is turned on and off again
     * within this one call, so its net effect is to end the refresh.
     */
    protected void PopulatePLaylist() {

        Output.OutputToConsole(TAG, "PopulatePLaylist - list size: " + completeplaylist.size(), 0, null);

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        } else {
            Output.OutputToConsole(TAG, "mSwipeRefreshLayout is NULL!", 1, null);
        }

        if (mRecyclerView != null) {
            // specify an adapter
            mAdapter = new PlaylistAdapter(completeplaylist, thiscontext, new PlaylistAdapter.CustomItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // The position comes from the adapter's click handler and indexes the same
                    // list the adapter shows.
                    String amazonurl = completeplaylist.get(position).getAmazonUrl();
                    if (amazonurl != "") {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(amazonurl));
                        // Opens the link with ACTION_VIEW in a new task. If no installed app
                        // handles it, ActivityNotFoundException is logged and nothing opens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Output.OutputToConsole(TAG, "onItemClick ERROR: " + e.getMessage(), 2, e);
                        }
                    }

                }
            });

            mRecyclerView.setAdapter(mAdapter);
        } else {
            Output.OutputToConsole(TAG, "mRecyclerView is NULL!", 1, null);
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            Log.d(TAG, "mSwipeRefreshLayout is NULL!");
        }
    }

    // Deals with the server call for data
    protected void FetchDataFromServer () {
        // Starts the background task
        new GetPlaylistCV(this).execute(getString(R.string.call),
                getString(R.string.call_accesskey));
    }

    // Call back method that is called from the background task (i.e. GetPlaylistCV)
    public void processGetPlaylistCVFinish(JSONArray output) {
        Output.OutputToConsole(TAG, "processGetPlaylistCVFinish - JSONArray: " + output, 0, null);
        // This message view takes the list's place when a fetch returns no data.
        TextView tvnodatamessage = thisview.findViewById(R.id.tvNoDataMessage);

        // A null result means no data could be fetched. The list is hidden and a message shown,
        // and the previous entries stay in memory. The message is read through the context kept
        // from onCreateView, since the fragment may have left its activity by the time the fetch ends.
        if (output == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mRecyclerView.setVisibility(View.INVISIBLE);
            tvnodatamessage.setVisibility(View.VISIBLE);
            tvnodatamessage.setText(thiscontext.getString(R.string.no_at_playlist_available));
        } else {
            // Old entries are dropped only here, once a result has arrived.
            completeplaylist.clear();
            tvnodatamessage.setVisibility(View.GONE);
            tvnodatamessage.setText("LOADING...");
            mRecyclerView.setVisibility(View.VISIBLE);

            //loop through JSON array in reverse and add to the playlist
            for(int i = output.length()-1; i > -1 ; i--) {
                // The loop runs from the last index down to 0, so the last JSON element becomes
                // the first row: an array [a, b, c] gives the rows c, b, a.
                try {
                    // A missing key makes a get call throw. The outer catch then skips this entry
                    // only, and the loop goes on with the next.
                    JSONObject obj = output.getJSONObject(i);

                    String coverimage = obj.getString("coverlarge");
                    String songtitle = obj.getString("title");
                    String artistname = obj.getString("artist");
                    String playtime = obj.getString("timePlayed");

                    // If the time conversion returns null or throws, the time stays empty and the
                    // row is still added.
                    String timeplayed = "";
                    try {
                        String sqltime = DateConversionHandler.FromSqltoTime(playtime);
                        if (sqltime != null) {
                            timeplayed = sqltime;
                        }
                    } catch (Exception e) {
                        Output.OutputToConsole(TAG, "processGetPlaylistCVFinish - ERROR 1: " + e, 2, e);
                    }

                    String albumurlamazon = obj.getString("amazonapp");

                    PlaylistRowModel current = new PlaylistRowModel(coverimage,songtitle,artistname,timeplayed,albumurlamazon);
                    completeplaylist.add(current);
                } catch (Exception e) {
                    Output.OutputToConsole(TAG, "processGetPlaylistCVFinish - ERROR 2: " + e, 2, e);
                }
            }
            // Runs even when every entry failed, which shows an empty list rather than the no-data
            // message.
            PopulatePLaylist();
        }

    }
}
