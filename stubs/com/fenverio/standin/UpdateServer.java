// Stand-in for the maker's update server (a remote service, not part of this repository), for tests
// and the start command. It listens on 127.0.0.1 (port 8090) and answers UpdateManager's requests:
// - /Home/UpgradeMobile/index/appid/<id>/mobileid/<id>/: the version JSON of the app file it holds;
// - /Home/UpgradeDevice/index/broadid/<board id>/mobileid/<id>/: that of the board file held for
//   that board id;
// - /files/<name>: the file itself.
// The JSON (version, url, type, versionName, fileMD5, broadid) is computed from the files when they
// are published (the MD5 of their bytes); "null" when no file is held for the request.
package com.fenverio.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateServer extends HttpStandin {

    public static final int PORT = 8090;
    private static final String APP_PATH = "/Home/UpgradeMobile/index/appid/";
    private static final String BOARD_PATH = "/Home/UpgradeDevice/index/broadid/";
    private static final String FILES_PATH = "/files/";

    private final File dir;
    private String appEntry;
    private final Map<String, String> boardEntries = new HashMap<String, String>();
    private final List<String> requests = new ArrayList<String>();

    /** Holds its files in a new temporary folder. */
    public UpdateServer() throws IOException {
        this(Files.createTempDirectory("update-server").toFile());
    }

    public UpdateServer(File dir) {
        super(PORT);
        this.dir = dir;
    }

    /**
     * Holds an app file (saved as app-&lt;version&gt;.apk) for every app id; type is "Auto" or
     * "Manual". Returns the file as held: changing it afterwards makes it differ from its MD5.
     */
    public synchronized File publishApp(int version, String versionName, String type, byte[] content)
            throws IOException {
        File file = save("app-" + version + ".apk", content);
        appEntry = entry(file, version, versionName, type, null);
        return file;
    }

    /** Holds a board file (upgrade-&lt;version&gt;.bin) for one board id (UpdateManager's broadid). */
    public synchronized File publishBoard(String broadId, int version, String versionName, String type,
                                          byte[] content) throws IOException {
        File file = save("upgrade-" + version + ".bin", content);
        boardEntries.put(broadId, entry(file, version, versionName, type, broadId));
        return file;
    }

    /** The paths requested so far, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    @Override
    protected void serve(String method, String path, Map<String, String> query, byte[] body, OutputStream out)
            throws IOException {
        String answer;
        synchronized (this) {
            requests.add(path);
            if (path.startsWith(APP_PATH)) {
                answer = appEntry;
            } else if (path.startsWith(BOARD_PATH)) {
                answer = boardEntries.get(path.substring(BOARD_PATH.length()).split("/")[0]);
            } else if (path.startsWith(FILES_PATH)) {
                File file = new File(dir, new File(path).getName());
                if (file.isFile()) {
                    respond(out, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    respondText(out, 404, "no such file");
                }
                return;
            } else {
                respondText(out, 404, "unknown path");
                return;
            }
        }
        respond(out, 200, "application/json", (answer == null ? "null" : answer).getBytes(StandardCharsets.UTF_8));
    }

    private File save(String name, byte[] content) throws IOException {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content);
        } finally {
            out.close();
        }
        return file;
    }

    private static String entry(File file, int version, String versionName, String type, String broadId)
            throws IOException {
        return "{\"version\":\"" + version + "\",\"url\":\"" + FILES_PATH + file.getName()
                + "\",\"type\":\"" + type + "\",\"versionName\":\"" + versionName
                + "\",\"fileMD5\":\"" + md5(Files.readAllBytes(file.toPath()))
                + "\",\"broadid\":\"" + (broadId == null ? "" : broadId) + "\"}";
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
