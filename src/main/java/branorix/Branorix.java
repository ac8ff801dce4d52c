/*
 * Static entry points into the native Go library. Loading the class runs Seq.touch and then _init
 * once, before any of these methods can be used. Callers can ask for the default relay, compute a
 * device fingerprint, pair with a code through a relay, or get a Client, either opened fresh for a
 * room or reopened from a saved lookup; both check the computer against its pin.
 */
package branorix;

import go.Seq;

public abstract class Branorix {
static {
	Seq.touch();
	_init();
}

private Branorix() {}

// touch is called from other bound packages to initialize this package
public static void touch() {}

private static native void _init();

public static native String defaultRelay();

public static native String fingerprint(DeviceSigner signer) throws Exception;

public static native Client open(String relay, String room, String clientToken, String pin, DeviceSigner device) throws Exception;

public static native Client openSaved(String relay, String lookup, String pin, DeviceSigner device) throws Exception;

public static native String pair(String payload, String relay, DeviceSigner device) throws Exception;

/**
 * Wraps a signer that lives on the Go side so Java can use it as a DeviceSigner. Seq tracks its
 * refnum from construction onward.
 */
private static final class proxyDeviceSigner implements Seq.Proxy, DeviceSigner {
	private final int refnum;

	@Override public final int incRefnum() {
	    Seq.incGoRef(refnum, this);
	    return refnum;
	}

	proxyDeviceSigner(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	public native byte[] publicKeyDER() throws Exception;
	public native byte[] signSHA256(byte[] digest) throws Exception;
}

}
