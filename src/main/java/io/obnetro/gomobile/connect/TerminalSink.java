/*
 * Receives terminal output bytes from Go and a message when the terminal closes.
 */
package io.obnetro.gomobile.connect;

public interface TerminalSink {

    void output(byte[] data);

    void closed(String reason);
}
