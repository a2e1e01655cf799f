/*
 * Callback Go invokes during FileSession transfers, passing done and total counts.
 */
package io.obnetro.gomobile.connect;

public interface Progress {

    void progress(long done, long total);
}
