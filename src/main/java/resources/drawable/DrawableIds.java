/*
 * Holds one drawable resource id, assigned in the static initializer.
 */
package resources.drawable;

public final class DrawableIds {

	public static final int abc_vector_test;

	static {
		abc_vector_test = 2131230856;
	}
}
