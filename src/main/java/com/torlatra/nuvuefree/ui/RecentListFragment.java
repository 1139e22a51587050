/*
 * Shows one page of recent media, either now playing, newly added or next, as chosen by the
 * fragment arguments and optionally narrowed to a media type or server. onCreateView reads the
 * arguments, builds a cursor with buildCursor and wraps it in either a now-playing adapter or a
 * grouped recent adapter. updateAdapters later swaps in a fresh cursor. A swipe starts the scanner
 * service, and a RefreshReceiver registered for this page's broadcasts sets scanInProgress and
 * both spinners. Clicks open details, fetch missing now-playing details on an ItemDetailsThread,
 * or expand and collapse groups.
 */
package com.torlatra.nuvuefree.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.app.ActivityOptions;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatra.nuvuefree.DisplayHelper;
import com.torlatra.nuvuefree.MediaDetailsActivity;
import com.torlatra.nuvuefree.MediaServerScanner;
import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.api.ServerApi;
import com.torlatra.nuvuefree.cache.BrowseMode;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.MediaType;
import com.torlatra.nuvuefree.cache.NowPlayingAdapter;
import com.torlatra.nuvuefree.cache.PlaybackSession;

public class RecentListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Package-private so the helper thread, receiver and runnables in this package can reach them;
     * they are set in onCreateView.
     */
    DisplayHelper connectionMonitor = null;
    DatabaseHelper mediaStore = null;
    ServerApi mediaBrowser = null;

    /**
     * At most one adapter is non-null: now-playing pages get the first, other pages the second,
     * and neither if no cursor was built.
     */
    private NowPlayingAdapter nowPlayingAdapter = null;
    private RecentItemsAdapter recentAdapter = null;
    private RefreshReceiver refreshReceiver = null;

    SwipeRefreshLayout swipeLayout = null;
    SwipeRefreshLayout emptySwipeLayout = null;
    /**
     * Shown by the click handler while an ItemDetailsThread runs; that thread dismisses it and
     * sets it back to null.
     */
    ProgressDialog progressDialog = null;

    /**
     * Read once from the arguments; listType matters only for type grouping and serverId only for
     * server grouping.
     */
    private BrowseMode listTable = BrowseMode.UNKNOWN;
    private String listGrouping = null;
    private MediaType listType = MediaType.UNKNOWN;
    private long serverId = 0;
    /**
     * Seeded from a saved preference, then kept current by RefreshReceiver; while true, a swipe
     * does not start another scan.
     */
    boolean scanInProgress = false;

    /**
     * For now playing the checks run in order: disabled setting, no network, then wifi setting
     * while off the local network, else nothing playing. For example, wifi with a network but off
     * the local network gives no_wifi. Tables other than the three return 0.
     */
    final int emptyMessageResId() {

        // get empty message id
        switch (listTable) {
            case NEW:
                return R.string.no_recently_added;

            case NOW_PLAYING:
                String setting = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString(getString(R.string.pref_now_playing),
                                getString(R.string.pref_now_playing_default));
                if (setting.equals("disabled")) {
                    return R.string.now_playing_not_enabled;

                } else if (!connectionMonitor.isNetworkConnected()) {
                    return R.string.no_connection;

                } else if (setting.equals("wifi") && !connectionMonitor.isOnLocalNetwork()) {
                    return R.string.no_wifi;

                }
                return R.string.no_playing;

            case NEXT:
                return R.string.no_next;

            default:
                return 0;
        }
    }

    /**
     * Now playing uses a fixed filter. Other tables show played items unless the table is NEW and
     * the played setting is hide. Only NEW applies the history preference (default 14); otherwise
     * history stays 0. The grouping picks the query overload, and an unrecognized grouping leaves
     * the cursor null.
     */
    private Cursor buildCursor() {
        Cursor cursor = null;
        if (listTable == BrowseMode.NOW_PLAYING) {
            cursor = mediaStore.queryNowPlaying(DatabaseHelper.NOW_PLAYING_FILTER);
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String playedPref = pref.getString(getString(R.string.pref_played_items),
                    getString(R.string.pref_played_items_default));
            int history = 0;
            String filter = DatabaseHelper.SHOW_PLAYED_FILTER;
            if (listTable == BrowseMode.NEW) {
                history = pref.getInt(getString(R.string.pref_history), 14);
                if (playedPref.equals("hide")) {
                    filter = DatabaseHelper.NOT_PLAYED_FILTER;
                }
            }
            if (listGrouping.equals("single")) {
                cursor = mediaStore.queryItems(listTable, filter, history);
            } else if (listGrouping.equals("type")) {
                cursor = mediaStore.queryItems(listTable, filter, listType, history);
            } else if (listGrouping.equals("server")) {
                cursor = mediaStore.queryItems(listTable, filter, serverId, history);
            }
        }
        return cursor;
    }

    /**
     * getActivity is dereferenced, so the fragment must be attached.
     */
    final void requestNowPlayingCheck() {
        Intent intent = new Intent(getActivity(), MediaServerScanner.class);
        intent.putExtra("CHECK_NOW_PLAYING", Boolean.valueOf(true));
        getActivity().startService(intent);
    }

    /**
     * The empty text is re-evaluated as well, because network state or settings may have changed
     * it; the view may already be gone.
     */
    public void updateAdapters() {
        View rootView = getView();
        if (nowPlayingAdapter != null) {
            nowPlayingAdapter.changeCursor(buildCursor());
            nowPlayingAdapter.notifyDataSetChanged();
        } else if (recentAdapter != null) {
            recentAdapter.replaceCursor(buildCursor());
            recentAdapter.notifyDataSetChanged();
        }
        if (rootView != null) {
            TextView emptyView = (TextView) rootView.findViewById(R.id.text_empty);
            if (emptyView != null) {
                emptyView.setText(emptyMessageResId());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View rootView = inflater.inflate(R.layout.list_view_refresh_layout, container, false);

        connectionMonitor = DisplayHelper.getInstance(getActivity());
        mediaStore = DatabaseHelper.getInstance(getActivity());
        mediaBrowser = ServerApi.getInstance(getActivity());

        refreshReceiver = new RefreshReceiver(this);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout_list);
        emptySwipeLayout = (SwipeRefreshLayout) rootView.findViewById(android.R.id.empty);

        // Both layouts get the same colors and listener because either may be showing: the list
        // one when rows exist, the empty one otherwise.
        swipeLayout.setColorScheme(R.color.header_background_dark,
                R.color.header_background, R.color.header_background_dark, R.color.header_background);
        emptySwipeLayout.setColorScheme(R.color.header_background_dark,
                R.color.header_background, R.color.header_background_dark, R.color.header_background);

        swipeLayout.setOnRefreshListener(this);
        emptySwipeLayout.setOnRefreshListener(this);

        // With no arguments the page stays UNKNOWN and no cursor or adapter is made.
        if (args != null) {
            // The table arrives as an enum ordinal; a missing key reads as 0, the first constant.
            listTable = BrowseMode.values()[args.getInt("RECENT_LIST_TABLE")];
            listGrouping = args.getString("RECENT_LIST_GROUPING");
            ((TextView)rootView.findViewById(R.id.text_empty)).setText(emptyMessageResId());
            if (listGrouping != null) {
                if (listGrouping.equals("type")) {
                    listType = MediaType.values()[args.getInt("RECENT_LIST_TYPE")];
                } else if (listGrouping.equals("server")) {
                    serverId = args.getLong("RECENT_LIST_SERVER_ID");
                }
            }

            Cursor cursor = buildCursor();
            if (cursor != null) {

                // create adapter
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The scan flag comes from the preference for this table, so a page created
                // mid-scan shows its spinner through onViewCreated.
                if (listTable == BrowseMode.NOW_PLAYING) {
                    scanInProgress = pref.getBoolean(getString(R.string.now_playing_scan_in_progress), false);
                    nowPlayingAdapter = new NowPlayingAdapter(getActivity(), cursor);
                    setListAdapter(nowPlayingAdapter);
                } else {
                    scanInProgress = pref.getBoolean(getString(R.string.recent_scan_in_progress), false);
                    int[] listRowFields = new int[] { R.id.text_title, R.id.text_subtitle,
                                R.id.text_subsubtitle, R.id.text_server, R.id.text_date,
                                R.id.image_thumb, R.id.image_type, R.id.image_unplayed_flag };
                    recentAdapter = new RecentItemsAdapter(getActivity(), listTable, listGrouping, cursor,
                            listRowFields);
                    setListAdapter(recentAdapter);
                }
            }
        }

        // setup refresh receiver for the list table read from the arguments
        IntentFilter filter = MediaServerScanner.intentFilterFor(listTable);
        if (listTable == BrowseMode.NOW_PLAYING) {
            filter.addAction("CONNECTIVITY_CHANGED");
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);

        // check now playing on first creation unless a scan is already running
        if (!scanInProgress && (listTable == BrowseMode.NOW_PLAYING) &&
                (savedInstanceState == null)) {
            requestNowPlayingCheck();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting defers setRefreshing to a later turn of the UI message loop, after view creation
        // completes.
        if (scanInProgress) {
            swipeLayout.post(new ShowMainRefreshRunnable(this));
            emptySwipeLayout.post(new ShowEmptyRefreshRunnable(this));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // open/expand details activity
        if (listTable == BrowseMode.NOW_PLAYING) {
            // A complete session opens details directly. An incomplete one with media fetches
            // details first on an ItemDetailsThread behind a dialog. A session with no media does
            // nothing.
            PlaybackSession session= mediaStore.getNowPlayingItem(id);
            super.onListItemClick(l, v, position, id);
            if (session != null) {
                if (session.itemComplete) {
                    Intent intent = new Intent(getActivity(), MediaDetailsActivity.class);

                    // create scene transition animation
                    View thumbView = v.findViewById(R.id.image_thumb);
                    ActivityOptions options =
                            ActivityOptions.makeSceneTransitionAnimation(getActivity(), thumbView, "poster_thumb");

                    // start activity
                    intent.putExtra("NOW_PLAYING_ID", id);
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());

                } else if (session.media != null) {
                    ItemDetailsThread thread = new ItemDetailsThread(this, session, v, id);
                    // Indeterminate and not cancelable; the thread dismisses it.
                    progressDialog = ProgressDialog.show(getActivity(), "",
                            getActivity().getString(R.string.getting_item_details) + "...",
                            true, false);
                    // Started after the dialog is stored in progressDialog, so the thread can find
                    // and dismiss it.
                    thread.start();
                }
            }
        } else if (id > 0) {
            // Rows with a positive id are items; details get the table ordinal and the row id.
            Intent intent = new Intent(getActivity(), MediaDetailsActivity.class);

            // create scene transition animation
            View thumbView = v.findViewById(R.id.image_thumb);
            ActivityOptions options =
                    ActivityOptions.makeSceneTransitionAnimation(getActivity(), thumbView, "poster_thumb");

            // start activity
            super.onListItemClick(l, v, position, id);
            intent.putExtra("RECENT_TYPE", listTable.ordinal());
            intent.putExtra("RECENT_ID", id);
            ActivityCompat.startActivity(getActivity(), intent, options.toBundle());

        // toggle group
        } else {
            // Rows with id 0 or less are treated as group headers; a header with no children is
            // ignored.
            RecentItem item = recentAdapter.getItem(position);
            if (item == null || item.children == null || item.children.isEmpty()) {
                return;
            }
            if (recentAdapter.isExpanded(item)) {
                recentAdapter.collapseGroup(item);
            } else {
                recentAdapter.expandGroup(item);
                // If the first child lands below the last visible row, the list scrolls so that
                // child becomes the last visible row. Example: visible rows 10 to 17 and a child
                // at 20 give 20 - 7 = 13, so rows 13 to 20 show.
                int visibleFrom = l.getFirstVisiblePosition();
                int visibleUntil = l.getLastVisiblePosition();
                int childPosition = recentAdapter.getPosition(item.children.get(0));
                if (childPosition > visibleUntil) {
                    l.setSelection(childPosition - (visibleUntil - visibleFrom));
                }
            }
        }
    }

    /**
     * Re-runs this page's query with an extra _id condition and reports whether a first row
     * exists; now-playing pages always answer false. The filter follows buildCursor. A null filter
     * becomes just "_id = N"; otherwise the clause is appended, so id 42 gives "filter AND _id =
     * 42".
     */
    public boolean containsId(long id) {

        boolean idFound = false;
        // if now playing return false
        if (listTable == BrowseMode.NOW_PLAYING) {
            return false;
        }

        // check if item is currently in list
        SharedPreferences pref = PreferenceManager.
                getDefaultSharedPreferences(getActivity());
        String playedPref = pref.
                getString(getString(R.string.pref_played_items),
                        getString(R.string.pref_played_items_default));
        int history = 0;
        String filter = DatabaseHelper.SHOW_PLAYED_FILTER;
        if (listTable == BrowseMode.NEW) {
            history = pref.getInt(getString(R.string.pref_history), 14);
            if (playedPref.equals("hide")) {
                filter = DatabaseHelper.NOT_PLAYED_FILTER;
            }
        }
        String finalFilter = (filter == null) ? "_id = " +
                Long.toString(id) : filter + " AND _id = " + Long.toString(id);
        Cursor cursor = null;
        if (listGrouping.equals("single")) {
            cursor = mediaStore.queryItems(listTable,
                    finalFilter, history);
        } else if (listGrouping.equals("type")) {
            cursor = mediaStore.queryItems(listTable,
                    finalFilter, listType, history);
        } else if (listGrouping.equals("server")) {
            cursor = mediaStore.queryItems(listTable,
                    finalFilter, serverId, history);
        }
        if (cursor.moveToFirst()) {
            idFound = true;
        }
        // Closed here because the cursor serves only this check.
        cursor.close();
        return idFound;
    }

    /**
     * While a scan runs, a pull only stops both spinners; otherwise it starts the scanner, adding
     * the now-playing flag on that page.
     */
    @Override
    public void onRefresh() {
        if (scanInProgress) {
            swipeLayout.setRefreshing(false);
            emptySwipeLayout.setRefreshing(false);
        } else {
            Intent intent = new Intent(getActivity(), MediaServerScanner.class);
            if (listTable == BrowseMode.NOW_PLAYING) {
                intent.putExtra("CHECK_NOW_PLAYING", Boolean.valueOf(true));
            }
            getActivity().startService(intent);
        }
    }

    @Override
    public void onDestroyView() {
        // The receiver is created with each view and writes to its swipe layouts, so it is removed
        // with the view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }
}
