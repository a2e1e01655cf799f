/*
 * Java handle on an interactive Go terminal created by Connect.openTerminal, which also takes the
 * TerminalSink that receives its output. Input goes in through write, size changes go through
 * resize, and close ends the terminal.
 */
package io.obnetro.gomobile.connect;

import go.Seq;

public final class Terminal implements Seq.Proxy {
    static { Connect.touch(); }

    private final int refnum;
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Adopts the refnum that openTerminal returns.
     */
    Terminal(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public Terminal() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Terminal)) {
            return false;
        }
        Terminal that = (Terminal)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {
        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Terminal").append("{");
        return b.append("}").toString();
    }

    public native void write(byte[] data) throws Exception;

    /**
     * Columns and rows cross into Go as Go int, hence long.
     */
    public native void resize(long columns, long rows) throws Exception;

    public native void close();
}
