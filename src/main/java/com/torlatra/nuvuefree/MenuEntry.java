package com.torlatra.nuvuefree;

/**
 * One row of the main menu. titleResId is what is displayed, url is opened on a tap and
 * fallbackUrl, if set, is tried when url cannot be opened.
 */
class MenuEntry {
    final MainActivity activity;
    public final int titleResId;
    public final String url;
    public final String fallbackUrl;
    public final int iconResId;
    
    public MenuEntry(final MainActivity mainActivity,
        final int labelResourceId,
        final String url,
        final String fallbackUrl,
        final int iconResourceId) {
        
        this.activity = mainActivity;
        this.titleResId = labelResourceId;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        this.iconResId = iconResourceId;
    }
}
