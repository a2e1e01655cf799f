/*
 * Stand-in for the phone's VPN (a device: plain stand-in): a Robolectric shadow of
 * VpnService.Builder that records the interface the app configures and has establish() hand back
 * a descriptor. A phone refuses loopback routes; this one takes them, because the settings point
 * the mesh at this machine and the test servers listen on 127.0.0.1.
 */
package kangou.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The interface of the last establish(): addresses, routes and DNS servers as "a/p" and "a". */
    public static volatile List<String> lastAddresses = new ArrayList<>(), lastRoutes = new ArrayList<>(), lastDns = new ArrayList<>();

    @RealObject private VpnService.Builder real;
    private final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), dns = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(InetAddress a, int prefix) {
        addresses.add(a.getHostAddress() + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress a, int prefix) {
        routes.add(a.getHostAddress() + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String a) {
        dns.add(a);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        lastAddresses = new ArrayList<>(addresses);
        lastRoutes = new ArrayList<>(routes);
        lastDns = new ArrayList<>(dns);
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Resetter
    public static void reset() {
        lastAddresses = new ArrayList<>();
        lastRoutes = new ArrayList<>();
        lastDns = new ArrayList<>();
    }
}
