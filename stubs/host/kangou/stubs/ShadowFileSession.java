/*
 * Part of the connect library's stand-in: a file session over SFTP (MINA SSHD's SFTP client) or
 * FTP (Apache Commons Net). list answers a JSON array of {name, size, dir, mtime}; transfers report
 * Progress as they go; the public-key calls edit the remote ~/.ssh/authorized_keys (SFTP only).
 */
package kangou.stubs;

import io.obnetro.gomobile.connect.FileSession;
import io.obnetro.gomobile.connect.Progress;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(FileSession.class)
public class ShadowFileSession {
    private Ssh ssh;
    private SftpClient sftp;
    private FTPClient ftp;
    private volatile boolean cancelled;

    static FileSession sftp(Ssh ssh) throws Exception {
        FileSession f = new FileSession();
        ShadowFileSession s = Shadow.extract(f);
        s.ssh = ssh;
        s.sftp = SftpClientFactory.instance().createSftpClient(ssh.session);
        return f;
    }

    static FileSession ftp(String host, int port, String user, String password) throws Exception {
        FTPClient c = new FTPClient();
        c.setConnectTimeout(15_000);
        c.setControlEncoding("UTF-8");
        c.connect(host, port);
        if (!c.login(user, password)) {
            String reply = c.getReplyString().trim();
            c.disconnect();
            throw new Exception("ftp: " + reply);
        }
        c.enterLocalPassiveMode();
        c.setFileType(FTPClient.BINARY_FILE_TYPE);
        FileSession f = new FileSession();
        ((ShadowFileSession) Shadow.extract(f)).ftp = c;
        return f;
    }

    private void ok(boolean done) throws Exception {
        if (!done) throw new Exception("ftp: " + ftp.getReplyString().trim());
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
    }

    @Implementation
    protected String home() {
        try {
            return sftp != null ? sftp.canonicalPath(".") : ftp.printWorkingDirectory();
        } catch (Exception e) {
            return "/";
        }
    }

    @Implementation
    protected String list(String path) throws Exception {
        JSONArray a = new JSONArray();
        if (sftp != null) {
            for (SftpClient.DirEntry e : sftp.readDir(path)) {
                if (e.getFilename().equals(".") || e.getFilename().equals("..")) continue;
                SftpClient.Attributes at = e.getAttributes();
                a.put(new JSONObject().put("name", e.getFilename()).put("size", at.getSize()).put("dir", at.isDirectory())
                        .put("mtime", at.getModifyTime() == null ? "" : time(at.getModifyTime().toMillis())));
            }
        } else {
            FTPFile[] files = ftp.listFiles(path);
            if (files == null) ok(false);
            for (FTPFile f : files) {
                if (f == null || f.getName().equals(".") || f.getName().equals("..")) continue;
                a.put(new JSONObject().put("name", f.getName()).put("size", f.getSize()).put("dir", f.isDirectory())
                        .put("mtime", f.getTimestamp() == null ? "" : time(f.getTimestamp().getTimeInMillis())));
            }
        }
        return a.toString();
    }

    @Implementation
    protected void mkdir(String path) throws Exception {
        if (sftp != null) sftp.mkdir(path); else ok(ftp.makeDirectory(path));
    }

    @Implementation
    protected void rename(String from, String to) throws Exception {
        if (sftp != null) sftp.rename(from, to); else ok(ftp.rename(from, to));
    }

    @Implementation
    protected void remove(String path, boolean recursive) throws Exception {
        if (sftp != null) {
            if (!sftp.stat(path).isDirectory()) { sftp.remove(path); return; }
            if (recursive) for (SftpClient.DirEntry e : sftp.readDir(path))
                if (!e.getFilename().equals(".") && !e.getFilename().equals("..")) remove(path + "/" + e.getFilename(), true);
            sftp.rmdir(path);
        } else {
            FTPFile[] inside = ftp.listFiles(path);
            boolean dir = inside != null && !(inside.length == 1 && inside[0].isFile() && path.endsWith("/" + inside[0].getName()));
            if (!dir || !ftp.changeWorkingDirectory(path)) { ok(ftp.deleteFile(path)); return; }
            ftp.changeToParentDirectory();
            if (recursive) for (FTPFile f : inside)
                if (!f.getName().equals(".") && !f.getName().equals("..")) remove(path + "/" + f.getName(), true);
            ok(ftp.removeDirectory(path));
        }
    }

    private void copy(InputStream in, OutputStream out, long total, Progress p) throws Exception {
        byte[] buf = new byte[32 * 1024];
        long done = 0;
        for (int n; (n = in.read(buf)) > 0; ) {
            if (cancelled) throw new Exception("cancelled");
            out.write(buf, 0, n);
            done += n;
            if (p != null) p.progress(done, total);
        }
    }

    @Implementation
    protected void upload(String local, String remote, Progress progress) throws Exception {
        cancelled = false;
        long total = new java.io.File(local).length();
        try (InputStream in = new FileInputStream(local)) {
            if (sftp != null) {
                try (OutputStream out = sftp.write(remote)) { copy(in, out, total, progress); }
            } else {
                try (OutputStream out = ftp.storeFileStream(remote)) {
                    if (out == null) ok(false);
                    copy(in, out, total, progress);
                }
                ok(ftp.completePendingCommand());
            }
        }
    }

    @Implementation
    protected void download(String remote, String local, Progress progress) throws Exception {
        cancelled = false;
        try (OutputStream out = new FileOutputStream(local)) {
            if (sftp != null) {
                long total = sftp.stat(remote).getSize();
                try (InputStream in = sftp.read(remote)) { copy(in, out, total, progress); }
            } else {
                FTPFile[] f = ftp.listFiles(remote);
                long total = f != null && f.length == 1 ? f[0].getSize() : -1;
                try (InputStream in = ftp.retrieveFileStream(remote)) {
                    if (in == null) ok(false);
                    copy(in, out, total, progress);
                }
                ok(ftp.completePendingCommand());
            }
        }
    }

    @Implementation
    protected void cancel() {
        cancelled = true;
    }

    @Implementation
    protected void close() throws Exception {
        if (sftp != null) { sftp.close(); ssh.close(); }
        else if (ftp.isConnected()) { try { ftp.logout(); } finally { ftp.disconnect(); } }
    }

    // ---- ~/.ssh/authorized_keys ----

    private String keysFile() throws Exception {
        if (sftp == null) throw new Exception("keys: only over SFTP");
        return sftp.canonicalPath(".") + "/.ssh/authorized_keys";
    }

    private List<String> keyLines() throws Exception {
        List<String> lines = new ArrayList<>();
        try (InputStream in = sftp.read(keysFile())) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            for (String l : b.toString(StandardCharsets.UTF_8).split("\n")) if (!l.isBlank()) lines.add(l.trim());
        } catch (org.apache.sshd.sftp.common.SftpException e) {
            // no file yet: no keys
        }
        return lines;
    }

    private void writeKeys(List<String> lines) throws Exception {
        String dir = sftp.canonicalPath(".") + "/.ssh";
        try { sftp.stat(dir); } catch (org.apache.sshd.sftp.common.SftpException e) { sftp.mkdir(dir); }
        try (OutputStream out = sftp.write(keysFile())) {
            out.write((String.join("\n", lines) + (lines.isEmpty() ? "" : "\n")).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String fingerprint(String line) {
        try {
            return KeyUtils.getFingerPrint(PublicKeyEntry.parsePublicKeyEntry(line).resolvePublicKey(null, null, null));
        } catch (Exception e) {
            return "";
        }
    }

    /** JSON array of {type, fingerprint, comment}. */
    @Implementation
    protected String listPublicKeys() throws Exception {
        JSONArray a = new JSONArray();
        for (String l : keyLines()) {
            String[] p = l.split("\\s+", 3);
            a.put(new JSONObject().put("type", p[0]).put("fingerprint", fingerprint(l)).put("comment", p.length > 2 ? p[2] : ""));
        }
        return a.toString();
    }

    @Implementation
    protected boolean hasPublicKey(String publicKey) throws Exception {
        String fp = fingerprint(publicKey);
        for (String l : keyLines()) if (fingerprint(l).equals(fp)) return true;
        return false;
    }

    @Implementation
    protected void installPublicKey(String publicKey) throws Exception {
        if (fingerprint(publicKey).isEmpty()) throw new Exception("keys: not a public key");
        if (hasPublicKey(publicKey)) return;
        List<String> lines = keyLines();
        lines.add(publicKey.trim());
        writeKeys(lines);
    }

    /** Removes the keys whose fingerprint (or whole line) is given; answers how many went. */
    @Implementation
    protected long removePublicKey(String publicKey) throws Exception {
        List<String> lines = keyLines();
        String fp = publicKey.startsWith("SHA256:") ? publicKey : fingerprint(publicKey);
        int before = lines.size();
        lines.removeIf(l -> fingerprint(l).equals(fp));
        if (lines.size() != before) writeKeys(lines);
        return before - lines.size();
    }
}
