/*
 * Stands in for the navigation drawer library's builder (MaterialDrawer 2.x Drawer, obfuscated):
 * build() wraps the activity's content in a support-v4 DrawerLayout with a ListView of the items.
 */
package com.b.b;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.b.b.b.a.b;
import com.b.b.b.c;

import java.util.ArrayList;
import java.util.Arrays;

public class a_2 {
    private Activity activity;
    private Toolbar toolbar;
    private int header, selected;
    private boolean toggle, translucent, headerDivider = true;
    private Bundle saved;
    private h listener;
    private final ArrayList<b> items = new ArrayList<b>();

    public a_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    public a_2 a(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public a_2 b(int headerLayout) {
        header = headerLayout;
        return this;
    }

    /** Whether the toolbar's navigation button opens and closes the drawer. */
    public a_2 b(boolean toggle) {
        this.toggle = toggle;
        return this;
    }

    public a_2 a(boolean translucentStatusBar) {
        translucent = translucentStatusBar;
        return this;
    }

    public a_2 c(boolean headerDivider) {
        this.headerDivider = headerDivider;
        return this;
    }

    public a_2 a(Bundle savedInstanceState) {
        saved = savedInstanceState;
        return this;
    }

    public a_2 a(b... drawerItems) {
        items.addAll(Arrays.asList(drawerItems));
        return this;
    }

    public a_2 a(h listener) {
        this.listener = listener;
        return this;
    }

    /** Selects the item at this position (headers not counted). */
    public a_2 c(int position) {
        selected = position;
        return this;
    }

    public l a() {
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
        list.setAdapter(new ArrayAdapter<b>(activity, android.R.layout.simple_list_item_activated_1, items) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                b item = getItem(position);
                if (!(item instanceof c)) {
                    view = new View(getContext());
                    view.setMinimumHeight(1);
                    view.setBackgroundColor(Color.LTGRAY);
                    return view;
                }
                TextView text = (TextView) super.getView(position, view instanceof TextView ? view : null, parent);
                text.setText(((c) item).name);
                text.setCompoundDrawablesWithIntrinsicBounds(((c) item).icon, 0, 0, 0);
                return text;
            }

            @Override
            public boolean isEnabled(int position) {
                return getItem(position) instanceof c;
            }
        });
        layout.addView(list, new DrawerLayout.LayoutParams((int) (280 * activity.getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        content.addView(layout);
        if (translucent)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        l result = new l(layout, list, listener, saved == null ? selected : saved.getInt("drawer_selection"));
        if (toggle)
            toolbar.setNavigationOnClickListener(result);
        return result;
    }
}
