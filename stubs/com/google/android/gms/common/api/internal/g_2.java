/* Stand-in for Play services' DataHolder result (shrunk name). */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

import results.HasStatus;

public class g_2 implements HasStatus {
	protected final DataHolder dataHolder;
	private final Status status;

	protected g_2(DataHolder dataHolder, Status status) {
		this.dataHolder = dataHolder;
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
