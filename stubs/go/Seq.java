/*
 * Stand-in for gomobile's go.Seq runtime, which loads the Go library's native code. Nothing native
 * loads on this JVM, so these members only keep the calls of the bindings in src/main/java/branorix
 * working; their native methods are replaced by the shadows in stubs/phone.
 */
package go;

public abstract class Seq {
    public static void touch() {}

    public static void incGoRef(int refnum, Object object) {}

    public static void trackGoRef(int refnum, Object object) {}

    public interface Proxy {
        int incRefnum();
    }
}
