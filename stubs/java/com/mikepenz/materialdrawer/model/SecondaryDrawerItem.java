/* Stands in for MaterialDrawer 2.x's secondary item (not served). */
package com.mikepenz.materialdrawer.model;

public class SecondaryDrawerItem extends PrimaryDrawerItem {
}
