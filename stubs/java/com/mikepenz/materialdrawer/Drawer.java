/*
 * Stands in for MaterialDrawer 2.x's Drawer builder (not served): build() wraps the activity's
 * content in a support-v4 DrawerLayout with a ListView of the items, and gives the Result, which
 * opens from the toolbar button, hands item clicks on and keeps the selection.
 */
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.Arrays;

public class Drawer {
    private Activity activity;
    private Toolbar toolbar;
    private int header, selected;
    private boolean toggle, translucent, headerDivider = true;
    private Bundle saved;
    private OnDrawerItemClickListener listener;
    private final ArrayList<IDrawerItem> items = new ArrayList<IDrawerItem>();

    public interface OnDrawerItemClickListener {
        void onItemClick(AdapterView parent, View view, int position, long id, IDrawerItem drawerItem);
    }

    public Drawer withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Drawer withToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public Drawer withHeader(int headerLayout) {
        header = headerLayout;
        return this;
    }

    /** Whether the toolbar's navigation button opens and closes the drawer. */
    public Drawer withActionBarDrawerToggle(boolean toggle) {
        this.toggle = toggle;
        return this;
    }

    public Drawer withTranslucentStatusBar(boolean translucentStatusBar) {
        translucent = translucentStatusBar;
        return this;
    }

    public Drawer withHeaderDivider(boolean headerDivider) {
        this.headerDivider = headerDivider;
        return this;
    }

    public Drawer withSavedInstance(Bundle savedInstanceState) {
        saved = savedInstanceState;
        return this;
    }

    public Drawer addDrawerItems(IDrawerItem... drawerItems) {
        items.addAll(Arrays.asList(drawerItems));
        return this;
    }

    public Drawer withOnDrawerItemClickListener(OnDrawerItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    /** Selects the item at this position (headers not counted). */
    public Drawer withSelectedItem(int position) {
        selected = position;
        return this;
    }

    public Result build() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View main = content.getChildAt(0);
        content.removeView(main);
        DrawerLayout layout = new DrawerLayout(activity);
        layout.addView(main);
        ListView list = new ListView(activity);
        list.setBackgroundColor(Color.WHITE);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setHeaderDividersEnabled(headerDivider);
        if (header != 0)
            list.addHeaderView(activity.getLayoutInflater().inflate(header, list, false), null, false);
        list.setAdapter(new ArrayAdapter<IDrawerItem>(activity, android.R.layout.simple_list_item_activated_1, items) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                IDrawerItem item = getItem(position);
                if (!(item instanceof PrimaryDrawerItem)) {
                    view = new View(getContext());
                    view.setMinimumHeight(1);
                    view.setBackgroundColor(Color.LTGRAY);
                    return view;
                }
                TextView text = (TextView) super.getView(position, view instanceof TextView ? view : null, parent);
                text.setText(((PrimaryDrawerItem) item).name);
                text.setCompoundDrawablesWithIntrinsicBounds(((PrimaryDrawerItem) item).icon, 0, 0, 0);
                return text;
            }

            @Override
            public boolean isEnabled(int position) {
                return getItem(position) instanceof PrimaryDrawerItem;
            }
        });
        // The width is fixed at 280dp, while the library fits the drawer width to the screen.
        layout.addView(list, new DrawerLayout.LayoutParams((int) (280 * activity.getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        content.addView(layout);
        if (translucent)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        Result result = new Result(layout, list, listener, saved == null ? selected : saved.getInt("drawer_selection"));
        // The library builds an ActionBarDrawerToggle that syncs and animates the toolbar's
        // navigation icon. Here the button only gets a click listener, and no icon is set.
        if (toggle)
            toolbar.setNavigationOnClickListener(result);
        return result;
    }

    public static class Result implements AdapterView.OnItemClickListener, View.OnClickListener {
        private final DrawerLayout layout;
        private final ListView list;
        private final OnDrawerItemClickListener listener;
        private int selected;

        Result(DrawerLayout layout, ListView list, OnDrawerItemClickListener listener, int selected) {
            this.layout = layout;
            this.list = list;
            this.listener = listener;
            this.selected = selected;
            list.setOnItemClickListener(this);
            list.setItemChecked(selected + list.getHeaderViewsCount(), true);
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            IDrawerItem item = (IDrawerItem) parent.getItemAtPosition(position);
            position -= list.getHeaderViewsCount();
            if (((PrimaryDrawerItem) item).checkable)
                selected = position;
            else
                list.setItemChecked(selected + list.getHeaderViewsCount(), true);
            layout.closeDrawer(list);
            // The library skips a null listener. Here, a click with no listener set throws
            // NullPointerException.
            listener.onItemClick(parent, view, position, id, item);
        }

        public void onClick(View view) {
            if (layout.isDrawerOpen(list))
                layout.closeDrawer(list);
            else
                layout.openDrawer(list);
        }

        public Bundle saveInstanceState(Bundle outState) {
            outState.putInt("drawer_selection", selected);
            return outState;
        }
    }
}
