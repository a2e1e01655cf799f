/*
 * Callback Go invokes to ask whether a host key should be accepted.
 */
package io.obnetro.gomobile.connect;

public interface HostKeyAsker {

    boolean ask(String host, String keyType, String fingerprint);
}
