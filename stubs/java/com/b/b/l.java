/*
 * Stands in for the navigation drawer library's built drawer (MaterialDrawer 2.x Drawer.Result,
 * obfuscated): opens from the toolbar button, hands item clicks on, keeps the selection.
 */
package com.b.b;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.b.b.b.a.b;
import com.b.b.b.c;

public class l implements AdapterView.OnItemClickListener, View.OnClickListener {
    private final DrawerLayout layout;
    private final ListView list;
    private final h listener;
    private int selected;

    l(DrawerLayout layout, ListView list, h listener, int selected) {
        this.layout = layout;
        this.list = list;
        this.listener = listener;
        this.selected = selected;
        list.setOnItemClickListener(this);
        list.setItemChecked(selected + list.getHeaderViewsCount(), true);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        b item = (b) parent.getItemAtPosition(position);
        position -= list.getHeaderViewsCount();
        if (((c) item).selectable)
            selected = position;
        else
            list.setItemChecked(selected + list.getHeaderViewsCount(), true);
        layout.closeDrawer(list);
        listener.a(parent, view, position, id, item);
    }

    public void onClick(View view) {
        if (layout.isDrawerOpen(list))
            layout.closeDrawer(list);
        else
            layout.openDrawer(list);
    }

    public Bundle a(Bundle outState) {
        outState.putInt("drawer_selection", selected);
        return outState;
    }
}
