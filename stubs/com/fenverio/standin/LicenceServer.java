// Stand-in for the vendor's licence server (a remote service, not part of this repository), for
// tests and the start command. It listens on 127.0.0.1 (port 8091) and answers ScanDevice's
// device-code query (/Home/Equip/index/id/<bssid>/ap/<board code>) with a refusal: the code is
// never "1", so the licence check stays in force. It records the queries it gets.
package com.fenverio.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LicenceServer extends HttpStandin {

    public static final int PORT = 8091;
    private static final String QUERY_PATH = "/Home/Equip/index/id/";

    private final List<String> requests = new ArrayList<String>();

    public LicenceServer() {
        super(PORT);
    }

    /** The paths queried so far, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    @Override
    protected void serve(String method, String path, Map<String, String> query, byte[] body, OutputStream out)
            throws IOException {
        synchronized (this) {
            requests.add(path);
        }
        if (path.startsWith(QUERY_PATH)) {
            respond(out, 200, "application/json",
                    "{\"code\":\"0\",\"msg\":\"device not licensed\"}".getBytes("UTF-8"));
        } else {
            respondText(out, 404, "unknown path");
        }
    }
}
