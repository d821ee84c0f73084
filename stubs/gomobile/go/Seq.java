/*
 * Stand-in for go.Seq, the Java runtime of gomobile bindings, which the binding in src/main/java/mobile calls. The
 * real runtime loads the engine's native library and passes objects across the boundary; this one loads no native
 * library and only counts the references that the Java side holds to each native object.
 */
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    /**
     * A Java object that stands for a native one.
     */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> goRefs = new ConcurrentHashMap<>();

    private Seq() {}

    public static void touch() {}

    public static void trackGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    public static void incGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }
}
