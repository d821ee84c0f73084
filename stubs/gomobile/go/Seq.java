/*
 * Stand-in for go.Seq, the Java runtime of gomobile bindings, which the binding in src/main/java/mobile calls. The
 * real runtime loads the engine's native library and keeps native objects alive while Java holds them; this one loads
 * no native library, and with no native side there are no references to keep.
 */
package go;

public final class Seq {
    /**
     * A Java object that stands for a native one.
     */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {}

    public static void touch() {}

    public static void trackGoRef(int refnum, Proxy proxy) {}

    public static void incGoRef(int refnum, Proxy proxy) {}
}
