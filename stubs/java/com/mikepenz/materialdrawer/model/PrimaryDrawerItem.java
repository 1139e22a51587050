/* Stands in for MaterialDrawer 2.x's primary item (not served): name, icon, identifier. */
package com.mikepenz.materialdrawer.model;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class PrimaryDrawerItem implements IDrawerItem {
    public int name, icon;
    public boolean checkable = true;
    private int identifier = -1;

    /**
     * This takes only a resource id, while the library also accepts a String here.
     */
    public PrimaryDrawerItem withName(int nameRes) {
        name = nameRes;
        return this;
    }

    public PrimaryDrawerItem withIcon(int iconRes) {
        icon = iconRes;
        return this;
    }

    public PrimaryDrawerItem withIdentifier(int identifier) {
        this.identifier = identifier;
        return this;
    }

    public PrimaryDrawerItem withCheckable(boolean checkable) {
        this.checkable = checkable;
        return this;
    }

    public int getIdentifier() {
        return identifier;
    }
}
