/*
 * Stand-in for gomobile's Java runtime (go.Seq). The real one is part of a native Go AAR that can't
 * be had here; this keeps only what the bound classes call: the Proxy type and the reference
 * bookkeeping, which has nothing to track without a Go side.
 */
package go;

public class Seq {
    private Seq() {}

    /** A Java object that stands for a Go value, named by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** Loads the runtime; nothing to load in the stand-in. */
    public static void touch() {}

    public static void incGoRef(int refnum, Proxy p) {}

    public static void trackGoRef(int refnum, Proxy p) {}
}
