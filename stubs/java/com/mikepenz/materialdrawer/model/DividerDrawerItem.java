/* Stands in for MaterialDrawer 2.x's divider item (not served). */
package com.mikepenz.materialdrawer.model;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/**
 * The library's divider accepts an identifier, but this stub has no setter, so it always returns
 * -1.
 */
public class DividerDrawerItem implements IDrawerItem {
    public int getIdentifier() {
        return -1;
    }
}
