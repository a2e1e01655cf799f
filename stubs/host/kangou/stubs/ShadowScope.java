/*
 * Part of the connect library's stand-in: the mesh's scope. Addresses count when they lie in one
 * of its CIDRs, names when they lie in its zone; anything else is ErrOutOfScope.
 */
package kangou.stubs;

import io.obnetro.gomobile.connect.Scope;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Scope.class)
public class ShadowScope {
    private final List<String> cidrs = new ArrayList<>();
    private String zone = "";

    @Implementation
    protected void __constructor__(String cidrs, String zone) {
        for (String c : cidrs.split(",")) if (!c.isBlank()) this.cidrs.add(c.trim());
        this.zone = zone == null ? "" : zone.trim().replaceAll("\\.$", "");
    }

    private static boolean literal(String s) {
        return s.matches("[0-9.]+") || s.contains(":");
    }

    @Implementation
    protected boolean contains(String tokenOrIP) {
        String s = tokenOrIP.trim();
        if (!literal(s)) return !zone.isEmpty() && (s.equals(zone) || s.endsWith("." + zone));
        try {
            byte[] a = InetAddress.getByName(s).getAddress();
            for (String c : cidrs) {
                String[] p = c.split("/");
                byte[] n = InetAddress.getByName(p[0]).getAddress();
                int bits = p.length > 1 ? Integer.parseInt(p[1]) : n.length * 8;
                if (n.length != a.length) continue;
                int shift = a.length * 8 - bits;
                if (new BigInteger(1, a).shiftRight(shift).equals(new BigInteger(1, n).shiftRight(shift))) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Implementation
    protected String resolve(String name) throws Exception {
        if (!contains(name)) throw ShadowConnect.ERR_OUT_OF_SCOPE;
        return literal(name.trim()) ? name.trim() : InetAddress.getByName(name.trim()).getHostAddress();
    }
}
