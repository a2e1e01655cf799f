/*
 * Java handle on a Go known-hosts store created from a file path. It is passed, together with a
 * HostKeyAsker, to Connect's openers and gate helpers. The static block calls Connect.touch so the
 * library is initialised before __NewKnownHosts runs.
 */
package io.obnetro.gomobile.connect;

import go.Seq;

public final class KnownHosts implements Seq.Proxy {
    static { Connect.touch(); }

    private final int refnum;
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public KnownHosts(String path) { this.refnum = __NewKnownHosts(path); Seq.trackGoRef(refnum, this); }
    private static native int __NewKnownHosts(String path);

    /**
     * Package-private: adopts a refnum Go already owns, such as the result of
     * Connect.newKnownHosts.
     */
    KnownHosts(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof KnownHosts)) {
            return false;
        }
        KnownHosts that = (KnownHosts)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {
        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("KnownHosts").append("{");
        return b.append("}").toString();
    }
}
