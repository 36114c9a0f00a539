package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the generic Wi-Fi camera box (on a phone, the device at gateway 192.168.52.1). A
 * run chooses the model ("WMS010", "WF060Three", "WF070SJ" or any other), dual or not, and the
 * "WxH" resolutions; the commands change its state; GET /stream is MJPEG at the current
 * resolution; GET /device/events stays open and carries the events a run triggers.
 */
public class WifiCameraStandIn extends DeviceStandIn {
    public final String model;
    public final boolean dual;
    public final List<String> resolutions;
    public String version = "2.1.0";
    public volatile String resolution;
    public volatile int channel = 1;
    public volatile int exposure;
    public volatile String wifiName = "WIFI-CAMERA";
    public volatile String password = "12345678";
    public volatile boolean lowPower;
    public volatile boolean detached;
    /** How many times the app has opened GET /stream. */
    public volatile int streamRequests;
    private final List<OutputStream> eventStreams = new CopyOnWriteArrayList<>();

    public WifiCameraStandIn(String model, boolean dual, String... resolutions) {
        this.model = model;
        this.dual = dual;
        this.resolutions = Arrays.asList(resolutions);
        resolution = resolutions.length > 0 ? resolutions[0] : null;
    }

    @Override
    protected void routes() {
        json("/device/info", b -> {
            JSONObject o = new JSONObject();
            o.put("model", model);
            o.put("version", version);
            o.put("resolutions", resolutions);
            o.put("resolution", resolution);
            o.put("channel", channel);
            o.put("dual", dual);
            o.put("stream", "http://127.0.0.1:" + port() + "/stream");
            return o;
        });
        json("/device/resolution", b -> {
            boolean known = resolutions.contains(b.getString("resolution"));
            if (known) resolution = b.getString("resolution");
            return ok(known);
        });
        json("/device/wifi", b -> {
            wifiName = b.getString("name");
            password = b.getString("password");
            return ok(true);
        });
        json("/device/channel", b -> {
            int c = b.getIntValue("channel");
            if (c >= 1 && c <= 13) channel = c;
            return ok(c >= 1 && c <= 13);
        });
        json("/device/exposure", b -> {
            String action = b.getString("action");
            exposure = "add".equals(action) ? exposure + 1 : "reduce".equals(action) ? exposure - 1 : 0;
            return ok(true);
        });
        server.createContext("/stream", this::stream);
        server.createContext("/device/events", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, 0);
            eventStreams.add(ex.getResponseBody());
        });
    }

    private void stream(HttpExchange ex) throws IOException {
        streamRequests++;
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            String r;
            while (!detached && (r = resolution) != null) {
                String[] wh = r.split("x");
                byte[] jpeg = frame(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), exposure);
                write(out, "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n");
                out.write(jpeg);
                write(out, "\r\n");
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the stream
        }
    }

    /**
     * How many event streams the app holds open.
     */
    public int eventListeners() {
        return eventStreams.size();
    }

    private void event(JSONObject e) {
        for (OutputStream out : eventStreams) {
            try {
                write(out, e.toJSONString() + "\n");
                out.flush();
            } catch (IOException x) {
                eventStreams.remove(out);
            }
        }
    }

    private static JSONObject named(String event) {
        JSONObject o = new JSONObject();
        o.put("event", event);
        return o;
    }

    /**
     * Sent only while the camera is attached; carries the low-power state.
     */
    public void heartbeat() {
        if (detached) return;
        JSONObject o = named("heartbeat");
        o.put("lowPower", lowPower);
        event(o);
    }

    public void detach() {
        detached = true;
        event(named("detach"));
    }

    public void attach() {
        detached = false;
    }

    /**
     * A key on the device: "photo", "record", "scaleBig" or "scaleSmall".
     */
    public void pressKey(String key) {
        event(named(key));
    }

    /**
     * The device changes its resolution by itself and tells the app.
     */
    public void changeResolution(String r) {
        resolution = r;
        JSONObject o = named("resolution");
        o.put("resolution", r);
        event(o);
    }
}
