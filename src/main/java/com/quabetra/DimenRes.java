/*
 * Maps dimension names to packed Android resource ids of the kind dimension lookups by id take,
 * using the same 0xPPTTEEEE layout with type byte 0x09 for every field. Three drawer sizing fields
 * are blank finals assigned in the static block, and all others are constant variables. Javac
 * copies constant values into the bytecode of the classes that use them, so changing one of those
 * needs its callers recompiled. The blank finals are instead read from this class at run time.
 */
package com.quabetra;

public final class DimenRes {

    /**
     * Entries follow their own order, not the alphabetical field order. The abc_ and dialog ids
     * lie between 0x00 and 0x2a, and the material_drawer and tool bar ids between 0x2e and 0x3d.
     */
    public static final int abc_action_bar_default_height_material = 0x7f090014;
    public static final int abc_action_bar_default_padding_material = 0x7f090015;
    public static final int abc_action_bar_icon_vertical_padding_material = 0x7f090016;
    public static final int abc_action_bar_progress_bar_size = 0x7f090005;
    public static final int abc_action_bar_stacked_max_height = 0x7f090004;
    public static final int abc_action_bar_stacked_tab_max_width = 0x7f090003;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 0x7f090018;
    public static final int abc_action_bar_subtitle_top_margin_material = 0x7f090017;
    public static final int abc_action_button_min_height_material = 0x7f09001b;
    public static final int abc_action_button_min_width_material = 0x7f09001a;
    public static final int abc_action_button_min_width_overflow_material = 0x7f090019;
    public static final int abc_config_prefDialogWidth = 0x7f090002;
    public static final int abc_control_inset_material = 0x7f090010;
    public static final int abc_control_padding_material = 0x7f090011;
    public static final int abc_dropdownitem_icon_width = 0x7f09000b;
    public static final int abc_dropdownitem_text_padding_left = 0x7f090009;
    public static final int abc_dropdownitem_text_padding_right = 0x7f09000a;
    public static final int abc_panel_menu_list_width = 0x7f090006;
    public static final int abc_search_view_preferred_width = 0x7f090008;
    public static final int abc_search_view_text_min_width = 0x7f090007;
    public static final int abc_text_size_body_1_material = 0x7f090025;
    public static final int abc_text_size_body_2_material = 0x7f090024;
    public static final int abc_text_size_button_material = 0x7f090027;
    public static final int abc_text_size_caption_material = 0x7f090026;
    public static final int abc_text_size_display_1_material = 0x7f09001f;
    public static final int abc_text_size_display_2_material = 0x7f09001e;
    public static final int abc_text_size_display_3_material = 0x7f09001d;
    public static final int abc_text_size_display_4_material = 0x7f09001c;
    public static final int abc_text_size_headline_material = 0x7f090020;
    public static final int abc_text_size_large_material = 0x7f090028;
    public static final int abc_text_size_medium_material = 0x7f090029;
    public static final int abc_text_size_menu_material = 0x7f090023;
    public static final int abc_text_size_small_material = 0x7f09002a;
    public static final int abc_text_size_subhead_material = 0x7f090022;
    public static final int abc_text_size_subtitle_material_toolbar = 0x7f090013;
    public static final int abc_text_size_title_material = 0x7f090021;
    public static final int abc_text_size_title_material_toolbar = 0x7f090012;
    public static final int dialog_fixed_height_major = 0x7f09000e;
    public static final int dialog_fixed_height_minor = 0x7f09000f;
    public static final int dialog_fixed_width_major = 0x7f09000c;
    public static final int dialog_fixed_width_minor = 0x7f09000d;
    /**
     * The light variant is entry 0x00 and the dark variant 0x01, reversed from the order the
     * fields are declared.
     */
    public static final int disabled_alpha_material_dark = 0x7f090001;
    public static final int disabled_alpha_material_light = 0x7f090000;
    /**
     * The drawer item ids run 0x32 to 0x3c without a break in the order they are declared, so a
     * new entry placed among them would shift nothing here but must take a free index.
     */
    public static final int material_drawer_item_padding = 0x7f090032;
    public static final int material_drawer_item_primary = 0x7f090033;
    public static final int material_drawer_item_primary_icon_padding = 0x7f090034;
    public static final int material_drawer_item_primary_icon_padding_right = 0x7f090035;
    public static final int material_drawer_item_primary_text = 0x7f090036;
    public static final int material_drawer_item_secondary = 0x7f090037;
    public static final int material_drawer_item_secondary_icon = 0x7f090038;
    public static final int material_drawer_item_secondary_icon_padding = 0x7f090039;
    public static final int material_drawer_item_secondary_icon_padding_right = 0x7f09003a;
    public static final int material_drawer_item_secondary_text = 0x7f09003b;
    public static final int material_drawer_item_section_text = 0x7f09003c;
    /**
     * This field gets entry 0x2f in the static block, next to material_drawer_width at 0x2e, and
     * both come just before material_drawer_padding (0x30).
     */
    public static final int material_drawer_margin;
    public static final int material_drawer_padding = 0x7f090030;
    public static final int material_drawer_vertical_padding = 0x7f090031;
    public static final int material_drawer_width;
    /**
     * Assigned 0x3d in the static block, this is the entry right after
     * material_drawer_item_section_text (0x3c) and the highest in this class.
     */
    public static final int tool_bar_top_padding;

    static {
        // Each blank final must get exactly one assignment here: leaving one out or assigning one
        // twice is a compile error. The three assignments can be in any order, since none reads
        // another.
        material_drawer_margin = 0x7f09002f;
        material_drawer_width = 0x7f09002e;
        tool_bar_top_padding = 0x7f09003d;
    }
}
