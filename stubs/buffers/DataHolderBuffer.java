/* Stand-in for the Play services data buffer over a DataHolder. */
package buffers;

import com.google.android.gms.common.data.DataHolder;

public class DataHolderBuffer {
	protected final DataHolder dataHolder;

	public DataHolderBuffer(DataHolder dataHolder) {
		this.dataHolder = dataHolder;
	}
}
