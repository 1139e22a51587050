/* Stands in for MaterialDrawer 2.x's drawer item interface (not served). */
package com.mikepenz.materialdrawer.model.interfaces;

/**
 * Declares only getIdentifier, whereas the library's interface also has members such as isEnabled
 * and isSelected.
 */
public interface IDrawerItem {
    int getIdentifier();
}
