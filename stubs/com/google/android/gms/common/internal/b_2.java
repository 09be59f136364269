/* Stand-in for Play services' client base (shrunk name), for its sign-out callback type. */
package com.google.android.gms.common.internal;

public final class b_2 {

	public interface e_2 {
		void a();
	}
}
