/*
 * Holds integer ids for dimension resources, one public static final field per dimension, so code
 * can look a dimension up by its id.
 */
package resources.dimen;

public final class DimenIds {

	/**
	 * Fields with an initializer like this one are compile-time constants, so other classes that
	 * use them get the value copied in when compiled.
	 */
	public static final int compat_button_inset_horizontal_material = 2131165310;

	public static final int compat_button_inset_vertical_material = 2131165311;

	public static final int compat_button_padding_horizontal_material = 2131165312;

	public static final int compat_button_padding_vertical_material = 2131165313;

	public static final int compat_control_corner_material = 2131165314;

	public static final int compat_notification_large_icon_max_height = 2131165315;

	public static final int compat_notification_large_icon_max_width = 2131165316;

	/**
	 * These three have no initializer and get their values in the static block below, so they are
	 * not compile-time constants: other classes read them at run time instead of inlining them,
	 * and they cannot serve as switch case labels.
	 */
	public static final int fastscroll_default_thickness;

	public static final int fastscroll_margin;

	public static final int fastscroll_minimum_range;

	public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165331;

	public static final int item_touch_helper_swipe_escape_max_velocity = 2131165332;

	public static final int item_touch_helper_swipe_escape_velocity = 2131165333;

	public static final int notification_action_icon_size = 2131165334;

	public static final int notification_action_text_size = 2131165335;

	public static final int notification_big_circle_margin = 2131165336;

	public static final int notification_content_margin_start = 2131165337;

	public static final int notification_large_icon_height = 2131165338;

	public static final int notification_large_icon_width = 2131165339;

	public static final int notification_main_column_padding_top = 2131165340;

	public static final int notification_media_narrow_margin = 2131165341;

	public static final int notification_right_icon_size = 2131165342;

	public static final int notification_right_side_padding_top = 2131165343;

	public static final int notification_small_icon_background_padding = 2131165344;

	public static final int notification_small_icon_size_as_large = 2131165345;

	public static final int notification_subtext_size = 2131165346;

	public static final int notification_top_pad = 2131165347;

	public static final int notification_top_pad_large_text = 2131165348;

	static {
		// Each blank final must be assigned exactly once here; the compiler rejects the class if
		// one is missed or set twice.
		fastscroll_default_thickness = 2131165320;
		fastscroll_margin = 2131165321;
		fastscroll_minimum_range = 2131165322;
	}
}
