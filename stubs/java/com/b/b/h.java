/* Stands in for the navigation drawer library's item click callback (MaterialDrawer 2.x, obfuscated). */
package com.b.b;

import android.view.View;
import android.widget.AdapterView;

import com.b.b.b.a.b;

public interface h {
    void a(AdapterView parent, View view, int position, long id, b item);
}
