/* Stand-in for Play services' result holder (shrunk name): b = set result, a = set failed result. */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;

public interface e_2 {
	void b(Object result);

	void a(Status status);
}
