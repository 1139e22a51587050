/*
 * Binds library entries from a cursor into rows with a title, a summary and a checkbox showing the
 * entry's monitored flag. The server name is added to the summary only when DatabaseHelper
 * reported more than one server at the time the adapter was built.
 */
package com.torlatra.nuvuefree.cache;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torlatra.nuvuefree.R;

public class CheckboxAdapter extends CursorAdapter {
    private DatabaseHelper imageCache = null;
    private LayoutInflater inflater = null;
    private int serverCount = 0;

    public CheckboxAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        imageCache = DatabaseHelper.getInstance(context);
        inflater = LayoutInflater.from(context);
        // Counted once here, so servers added or removed later don't change whether names are
        // shown until a new adapter is made.
        serverCount = imageCache.countServers();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.checkbox_row_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        LibraryEntry entry = new LibraryEntry(cursor);
        Server server = null;
        if (serverCount > 1) {
            server = imageCache.getServer(entry.serverId);
        }

        TextView textTitle = (TextView) view.findViewById(R.id.text_title);
        TextView textSummary = (TextView) view.findViewById(R.id.text_summary);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);

        textTitle.setText(entry.title);
        // With several servers this reads, for example, "Movies | Home"; if getServer finds no
        // server, only the section title shows.
        if (server != null) {
            textSummary.setText(entry.librarySectionTitle + " | " + server.name);
        } else {
            textSummary.setText(entry.librarySectionTitle);
        }
        checkbox.setChecked(entry.monitored);
    }
}
