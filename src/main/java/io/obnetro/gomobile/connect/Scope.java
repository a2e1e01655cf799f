/*
 * Java handle on a Go scope built from cidrs and zone strings, which Connect's openers and gate
 * helpers take as their first argument. contains tests a token or IP against it, and resolve maps
 * a name through Go and throws when Go reports an error.
 */
package io.obnetro.gomobile.connect;

import go.Seq;

public final class Scope implements Seq.Proxy {
    static { Connect.touch(); }

    private final int refnum;
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public Scope(String cidrs, String zone) { this.refnum = __NewScope(cidrs, zone); Seq.trackGoRef(refnum, this); }
    private static native int __NewScope(String cidrs, String zone);

    /**
     * Adopts an existing Go refnum, as Connect.newScope returns.
     */
    Scope(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Scope)) {
            return false;
        }
        Scope that = (Scope)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {
        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Scope").append("{");
        return b.append("}").toString();
    }

    public native boolean contains(String tokenOrIP);

    public native String resolve(String name) throws Exception;
}
