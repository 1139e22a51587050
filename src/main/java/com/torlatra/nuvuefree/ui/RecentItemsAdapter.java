/*
 * Turns a cursor of cached media rows into a flat list of header and item rows for an
 * ArrayAdapter. replaceCursor wraps each row in a MediaItem and picks its date group by comparing
 * its date against the starts of today, yesterday, this week and last week. It opens a new header
 * whenever the group differs from the previous row's, so rows are expected newest first; out of
 * order, one group can get several headers. Each header keeps its children, so expandGroup and
 * collapseGroup can insert or remove them in place. getView then draws headers as date labels and
 * items through bindRow.
 */
package com.torlatra.nuvuefree.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatra.nuvuefree.DisplayHelper;
import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.cache.BrowseMode;
import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.MediaItem;
import com.torlatra.nuvuefree.cache.MediaType;
import com.torlatra.nuvuefree.cache.Server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

/**
 * List adapter for the What's New / What's Next pages. The items are grouped by date (added for
 * NEW, last viewed for NEXT) under header rows that expand and collapse; all groups start
 * expanded. Item rows have their media row id as item id, headers an id of 0 or below.
 */
public class RecentItemsAdapter extends ArrayAdapter<RecentItem> {
    /**
     * Only NEXT is checked: it groups and dates rows by last viewed time, and every other mode
     * uses the added time.
     */
    private final BrowseMode table;
    /**
     * Compared with "server" in bindRow; on such pages the server name is left out of the location
     * line.
     */
    private final String grouping;
    private final int[] rowViewIds;
    private final DatabaseHelper imageCache;
    private final DisplayHelper layoutHelper;
    private final LayoutInflater inflater;
    /**
     * Refreshed on every replaceCursor, so a server added or removed shows up only after the next
     * rebuild.
     */
    private int serverCount;
    /**
     * Outlives replaceCursor: a collapsed group still gets its header after a reload, but its
     * children go only into header.children and not into the list.
     */
    private final EnumSet<RecentGroup> expanded = EnumSet.allOf(RecentGroup.class);

    /**
     * rowViewIds are the row's title, subtitle, subsubtitle, server, date, thumb, type and
     * unplayed-flag views, in that order.
     */
    public RecentItemsAdapter(Context context, BrowseMode table, String grouping, Cursor cursor,
            int[] rowViewIds) {
        // Resource id 0 is passed because getView inflates every row itself and never uses
        // ArrayAdapter's own view creation.
        super(context, 0);
        this.table = table;
        this.grouping = grouping;
        this.rowViewIds = rowViewIds;
        imageCache = DatabaseHelper.getInstance(context);
        layoutHelper = DisplayHelper.getInstance(context);
        inflater = LayoutInflater.from(context);
        replaceCursor(cursor);
    }

    /**
     * Rebuilds the rows from the cursor, which is read and closed.
     */
    public void replaceCursor(Cursor cursor) {
        // Keeps clear and each add from notifying the list one by one during the rebuild.
        setNotifyOnChange(false);
        clear();
        serverCount = imageCache.countServers();
        // Starts of today, yesterday, this week and last week, newest first.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();
        // Moves back to the first day of the current week and keeps midnight. With Monday as first
        // day and today a Thursday, the starts are Thursday, Wednesday, Monday and the Monday
        // before. The first start an item reaches wins, so on a Monday an item from Sunday still
        // becomes yesterday rather than last week.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        long[] starts = { today, today - DateUtils.DAY_IN_MILLIS, calendar.getTimeInMillis(),
                calendar.getTimeInMillis() - DateUtils.WEEK_IN_MILLIS };

        RecentItem header = null;
        while (cursor.moveToNext()) {
            RecentItem item = new RecentItem();
            item.mediaItem = new MediaItem(getContext(), cursor);
            // Stays OLDER when the date is before all four starts, and also when there is no date,
            // since dateOf then gives 0.
            item.group = RecentGroup.OLDER;
            long time = dateOf(item.mediaItem);
            for (int i = 0; i < starts.length; i++) {
                if (time >= starts[i]) {
                    // Index i maps to the group declared i places after TODAY, so RecentGroup must
                    // list its groups in the same order as starts.
                    item.group = RecentGroup.values()[RecentGroup.TODAY.ordinal() + i];
                    break;
                }
            }
            // The header is created together with the item that needs it, so every header has at
            // least one child.
            if (header == null || header.group != item.group) {
                header = new RecentItem();
                header.itemType = RecentItemType.GROUP_START;
                header.group = item.group;
                header.children = new ArrayList<RecentItem>();
                add(header);
            }
            item.parent = header;
            header.children.add(item);
            if (expanded.contains(item.group))
                add(item);
        }
        // The cursor is consumed and closed here; callers must not read it again.
        cursor.close();
        setNotifyOnChange(true);
    }

    public boolean isExpanded(RecentItem header) {
        return expanded.contains(header.group);
    }

    public void expandGroup(RecentItem header) {
        expanded.add(header.group);
        // Pre-incrementing the position puts the first child right after the header and keeps the
        // children in their stored order.
        int position = getPosition(header);
        for (RecentItem child : header.children)
            insert(child, ++position);
    }

    public void collapseGroup(RecentItem header) {
        expanded.remove(header.group);
        // Only the children go; the header row stays, so the group can be expanded again.
        for (RecentItem child : header.children)
            remove(child);
    }

    @Override
    public long getItemId(int position) {
        RecentItem item = getItem(position);
        // Headers get the negated ordinal of their group, so a group with ordinal 2 has id -2 and
        // cannot clash with the positive row ids of media items.
        return (item.itemType == RecentItemType.GROUP_ITEM) ? item.mediaItem.rowId
                : -item.group.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // Relies on COUNT following every real RecentItemType, so each ordinal returned by
        // getItemViewType is below this count.
        return RecentItemType.COUNT.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).itemType.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentItem item = getItem(position);

        // Headers and items have different view types, so a convertView here was always built from
        // the header layout.
        if (item.itemType == RecentItemType.GROUP_START) {
            TextView view = (TextView) ((convertView != null) ? convertView
                    : inflater.inflate(R.layout.recent_header_layout, parent, false));
            // The first child is the newest and the last the oldest only when the cursor came in
            // newest first; today and yesterday show a relative day, the other groups a date
            // range.
            long newest = dateOf(item.children.get(0).mediaItem);
            long oldest = dateOf(item.children.get(item.children.size() - 1).mediaItem);
            if (item.group == RecentGroup.TODAY || item.group == RecentGroup.YESTERDAY)
                view.setText(DateUtils.getRelativeTimeSpanString(newest, System.currentTimeMillis(),
                        DateUtils.DAY_IN_MILLIS));
            else
                view.setText(DateUtils.formatDateRange(getContext(), oldest, newest,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
            return view;
        }

        View view;
        // A recycled item view still holds the old row's texts and thumb; bindRow sets or hides
        // every text view, and the thumb is replaced below.
        if (convertView == null) {
            view = inflater.inflate(R.layout.recent_row_layout, parent, false);
        } else {
            // Swap the recycled thumbnail for a fresh one, so a load still running for the old
            // row cannot land in it.
            View thumb = convertView.findViewById(rowViewIds[5]);
            ViewGroup thumbParent = (ViewGroup) thumb.getParent();
            int index = thumbParent.indexOfChild(thumb);
            thumbParent.removeView(thumb);
            thumbParent.addView(inflater.inflate(R.layout.recent_thumb_layout, thumbParent, false),
                    index);
            view = convertView;
        }
        bindRow(view, item.mediaItem);
        return view;
    }

    /**
     * Chooses up to three text lines by media type: episodes show the series, then season and
     * episode, then the episode's title. For a parentIndex of 2 and an itemIndex of 5 the season
     * format gets 2 and 5, while a parentIndex of 0 uses the specials format with just 5. Without
     * a series name the episode keeps its own title.
     */
    private void bindRow(View view, MediaItem media) {
        String title = media.title;
        String subtitle = null;
        String subsubtitle = null;
        switch (media.mediaType) {
            case EPISODE:
                if (media.grandparentTitle != null && !media.grandparentTitle.isEmpty()) {
                    title = media.grandparentTitle;
                    if (media.itemIndex > 0) {
                        subtitle = (media.parentIndex > 0)
                                ? String.format(getContext().getString(R.string.season_episode_format),
                                        media.parentIndex, media.itemIndex)
                                : String.format(getContext().getString(R.string.specials_episode_format),
                                        media.itemIndex);
                        subsubtitle = media.title;
                    } else {
                        subtitle = media.title;
                    }
                }
                break;
            case MOVIE:
                subtitle = media.tagline;
                break;
            case ALBUM:
            case PHOTO:
                if (media.parentTitle != null && !media.parentTitle.isEmpty()) {
                    title = media.parentTitle;
                    subtitle = media.title;
                }
                break;
            case TRACK:
                if (media.grandparentTitle != null && !media.grandparentTitle.isEmpty()) {
                    title = media.grandparentTitle;
                    subtitle = media.title;
                }
                break;
        }
        setTextOrHide(view, rowViewIds[0], title);
        setTextOrHide(view, rowViewIds[1], subtitle);
        setTextOrHide(view, rowViewIds[2], subsubtitle);

        // The server name is added when there are several servers, unless the page is a server's.
        String location = media.librarySectionTitle;
        // With a single server there is nothing to tell apart, so only the library section is
        // shown.
        if (serverCount > 1 && !"server".equals(grouping)) {
            Server server = imageCache.getServer(media.serverId);
            if (server != null)
                location = (location != null && !location.isEmpty()) ? location + " | " + server.name
                        : server.name;
        }
        setTextOrHide(view, rowViewIds[3], location);

        long time = dateOf(media);
        // A time of 0 means the item has no date for this page, so the date view is hidden.
        setTextOrHide(view, rowViewIds[4], (time > 0)
                ? DateUtils.getRelativeTimeSpanString(time).toString() : null);

        int typeIcon;
        switch (media.mediaType) {
            case MOVIE:
                typeIcon = R.drawable.ic_notify_movie;
                break;
            case EPISODE:
                typeIcon = R.drawable.ic_notify_episode;
                break;
            case ALBUM:
            case TRACK:
                typeIcon = R.drawable.ic_notify_album;
                break;
            case CLIP:
                typeIcon = R.drawable.ic_notify_clip;
                break;
            case PHOTO:
                typeIcon = R.drawable.ic_notify_photos;
                break;
            default:
                typeIcon = R.drawable.ic_notify;
                break;
        }
        ((ImageView) view.findViewById(rowViewIds[6])).setImageResource(typeIcon);
        // The flag marks rows not yet played and is hidden once played is set.
        view.findViewById(rowViewIds[7]).setVisibility(media.played ? View.GONE : View.VISIBLE);

        CroppedImageView thumb = (CroppedImageView) view.findViewById(rowViewIds[5]);
        // Video types use a 2:3 portrait thumb, the others a square one.
        boolean portrait = media.mediaType == MediaType.EPISODE || media.mediaType == MediaType.MOVIE
                || media.mediaType == MediaType.CLIP;
        ViewGroup.LayoutParams params = thumb.getLayoutParams();
        params.width = layoutHelper.getSizeMedium();
        // Dividing by two thirds makes a portrait thumb about one and a half times as tall as it
        // is wide.
        params.height = portrait ? (int) (params.width / 0.6666667f) : params.width;
        thumb.setLayoutParams(params);
        // A cached image is shown directly; otherwise the tinted type icon stays as a placeholder
        // while an ImageLoadTask fetches the thumb into this fresh view.
        if (imageCache.hasItemImage(media, false)) {
            imageCache.loadItemImage(media, false, thumb);
        } else {
            thumb.setImageResourceWithColor(typeIcon,
                    getContext().getResources().getColor(android.R.color.holo_blue_light));
            new ImageLoadTask(getContext(), media, ImageType.NORMAL_THUMB, thumb).execute();
        }
    }

    private long dateOf(MediaItem media) {
        // Returns 0 for a missing date, which sorts the item into OLDER and hides its date text.
        Date date = (table == BrowseMode.NEXT) ? media.lastViewedAt : media.addedAt;
        return (date != null) ? date.getTime() : 0;
    }

    private static void setTextOrHide(View row, int id, String text) {
        TextView textView = (TextView) row.findViewById(id);
        if (text != null) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
