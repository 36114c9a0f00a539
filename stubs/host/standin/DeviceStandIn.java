package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Base of the Wi-Fi camera stand-ins: an HTTP server on 127.0.0.1 that becomes the app's device
 * address (System property "wifi.device.host"), JSON answers, and generated JPEG frames.
 */
public abstract class DeviceStandIn {
    protected HttpServer server;
    private int frameNo;

    interface Answer {
        Object answer(JSONObject body) throws Exception;
    }

    protected abstract void routes();

    /**
     * Starts on a free port and points the app at it.
     */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        routes();
        server.start();
        System.setProperty("wifi.device.host", "127.0.0.1:" + port());
    }

    /**
     * The app keeps this address, so it never falls back to the real gateway.
     */
    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    protected void json(String path, Answer a) {
        server.createContext(path, ex -> {
            try {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] out = JSON.toJSONString(a.answer(text.isEmpty() ? new JSONObject() : JSON.parseObject(text)))
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
    }

    protected static JSONObject ok(boolean ok) {
        JSONObject o = new JSONObject();
        o.put("ok", ok);
        return o;
    }

    /**
     * A frame of the given size: a background whose brightness follows the exposure step and a
     * bar that moves from frame to frame.
     */
    protected synchronized byte[] frame(int width, int height, int exposure) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int level = Math.max(0, Math.min(255, 128 + exposure * 32));
        g.setColor(new Color(level / 3, level, level / 2));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillRect(frameNo++ * 16 % width, 0, width / 16 + 1, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    protected static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    protected static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
