/*
 * Maps view and option names to packed Android resource ids of the kind findViewById takes, with
 * type byte 0x0b for every field. The ids with initializers are constant variables inlined into
 * callers. The fields badge, icon and name are blank finals given values in the static block, so
 * they are read at run time.
 */
package com.quabetra;

public final class IdRes {

    public static final int action_bar = 0x7f0b0045;
    public static final int action_bar_activity_content = 0x7f0b0003;
    public static final int action_bar_container = 0x7f0b0044;
    public static final int action_bar_root = 0x7f0b0040;
    public static final int action_bar_spinner = 0x7f0b0002;
    public static final int action_bar_subtitle = 0x7f0b0033;
    public static final int action_bar_title = 0x7f0b0032;
    public static final int action_context_bar = 0x7f0b0046;
    public static final int action_menu_divider = 0x7f0b0005;
    public static final int action_menu_presenter = 0x7f0b0006;
    public static final int action_mode_bar = 0x7f0b0042;
    public static final int action_mode_bar_stub = 0x7f0b0041;
    public static final int action_mode_close_button = 0x7f0b0034;
    public static final int activity_chooser_view_content = 0x7f0b0035;
    /**
     * Several names here hold consecutive entries: always 0x14, collapseActionView 0x15, ifRoom
     * 0x16, never 0x17, withText 0x18, then dialog 0x19 and dropdown 0x1a.
     */
    public static final int always = 0x7f0b0014;
    /**
     * Set to 0x88 in the static block, inside the drawer run: drawer_layout 0x85, content_layout
     * 0x86, name 0x87, badge 0x88, divider 0x89, slider_layout 0x8a.
     */
    public static final int badge;
    public static final int beginning = 0x7f0b001b;
    public static final int checkbox = 0x7f0b003d;
    public static final int collapseActionView = 0x7f0b0015;
    public static final int content_layout = 0x7f0b0086;
    public static final int decor_content_parent = 0x7f0b0043;
    public static final int default_activity_button = 0x7f0b0038;
    public static final int dialog = 0x7f0b0019;
    public static final int disableHome = 0x7f0b000d;
    public static final int divider = 0x7f0b0089;
    public static final int drawer_layout = 0x7f0b0085;
    public static final int dropdown = 0x7f0b001a;
    public static final int edit_query = 0x7f0b0047;
    public static final int end = 0x7f0b001c;
    public static final int expand_activities_button = 0x7f0b0036;
    public static final int expanded_menu = 0x7f0b003c;
    public static final int home = 0x7f0b0000;
    public static final int homeAsUp = 0x7f0b000e;
    /**
     * Set to 0x3a in the static block, between list_item (0x39) and title (0x3b).
     */
    public static final int icon;
    public static final int ifRoom = 0x7f0b0016;
    public static final int image = 0x7f0b0037;
    public static final int listMode = 0x7f0b000a;
    public static final int list_item = 0x7f0b0039;
    public static final int middle = 0x7f0b001d;
    public static final int never = 0x7f0b0017;
    public static final int name;
    public static final int none = 0x7f0b000f;
    public static final int normal = 0x7f0b000b;
    public static final int progress_circular = 0x7f0b0007;
    public static final int progress_horizontal = 0x7f0b0008;
    public static final int radio = 0x7f0b003f;
    /**
     * The search ids take entries 0x48 to 0x52 in an order of their own. For example,
     * search_go_btn (0x51) comes after submit_area (0x50) by entry, though the fields are listed
     * differently.
     */
    public static final int search_badge = 0x7f0b0049;
    public static final int search_bar = 0x7f0b0048;
    public static final int search_button = 0x7f0b004a;
    public static final int search_close_btn = 0x7f0b004f;
    public static final int search_edit_frame = 0x7f0b004b;
    public static final int search_go_btn = 0x7f0b0051;
    public static final int search_mag_icon = 0x7f0b004c;
    public static final int search_plate = 0x7f0b004d;
    public static final int search_src_text = 0x7f0b004e;
    public static final int search_voice_btn = 0x7f0b0052;
    public static final int shortcut = 0x7f0b003e;
    public static final int showCustom = 0x7f0b0010;
    public static final int showHome = 0x7f0b0011;
    public static final int showTitle = 0x7f0b0012;
    public static final int slider_layout = 0x7f0b008a;
    public static final int split_action_bar = 0x7f0b0004;
    public static final int submit_area = 0x7f0b0050;
    public static final int tabMode = 0x7f0b000c;
    public static final int title = 0x7f0b003b;
    public static final int up = 0x7f0b0001;
    public static final int useLogo = 0x7f0b0013;
    public static final int withText = 0x7f0b0018;
    public static final int wrap_content = 0x7f0b0009;

    static {
        // Since these three are not constant expressions, code comparing a view id against them
        // must use if/else tests rather than switch case labels.
        badge = 0x7f0b0088;
        icon = 0x7f0b003a;
        name = 0x7f0b0087;
    }
}
