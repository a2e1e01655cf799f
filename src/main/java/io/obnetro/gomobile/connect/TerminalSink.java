/*
 * Receives terminal output bytes from Go and a message when the terminal closes.
 */
package io.obnetro.gomobile.connect;

public interface TerminalSink {

    void output(byte[] p0);

    void closed(String p0);
}
