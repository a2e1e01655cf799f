/*
 * Mutable connection description held in Go: host, port, user, password, private key, passphrase
 * and via, each read and written through native accessors. Connect.openSFTP and openTerminal take
 * it as their destination. Because the fields live in Go, equals, hashCode and toString call every
 * getter, so each call crosses into native code and reflects the values at that moment, not at
 * construction.
 */
package io.obnetro.gomobile.connect;

import go.Seq;

public final class Target implements Seq.Proxy {
    static { Connect.touch(); }

    private final int refnum;
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Allocates a new Go value; fields keep Go zero values until a setter runs.
     */
    public Target() { this.refnum = __NewTarget(); Seq.trackGoRef(refnum, this); }
    private static native int __NewTarget();

    /**
     * Adopts a refnum that Go already owns, as Connect.newTarget returns.
     */
    Target(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    public final native String getHost();
    public final native void setHost(String v);

    /**
     * A long, because gomobile carries Go int as Java long.
     */
    public final native long getPort();
    public final native void setPort(long v);

    public final native String getUser();
    public final native void setUser(String v);

    public final native String getPassword();
    public final native void setPassword(String v);

    public final native String getPrivateKey();
    public final native void setPrivateKey(String v);

    public final native String getPassphrase();
    public final native void setPassphrase(String v);

    public final native String getVia();
    public final native void setVia(String v);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Target)) {
            return false;
        }
        Target that = (Target)o;
        // String fields compare null-safely: two nulls match, a single null does not, and
        // otherwise String.equals decides.
        String host = this.getHost();
        String hostOther = that.getHost();
        if (host == null) {
            if (hostOther != null) { return false; }
        } else if (!host.equals(hostOther)) { return false; }

        // Any mismatch returns false at once, so later getters, each a native call, are skipped.
        if (this.getPort() != that.getPort()) { return false; }

        String user = this.getUser();
        String userOther = that.getUser();
        if (user == null) {
            if (userOther != null) { return false; }
        } else if (!user.equals(userOther)) { return false; }

        String password = this.getPassword();
        String passwordOther = that.getPassword();
        if (password == null) {
            if (passwordOther != null) { return false; }
        } else if (!password.equals(passwordOther)) { return false; }

        String privateKey = this.getPrivateKey();
        String privateKeyOther = that.getPrivateKey();
        if (privateKey == null) {
            if (privateKeyOther != null) { return false; }
        } else if (!privateKey.equals(privateKeyOther)) { return false; }

        String passphrase = this.getPassphrase();
        String passphraseOther = that.getPassphrase();
        if (passphrase == null) {
            if (passphraseOther != null) { return false; }
        } else if (!passphrase.equals(passphraseOther)) { return false; }

        String via = this.getVia();
        String viaOther = that.getVia();
        if (via == null) {
            if (viaOther != null) { return false; }
        } else if (!via.equals(viaOther)) { return false; }

        return true;
    }

    /**
     * Hashes the same seven fields equals compares, in the same order, so equal targets get equal
     * hashes; the port is boxed to a Long inside the array.
     */
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {
            this.getHost(),
            this.getPort(),
            this.getUser(),
            this.getPassword(),
            this.getPrivateKey(),
            this.getPassphrase(),
            this.getVia()
        });
    }

    /**
     * Writes each field as Name:value followed by a comma, so the last field also ends in a comma
     * before the brace, e.g. Target{Host:h,Port:22,...,Via:null,}; a null getter prints as null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Target").append("{");
        b.append("Host:").append(this.getHost()).append(",");
        b.append("Port:").append(this.getPort()).append(",");
        b.append("User:").append(this.getUser()).append(",");
        b.append("Password:").append(this.getPassword()).append(",");
        b.append("PrivateKey:").append(this.getPrivateKey()).append(",");
        b.append("Passphrase:").append(this.getPassphrase()).append(",");
        b.append("Via:").append(this.getVia()).append(",");
        return b.append("}").toString();
    }
}
