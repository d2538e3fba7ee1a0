// Stand-in support (not part of the app): the small HTTP/1.0 listener shared by the stand-ins of
// the board's web server (Board, port 8080), the update server (UpdateServer) and the licence server
// (LicenceServer). It listens on 127.0.0.1 only, reads one request per connection and hands its
// method, path, query and body to serve(); the connection closes after the answer.
package com.fenverio.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class HttpStandin implements Closeable {

    public static final String HOST = "127.0.0.1";

    private final int port;
    private ServerSocket server;
    // the connections being answered (a stream lasts until the client or close() ends it)
    private final Set<Socket> open = new HashSet<Socket>();

    protected HttpStandin(int port) {
        this.port = port;
    }

    /** Answers one request; the output is closed afterwards. */
    protected abstract void serve(String method, String path, Map<String, String> query, byte[] body,
                                  OutputStream out) throws IOException;

    public int getPort() {
        return port;
    }

    public String getBaseUrl() {
        return "http://" + HOST + ":" + port;
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
        final ServerSocket listening = server;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket socket = listening.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }, getClass().getSimpleName() + "-request");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, getClass().getSimpleName() + ":" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public synchronized void close() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        server = null;
        synchronized (open) {
            for (Socket socket : open) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            open.clear();
        }
    }

    private void handle(Socket socket) {
        synchronized (open) {
            open.add(socket);
        }
        try {
            InputStream in = socket.getInputStream();
            String head = readHead(in);
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            if (request.length < 2) return;
            int length = 0;
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(lines[i].substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n < 0) break;
                read += n;
            }
            String target = request[1];
            int mark = target.indexOf('?');
            String path = mark < 0 ? target : target.substring(0, mark);
            Map<String, String> query = new LinkedHashMap<String, String>();
            if (mark >= 0) {
                for (String pair : target.substring(mark + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (pair.isEmpty()) continue;
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            serve(request[0], path, query, body, socket.getOutputStream());
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (open) {
                open.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while (matched < 4 && (b = in.read()) != -1) {
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Writes a whole answer: status line, type, length and body. */
    protected static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(head.getBytes(StandardCharsets.ISO_8859_1));
        answer.write(body);
        out.write(answer.toByteArray());
        out.flush();
    }

    protected static void respondText(OutputStream out, int status, String text) throws IOException {
        respond(out, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
