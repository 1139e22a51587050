/* Stands in for the navigation drawer library's divider item (MaterialDrawer 2.x, obfuscated). */
package com.b.b.b;

import com.b.b.b.a.b;

public class a_2 implements b {
    public int a() {
        return -1;
    }
}
