/* Stand-in for Play services' DataHolder: the copy in play-services-base fails this JVM's bytecode verifier
 * (scripts/android-build.sh leaves it out), so this one keeps only the status code and the closed flag. */
package com.google.android.gms.common.data;

public final class DataHolder {
	private final int statusCode;
	private boolean closed;

	public DataHolder(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
