/*
 * Binds servers from a cursor into rows. Each bind builds a Server, labels its type and version,
 * and shows a lock for an https scheme. It then composes a visibility line and an optional note
 * from ownership, the allowed flag and, for Plex, the advanced-filter preference. For shared
 * servers the owner's name is looked up through DatabaseHelper by server type and owner id.
 * setDisabled turns isEnabled and areAllItemsEnabled off for every row together.
 */
package com.torlatra.nuvuefree.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatra.nuvuefree.R;

public class ServerAdapter extends CursorAdapter {
    private SharedPreferences prefs = null;
    private LayoutInflater inflater = null;
    private DatabaseHelper imageCache = null;
    private boolean disabled = false;

    public ServerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        inflater = LayoutInflater.from(context);
        imageCache = DatabaseHelper.getInstance(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.server_row_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Server server = new Server(cursor);

        SharedUser owner = null;
        // Only servers not owned need an owner. If the lookup finds nothing, owner stays null and
        // the line falls back to the plain shared label.
        if (!server.owned) {
            owner = imageCache.getFriendByUserId(server.type, server.ownerId);
        }

        TextView textName = (TextView) view.findViewById(R.id.text_name);
        TextView textSummary = (TextView) view.findViewById(R.id.text_summary);
        TextView textVisibility = (TextView) view.findViewById(R.id.text_visibility);
        TextView textNotes = (TextView) view.findViewById(R.id.text_notes);
        ImageView imageLocked = (ImageView) view.findViewById(R.id.image_locked);

        textName.setText(server.name);

        boolean advancedFilters = false;
        switch (server.type) {
            case PLEX:
                textSummary.setText(context.getString(R.string.plex) + " " + server.version);
                // The preference is read only for Plex, so Media Browser and unknown server types
                // are never reported as ignored in advanced filters.
                advancedFilters = prefs.getBoolean(mContext.getString(R.string.pref_plex_filter_servers), false);
                break;
            case MEDIABROWSER:
                textSummary.setText(context.getString(R.string.media_browser) + " " + server.version);
                break;
            default:
                textSummary.setText(context.getString(R.string.unknown_server) + " " + server.version);
                break;
        }

        // The case-insensitive match shows the lock for "HTTPS" too; a missing scheme shows none.
        if ("https".equalsIgnoreCase(server.scheme)) {
            imageLocked.setVisibility(View.VISIBLE);
        } else {
            imageLocked.setVisibility(View.GONE);
        }

        // The visibility line is an ownership prefix ending in " | " followed by a monitoring
        // status, for example shared_by, the owner's name, " | ", then monitored.
        String visibility;
        if (server.owned) {
            visibility = context.getString(R.string.owned) + " | ";
        } else if (owner != null) {
            visibility = context.getString(R.string.shared_by) + " " + owner.name + " | ";
        } else {
            visibility = context.getString(R.string.shared) + " | ";
        }

        String notes = null;
        // An allowed server is reported not monitored only when advanced filters are on and
        // monitored is false, and then it gets a note. A server not allowed is always not
        // monitored, and its note depends on ownership: owned servers get only_shared_servers and
        // shared ones get not_licensed_for_shared.
        if (server.allowed) {
            if (advancedFilters && !server.monitored) {
                visibility += context.getString(R.string.not_monitored);
                notes = context.getString(R.string.ignored_in_advanced_filters);
            } else {
                visibility += context.getString(R.string.monitored);
            }
        } else {
            visibility += context.getString(R.string.not_monitored);
            if (server.owned) {
                notes = context.getString(R.string.only_shared_servers);
            } else {
                notes = context.getString(R.string.not_licensed_for_shared);
            }
        }

        textVisibility.setText(visibility);
        // notes stays null for an allowed server that counts as monitored, which hides the notes
        // view; both branches set visibility because rows are recycled.
        if (notes != null) {
            textNotes.setVisibility(View.VISIBLE);
            textNotes.setText(notes);
        } else {
            textNotes.setVisibility(View.GONE);
        }
    }

    /**
     * Only stores the flag; nothing here refreshes the list.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !disabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return !disabled;
    }
}
