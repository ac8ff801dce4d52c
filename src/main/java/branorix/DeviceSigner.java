/*
 * Signing contract that native pairing and session calls take from Java.
 */
package branorix;

// DeviceSigner supplies a device public key and signatures over SHA-256 digests.
public interface DeviceSigner {
	byte[] publicKeyDER() throws Exception;

	byte[] signSHA256(byte[] digest) throws Exception;

}
