/* Stand-in for Play services' Drive Contents: a parameter type only. */
package com.google.android.gms.drive;

public final class Contents {
}
