/*
 * Maps string names to packed Android resource ids of the kind that string lookups by id take,
 * with type byte 0x0c for every field. The abc_ strings take entries 0x00 to 0x0f. The
 * AndroidIconics group takes 0x16 to 0x21 and the materialdrawer group 0x23 to 0x2e, with app_name
 * at 0x22 between them. The two drawer strings are blank finals set in the static block, so they
 * are read at run time rather than inlined.
 */
package com.quabetra;

public final class StringRes {

    /**
     * The abc_ entries are not in field order: abc_action_mode_done is 0x00, and the home
     * description is 0x01.
     */
    public static final int abc_action_bar_home_description = 0x7f0c0001;
    public static final int abc_action_bar_home_description_format = 0x7f0c0005;
    public static final int abc_action_bar_home_subtitle_description_format = 0x7f0c0006;
    public static final int abc_action_bar_up_description = 0x7f0c0002;
    public static final int abc_action_menu_overflow_description = 0x7f0c0003;
    public static final int abc_action_mode_done = 0x7f0c0000;
    public static final int abc_activity_chooser_view_see_all = 0x7f0c000d;
    public static final int abc_activitychooserview_choose_application = 0x7f0c000c;
    public static final int abc_searchview_description_clear = 0x7f0c0009;
    public static final int abc_searchview_description_query = 0x7f0c0008;
    public static final int abc_searchview_description_search = 0x7f0c0007;
    public static final int abc_searchview_description_submit = 0x7f0c000a;
    public static final int abc_searchview_description_voice = 0x7f0c000b;
    public static final int abc_shareactionprovider_share_with = 0x7f0c000f;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0c000e;
    public static final int abc_toolbar_collapse_description = 0x7f0c0004;
    /**
     * With entry 0x22, this lies between the two library groups, after library_AndroidIconics_year
     * (0x21) and before define_materialdrawer (0x23).
     */
    public static final int app_name = 0x7f0c0022;
    public static final int define_AndroidIconics = 0x7f0c0016;
    public static final int define_materialdrawer = 0x7f0c0023;
    /**
     * Set to 0x30 in the static block, with drawer_open at 0x2f, so open comes first by entry even
     * though it is declared second.
     */
    public static final int drawer_close;
    public static final int drawer_open;
    /**
     * The library_* ids are read only by resource name, not through these fields. Their
     * entry order (0x17 to 0x21 and 0x24 to 0x2e) follows packaging, not field order.
     */
    public static final int library_AndroidIconics_author = 0x7f0c0017;
    public static final int library_AndroidIconics_authorWebsite = 0x7f0c0018;
    public static final int library_AndroidIconics_isOpenSource = 0x7f0c001e;
    public static final int library_AndroidIconics_libraryDescription = 0x7f0c001a;
    public static final int library_AndroidIconics_libraryName = 0x7f0c0019;
    public static final int library_AndroidIconics_libraryVersion = 0x7f0c001b;
    public static final int library_AndroidIconics_libraryWebsite = 0x7f0c001c;
    public static final int library_AndroidIconics_licenseId = 0x7f0c001d;
    public static final int library_AndroidIconics_owner = 0x7f0c0020;
    public static final int library_AndroidIconics_repositoryLink = 0x7f0c001f;
    public static final int library_AndroidIconics_year = 0x7f0c0021;
    public static final int library_materialdrawer_author = 0x7f0c0024;
    public static final int library_materialdrawer_authorWebsite = 0x7f0c0025;
    public static final int library_materialdrawer_isOpenSource = 0x7f0c002b;
    public static final int library_materialdrawer_libraryDescription = 0x7f0c0027;
    public static final int library_materialdrawer_libraryName = 0x7f0c0026;
    public static final int library_materialdrawer_libraryVersion = 0x7f0c0028;
    public static final int library_materialdrawer_libraryWebsite = 0x7f0c0029;
    public static final int library_materialdrawer_licenseId = 0x7f0c002a;
    public static final int library_materialdrawer_owner = 0x7f0c002d;
    public static final int library_materialdrawer_repositoryLink = 0x7f0c002c;
    public static final int library_materialdrawer_year = 0x7f0c002e;

    static {
        // These two hold the highest entries in the class, 0x2f and 0x30, so any string id added
        // with an initializer above must avoid both values.
        drawer_close = 0x7f0c0030;
        drawer_open = 0x7f0c002f;
    }
}
