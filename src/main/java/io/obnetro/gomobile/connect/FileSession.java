/*
 * Java handle on a Go file session returned by Connect.openFTP or openSFTP, covering remote
 * listing, transfer, mkdir, rename, removal and public key management. Every operation is native
 * and acts on the Go object named by refnum; failures surface as thrown Exceptions. Transfers
 * report their progress through a Progress callback.
 */
package io.obnetro.gomobile.connect;

import go.Seq;

public final class FileSession implements Seq.Proxy {
    static { Connect.touch(); }

    private final int refnum;
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a refnum that Go already created, as an opener returns; the public no-arg constructor
     * instead asks Go for a fresh value through __New.
     */
    FileSession(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public FileSession() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof FileSession)) {
            return false;
        }
        FileSession that = (FileSession)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {
        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FileSession").append("{");
        return b.append("}").toString();
    }

    public native String home();

    public native void close() throws Exception;

    public native void cancel();

    public native void mkdir(String path) throws Exception;

    public native void rename(String from, String to) throws Exception;
    /**
     * Returns the listing as one String produced by Go, as home and listPublicKeys do, not as a
     * Java collection.
     */
    public native String list(String path) throws Exception;

    /**
     * The Progress object is passed into Go, which calls progress with done and total counts
     * during the transfer.
     */
    public native void upload(String local, String remote, Progress progress) throws Exception;

    public native void download(String remote, String local, Progress progress) throws Exception;

    public native void remove(String path, boolean recursive) throws Exception;

    public native String listPublicKeys() throws Exception;

    public native boolean hasPublicKey(String publicKey) throws Exception;

    public native void installPublicKey(String publicKey) throws Exception;

    public native long removePublicKey(String publicKey) throws Exception;
}
