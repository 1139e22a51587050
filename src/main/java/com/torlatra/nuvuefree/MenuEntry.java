package com.torlatra.nuvuefree;

/**
 * One row of the main menu. titleResId is what is displayed, while label is kept only for
 * debugging.
 */
class MenuEntry {
    final MainActivity activity;
    public final int titleResId;
    public final String label;
    public final String id;
    public final int iconResId;
    
    public MenuEntry(final MainActivity mainActivity,
        final int labelResourceId,
        final String debugLabel,
        final String idString,
        final int iconResourceId) {
        
        this.activity = mainActivity;
        this.titleResId = labelResourceId;
        this.label = debugLabel;
        this.id = idString;
        this.iconResId = iconResourceId;
    }
}
