/*
 * Two row kinds, group start and group item, followed by COUNT.
 */
package com.torlatra.nuvuefree.ui;

public enum RecentItemType {
    GROUP_START,
    GROUP_ITEM,
    COUNT
}
