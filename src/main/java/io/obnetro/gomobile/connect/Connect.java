/*
 * Static entry points into a native Go library bound through gomobile's Seq runtime: factories for
 * Scope, KnownHosts and Target, openers for FTP, SFTP and terminal sessions, and key and gate
 * helpers. Loading the class runs Seq.touch and then _init, and every other class in the package
 * calls Connect.touch in its own static block so that this setup runs before any native call. Most
 * openers take a Scope, a KnownHosts, a Target and a HostKeyAsker. Go values come back as
 * refnum-backed proxies, and callbacks reach the Go side through the Java interfaces.
 */
package io.obnetro.gomobile.connect;

import go.Seq;

public abstract class Connect  {
    private Connect() {} // uninstantiable
    
    static { Seq.touch(); _init(); }
    
    private static native void _init();
    
    /**
     * Has no body: calling it only forces the static block above to run.
     */
    public static void touch() {}
    
    public static native String deviceCall(String managementUrl, String privateKey, String action, String body) throws Exception;
    /**
     * Paired with setErrCancelled, and getErrOutOfScope with setErrOutOfScope; each pair reads and
     * replaces one package-level value that all callers share.
     */
    public static native Exception getErrCancelled();
    
    public static native Exception getErrOutOfScope();
    
    public static native String findGates(Scope scope, KnownHosts knownHosts, String peers, HostKeyAsker asker);
    
    public static native String generateKey(String name, String passphrase) throws Exception;
    public static native KnownHosts newKnownHosts(String path);
    
    public static native Scope newScope(String cidrs, String zone) throws Exception;
    public static native Target newTarget();
    public static native FileSession openFTP(Scope scope, String host, long port, String user, String password) throws Exception;
    public static native FileSession openSFTP(Scope scope, KnownHosts knownHosts, Target target, HostKeyAsker asker) throws Exception;
    public static native Terminal openTerminal(Scope scope, KnownHosts knownHosts, Target target, HostKeyAsker asker, String term, long columns, long rows, TerminalSink sink) throws Exception;
    
    public static native String privateKeyFromConfig(String configPath) throws Exception;
    public static native String gateGrants(Scope scope, KnownHosts knownHosts, String gate, HostKeyAsker asker) throws Exception;
    public static native void setErrCancelled(Exception err);
    
    public static native void setErrOutOfScope(Exception err);
    
    /**
     * Java proxies for Go values that implement the callback interfaces; each holds a refnum into
     * gomobile's object table and forwards its method calls to native code.
     */
    private static final class proxyHostKeyAsker implements Seq.Proxy, HostKeyAsker {
        private final int refnum;
        
        /**
         * Adds a Go-side reference before the refnum is handed back across the boundary, so the
         * object stays alive while Go holds it.
         */
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        /**
         * trackGoRef ties the Go object's lifetime to this Java object, so collecting the proxy
         * lets Go release its side.
         */
        proxyHostKeyAsker(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        public native boolean ask(String host, String keyType, String fingerprint);
    }
    
    private static final class proxyProgress implements Seq.Proxy, Progress {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyProgress(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        public native void progress(long done, long total);
    }
    
    private static final class proxyTerminalSink implements Seq.Proxy, TerminalSink {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyTerminalSink(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        public native void closed(String reason);
        
        public native void output(byte[] data);
    }
    
    /**
     * Declared as a long because gomobile maps Go int to Java long, like the port and size
     * parameters above.
     */
    public static final long GateSSHPort = 2222L;
}
