/* Stand-in for the games client-info parcelable (Play services internals): one int written to the parcel. */
package com.google.android.gms.internal.games;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzfr implements Parcelable {
	private final int sdkVersion;

	public zzfr(int sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sdkVersion);
	}
}
