/*
 * Maps layout names to packed Android resource ids of the kind that layout inflation by id takes,
 * with type byte 0x03 for every field. The abc_ layouts take entries 0x00 to 0x16 in the order
 * they are declared. The drawer layouts take entries 0x2e to 0x36, and all of them except
 * drawer_item_section are set in the static block.
 */
package com.quabetra;

public final class LayoutRes {

    public static final int abc_action_bar_title_item = 0x7f030000;
    public static final int abc_action_bar_up_container = 0x7f030001;
    public static final int abc_action_bar_view_list_nav_layout = 0x7f030002;
    public static final int abc_action_menu_item_layout = 0x7f030003;
    public static final int abc_action_menu_layout = 0x7f030004;
    public static final int abc_action_mode_bar = 0x7f030005;
    public static final int abc_action_mode_close_item_material = 0x7f030006;
    public static final int abc_activity_chooser_view = 0x7f030007;
    public static final int abc_activity_chooser_view_include = 0x7f030008;
    public static final int abc_activity_chooser_view_list_item = 0x7f030009;
    public static final int abc_expanded_menu_layout = 0x7f03000a;
    public static final int abc_list_menu_item_checkbox = 0x7f03000b;
    public static final int abc_list_menu_item_icon = 0x7f03000c;
    public static final int abc_list_menu_item_layout = 0x7f03000d;
    public static final int abc_list_menu_item_radio = 0x7f03000e;
    public static final int abc_popup_menu_item_layout = 0x7f03000f;
    public static final int abc_screen_content_include = 0x7f030010;
    public static final int abc_screen_simple = 0x7f030011;
    public static final int abc_screen_simple_overlay_action_mode = 0x7f030012;
    public static final int abc_screen_toolbar = 0x7f030013;
    public static final int abc_search_dropdown_item_icons_2line = 0x7f030014;
    public static final int abc_search_view = 0x7f030015;
    public static final int abc_simple_dropdown_hint = 0x7f030016;
    public static final int drawer;
    public static final int drawer_item_divider;
    public static final int drawer_item_footer;
    public static final int drawer_item_header;
    public static final int drawer_item_primary;
    public static final int drawer_item_secondary;
    /**
     * With entry 0x35, this field keeps an initializer while its neighbours 0x34 and 0x36 are
     * assigned in the static block. Both forms hold the same kind of id, but only this one is
     * inlined into callers at compile time.
     */
    public static final int drawer_item_section = 0x7f030035;
    public static final int drawer_slider;
    public static final int support_simple_spinner_dropdown_item = 0x7f030048;

    static {
        // None of these values may clash with 0x7f030035, which drawer_item_section already holds
        // and which is the only drawer layout id fixed outside this block.
        drawer = 0x7f03002e;
        drawer_item_divider = 0x7f030030;
        drawer_item_footer = 0x7f030031;
        drawer_item_header = 0x7f030032;
        drawer_item_primary = 0x7f030033;
        drawer_item_secondary = 0x7f030034;
        drawer_slider = 0x7f030036;
    }
}
