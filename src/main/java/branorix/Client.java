/*
 * Java handle whose lifetime follows a native reference number. Either constructor registers the
 * refnum with Seq, and incRefnum adds a Go reference each time the handle is passed back. The
 * native methods close the session, report the device, and serve the UI from a folder.
 */
package branorix;

// Client is a handle to a session object owned by the Go side.
public final class Client implements go.Seq.Proxy {static { branorix.Branorix.touch(); }

	private final int refnum;

	@Override public final int incRefnum() {
	    go.Seq.incGoRef(refnum, this);
	    return refnum;
	}

	Client(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

	public Client() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }
	private static native int __New();


	/**
	 * No fields are compared, so any two Client objects are equal and share one hash code,
	 * whichever native session they hold.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Client)) {
			return false;
		}
		return true;
	}

	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] { });
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Client").append("{");
		
		return b.append("}").toString();
	}

	public native void close() throws Exception;

	public native void reportDevice(String deviceId, String deviceName);

	public native String startUI(String folder) throws Exception;

}
