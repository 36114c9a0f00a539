// Stands in for the app's web server (HttpPresenter's getuid, statistics and uploadappdumplog) on 127.0.0.1.
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class AppServer {
    public static final int CODE_OK = 0;
    public static final int CODE_BAD_BODY = 1;
    public static final int CODE_BAD_MD5 = 2;
    public static final int CODE_REFUSED = 3;

    public static class Upload {
        public final Map<String, String> fields = new HashMap<>();
        public String fileKey;
        public String fileName;
        public byte[] data;
        public int code;
    }

    /** phone (its getuid JSON without the app's name and version, keys sorted) -> sn */
    public final Map<String, String> uids = Collections.synchronizedMap(new HashMap<>());
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    /** every upload read, with the code answered (0 only when its file matched logmd5) */
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    /** set by a run to have every upload refused, as a busy or failing server would */
    public volatile boolean refuseUploads;
    private HttpServer server;

    public AppServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php/api/phone/getuid", ex -> {
            try {
                JSONObject phone = JSONObject.parseObject(new String(read(ex), StandardCharsets.UTF_8));
                phone.remove("appname");
                phone.remove("appver");
                String key = new JSONObject(new TreeMap<>(phone)).toJSONString();
                String sn;
                synchronized (uids) {
                    sn = uids.get(key);
                    if (sn == null) {
                        int n = uids.size() + 1;
                        sn = String.format("%04d-%04d-%04d", n / 100000000, n / 10000 % 10000, n % 10000);
                        uids.put(key, sn);
                    }
                }
                JSONObject answer = new JSONObject();
                answer.put("code", CODE_OK);
                answer.put("sn", sn);
                send(ex, answer);
            } catch (Exception e) {
                send(ex, code(CODE_BAD_BODY));
            }
        });
        server.createContext("/index.php/api/phone/statistics", ex -> {
            try {
                reports.add(Objects.requireNonNull(JSONObject.parseObject(new String(read(ex), StandardCharsets.UTF_8))));
                send(ex, code(CODE_OK));
            } catch (Exception e) {
                send(ex, code(CODE_BAD_BODY));
            }
        });
        server.createContext("/index.php/api/app/uploadappdumplog", ex -> {
            Upload upload;
            try {
                upload = multipart(ex.getRequestHeaders().getFirst("Content-Type"), read(ex));
            } catch (Exception e) {
                send(ex, code(CODE_BAD_BODY));
                return;
            }
            upload.code = refuseUploads ? CODE_REFUSED : upload.data == null ? CODE_BAD_BODY
                    : md5(upload.data).equalsIgnoreCase(upload.fields.get("logmd5")) ? CODE_OK : CODE_BAD_MD5;
            uploads.add(upload);
            send(ex, code(upload.code));
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject code(int code) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        return o;
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, JSONObject answer) throws IOException {
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Splits a multipart/form-data body: text parts become fields, the part with a filename becomes the file. */
    private static Upload multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Upload upload = new Upload();
        int at = text.indexOf(boundary);
        while (at >= 0 && !text.startsWith("--", at + boundary.length())) {
            int headEnd = text.indexOf("\r\n\r\n", at);
            int next = text.indexOf("\r\n" + boundary, headEnd);
            String head = text.substring(at + boundary.length(), headEnd);
            String name = param(head, "name");
            String fileName = param(head, "filename");
            byte[] data = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            if (fileName == null) {
                upload.fields.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                upload.fileKey = name;
                upload.fileName = fileName;
                upload.data = data;
            }
            at = next + 2;
        }
        return upload;
    }

    private static String param(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        i += key.length() + 4;
        return head.substring(i, head.indexOf('"', i));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
