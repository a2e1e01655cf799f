/*
 * Part of the connect library's stand-in: an SSH shell with a pty (MINA SSHD), its output handed to
 * the TerminalSink and its end to closed.
 */
package kangou.stubs;

import io.obnetro.gomobile.connect.Terminal;
import io.obnetro.gomobile.connect.TerminalSink;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.common.channel.PtyMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(Terminal.class)
public class ShadowTerminal {
    private Ssh ssh;
    private ChannelShell shell;

    static Terminal open(Ssh ssh, String term, long cols, long rows, TerminalSink sink) throws Exception {
        ChannelShell ch = ssh.session.createShellChannel();
        ch.setPtyType(term);
        ch.setPtyColumns((int) cols);
        ch.setPtyLines((int) rows);
        // the tty modes a terminal asks for: echo, CR typed as Enter becomes NL, NL goes out as CR NL
        ch.setPtyModes(Map.of(PtyMode.ECHO, 1, PtyMode.ICRNL, 1, PtyMode.ONLCR, 1));
        OutputStream out = new OutputStream() {
            @Override public void write(int b) { sink.output(new byte[] {(byte) b}); }
            @Override public void write(byte[] b, int off, int len) { sink.output(Arrays.copyOfRange(b, off, off + len)); }
        };
        ch.setOut(out);
        ch.setErr(out);
        try {
            ch.open().verify(Ssh.WAIT);
        } catch (Exception e) {
            ssh.close();
            throw e;
        }
        ch.addCloseFutureListener(f -> {
            ssh.close();
            sink.closed("");
        });
        Terminal t = new Terminal();
        ShadowTerminal s = Shadow.extract(t);
        s.ssh = ssh;
        s.shell = ch;
        return t;
    }

    @Implementation
    protected void write(byte[] data) throws IOException {
        shell.getInvertedIn().write(data);
        shell.getInvertedIn().flush();
    }

    @Implementation
    protected void resize(long columns, long rows) throws IOException {
        shell.sendWindowChange((int) columns, (int) rows);
    }

    @Implementation
    protected void close() {
        shell.close(false);
        ssh.close();
    }
}
