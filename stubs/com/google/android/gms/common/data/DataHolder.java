/* Stand-in for Play services' DataHolder (shrunk member O0 = status code). */
package com.google.android.gms.common.data;

public final class DataHolder {
	private final int statusCode;
	private boolean closed;

	public DataHolder(int statusCode) {
		this.statusCode = statusCode;
	}

	public int O0() {
		return statusCode;
	}

	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
