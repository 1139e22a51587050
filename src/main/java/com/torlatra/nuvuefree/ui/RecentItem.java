/*
 * Tree node for the recent list; the fragment toggles entries with a non-empty children list as
 * groups.
 */
package com.torlatra.nuvuefree.ui;

import java.util.ArrayList;

import com.torlatra.nuvuefree.cache.MediaItem;

public class RecentItem {
    public RecentItemType itemType = RecentItemType.GROUP_ITEM;
    public RecentGroup group = RecentGroup.UNKNOWN;
    public MediaItem mediaItem = null;
    public ArrayList<RecentItem> children = null;
    public RecentItem parent = null;
}
