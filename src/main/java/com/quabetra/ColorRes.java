/*
 * Maps color names to packed 32-bit Android resource ids, the kind that color lookups by id take,
 * with no methods or other state. Each value has the form 0xPPTTEEEE: package byte 0x7f, a type
 * byte that every field here shares (0x08), and a 16-bit entry index, so 0x7f080067 is entry 0x67
 * of that type. Most fields are constant variables fixed at compile time. The material_drawer text
 * and selection fields are blank finals set in the static initializer, so their values exist only
 * once the class is initialized.
 */
package com.quabetra;

public final class ColorRes {

	/**
	 * Fields are in alphabetical order, not entry order. For example,
	 * abc_input_method_navigation_guard is entry 0x03, while its neighbours are 0x67 and 0x69.
	 * Each id must stay unique within the type, since two names with one id would resolve to the
	 * same color.
	 */
	public static final int abc_background_cache_hint_selector_material_dark = 0x7f080067;
	public static final int abc_background_cache_hint_selector_material_light = 0x7f080068;
	public static final int abc_input_method_navigation_guard = 0x7f080003;
	public static final int abc_primary_text_disable_only_material_dark = 0x7f080069;
	public static final int abc_primary_text_disable_only_material_light = 0x7f08006a;
	public static final int abc_primary_text_material_dark = 0x7f08006b;
	public static final int abc_primary_text_material_light = 0x7f08006c;
	public static final int abc_search_url_text = 0x7f08006d;
	/**
	 * The three url text states take entries 0x00 (normal), 0x02 (pressed) and 0x01 (selected), so
	 * pressed is not entry 0x01 even though it follows normal in the list.
	 */
	public static final int abc_search_url_text_normal = 0x7f080000;
	public static final int abc_search_url_text_pressed = 0x7f080002;
	public static final int abc_search_url_text_selected = 0x7f080001;
	public static final int abc_secondary_text_material_dark = 0x7f08006e;
	public static final int abc_secondary_text_material_light = 0x7f08006f;
	/**
	 * The dark and light pairs do not keep one order: accent puts dark at 0x0f and light at 0x0e,
	 * while background_floating puts dark at 0x06 and light at 0x07.
	 */
	public static final int accent_material_dark = 0x7f08000f;
	public static final int accent_material_light = 0x7f08000e;
	public static final int background_floating_material_dark = 0x7f080006;
	public static final int background_floating_material_light = 0x7f080007;
	public static final int background_material_dark = 0x7f080004;
	public static final int background_material_light = 0x7f080005;
	public static final int bright_foreground_disabled_material_dark = 0x7f080016;
	public static final int bright_foreground_disabled_material_light = 0x7f080017;
	public static final int bright_foreground_inverse_material_dark = 0x7f080018;
	public static final int bright_foreground_inverse_material_light = 0x7f080019;
	public static final int bright_foreground_material_dark = 0x7f080014;
	public static final int bright_foreground_material_light = 0x7f080015;
	public static final int button_material_dark = 0x7f080010;
	public static final int button_material_light = 0x7f080011;
	public static final int dim_foreground_disabled_material_dark = 0x7f08001c;
	public static final int dim_foreground_disabled_material_light = 0x7f08001d;
	public static final int dim_foreground_material_dark = 0x7f08001a;
	public static final int dim_foreground_material_light = 0x7f08001b;
	public static final int highlighted_text_material_dark = 0x7f080020;
	public static final int highlighted_text_material_light = 0x7f080021;
	public static final int hint_foreground_material_dark = 0x7f08001e;
	public static final int hint_foreground_material_light = 0x7f08001f;
	public static final int link_text_material_dark = 0x7f080022;
	public static final int link_text_material_light = 0x7f080023;
	public static final int material_blue_grey_800 = 0x7f08002e;
	public static final int material_blue_grey_900 = 0x7f08002f;
	public static final int material_blue_grey_950 = 0x7f080030;
	public static final int material_deep_teal_200 = 0x7f08002c;
	public static final int material_deep_teal_500 = 0x7f08002d;
	/**
	 * The material_drawer entries span 0x35 to 0x41. The fields with initializers cover 0x35 to
	 * 0x3b and 0x3f, and the static block fills 0x3c to 0x3e and 0x40 to 0x41.
	 */
	public static final int material_drawer_accent = 0x7f080038;
	public static final int material_drawer_background = 0x7f08003a;
	public static final int material_drawer_divider = 0x7f08003f;
	/**
	 * This is not a constant variable, so javac does not copy its value into other classes and
	 * will not accept it as a switch case label. Code reading it gets the value at run time, after
	 * this class's static initializer has run.
	 */
	public static final int material_drawer_hint_text;
	public static final int material_drawer_icons = 0x7f08003b;
	public static final int material_drawer_primary = 0x7f080035;
	public static final int material_drawer_primary_dark = 0x7f080036;
	public static final int material_drawer_primary_light = 0x7f080037;
	public static final int material_drawer_primary_text;
	public static final int material_drawer_secondary_text;
	public static final int material_drawer_selected;
	public static final int material_drawer_selected_text;
	/**
	 * With entry 0x39, this field sits inside the material_drawer run, between
	 * material_drawer_primary_light (0x37) and material_drawer_background (0x3a).
	 */
	public static final int material_drawer_window_background = 0x7f080039;
	public static final int primary_dark_material_dark = 0x7f08000a;
	public static final int primary_dark_material_light = 0x7f08000b;
	public static final int primary_material_dark = 0x7f080008;
	public static final int primary_material_light = 0x7f080009;
	public static final int primary_text_default_material_dark = 0x7f080026;
	public static final int primary_text_default_material_light = 0x7f080024;
	public static final int primary_text_disabled_material_dark = 0x7f08002a;
	public static final int primary_text_disabled_material_light = 0x7f080028;
	public static final int ripple_material_dark = 0x7f08000c;
	public static final int ripple_material_light = 0x7f08000d;
	public static final int secondary_text_default_material_dark = 0x7f080027;
	public static final int secondary_text_default_material_light = 0x7f080025;
	public static final int secondary_text_disabled_material_dark = 0x7f08002b;
	public static final int secondary_text_disabled_material_light = 0x7f080029;
	public static final int switch_thumb_normal_material_dark = 0x7f080012;
	public static final int switch_thumb_normal_material_light = 0x7f080013;

	static {
		// These assignments run once when ColorRes is first initialized. Each blank final must be
		// assigned exactly once here, or the class will not compile. Their ids lie in entries 0x3c
		// to 0x41, around material_drawer_divider (0x3f).
		material_drawer_hint_text = 0x7f08003e;
		material_drawer_primary_text = 0x7f08003c;
		material_drawer_secondary_text = 0x7f08003d;
		material_drawer_selected = 0x7f080040;
		material_drawer_selected_text = 0x7f080041;
	}

}
