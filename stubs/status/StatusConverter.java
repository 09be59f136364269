/* Stand-in for the Play services status-code helper. */
package status;

import com.google.android.gms.common.api.Status;

public final class StatusConverter {

	public static Status fromCode(int statusCode) {
		return new Status(statusCode);
	}
}
