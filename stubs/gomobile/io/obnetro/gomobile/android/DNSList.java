/*
 * Stand-in for the mesh VPN engine's list of host DNS servers (a native Go AAR that can't be had
 * here).
 */
package io.obnetro.gomobile.android;

import java.util.ArrayList;
import java.util.List;

public final class DNSList {
    final List<String> servers = new ArrayList<>();

    public void add(String server) throws Exception {
        servers.add(server);
    }
}
