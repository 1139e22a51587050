/* Stands in for the navigation drawer library's primary item (MaterialDrawer 2.x, obfuscated): name, icon, identifier. */
package com.b.b.b;

import com.b.b.b.a.b;

public class c implements b {
    public int name, icon;
    public boolean selectable = true;
    private int identifier = -1;

    public c c(int nameRes) {
        name = nameRes;
        return this;
    }

    public c b(int iconRes) {
        icon = iconRes;
        return this;
    }

    public c a(int identifier) {
        this.identifier = identifier;
        return this;
    }

    public c a(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    public int a() {
        return identifier;
    }
}
