/*
 * Part of the connect library's stand-in: a Target's fields, kept in the shadow (the Go struct).
 */
package kangou.stubs;

import io.obnetro.gomobile.connect.Target;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Target.class)
public class ShadowTarget {
    String host = "", user = "", password = "", privateKey = "", passphrase = "", via = "";
    long port;

    @Implementation protected String getHost() { return host; }
    @Implementation protected void setHost(String v) { host = v == null ? "" : v; }
    @Implementation protected long getPort() { return port; }
    @Implementation protected void setPort(long v) { port = v; }
    @Implementation protected String getUser() { return user; }
    @Implementation protected void setUser(String v) { user = v == null ? "" : v; }
    @Implementation protected String getPassword() { return password; }
    @Implementation protected void setPassword(String v) { password = v == null ? "" : v; }
    @Implementation protected String getPrivateKey() { return privateKey; }
    @Implementation protected void setPrivateKey(String v) { privateKey = v == null ? "" : v; }
    @Implementation protected String getPassphrase() { return passphrase; }
    @Implementation protected void setPassphrase(String v) { passphrase = v == null ? "" : v; }
    @Implementation protected String getVia() { return via; }
    @Implementation protected void setVia(String v) { via = v == null ? "" : v; }
}
