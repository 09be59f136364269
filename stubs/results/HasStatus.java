/* Stand-in for the Play services Result interface. */
package results;

import com.google.android.gms.common.api.Status;

public interface HasStatus {
	Status getStatus();
}
