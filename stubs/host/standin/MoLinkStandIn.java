/*
 * Keeps the camera's state in public fields that a run reads or sets directly, while the app
 * reaches the same state through the JSON paths added in routes().
 */
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stands in for the MoLink camera (on a phone, the device at gateway 192.168.10.x): the state
 * behind NativeLibs' frames and MoLinkController's answers. A run chooses dual or not, the "W*H"
 * resolutions and, optionally, a parallel list of display names (fake resolutions); it presses the
 * device keys with pressKey. Frames are JPEGs at the current resolution while the preview is on.
 */
public class MoLinkStandIn extends DeviceStandIn {
    public final boolean dual;
    public final List<String> resolutions;
    public final List<String> fakeResolutions;
    public volatile int current;
    public volatile String wifiName = "MOLINK-CAMERA";
    public volatile String password = "12345678";
    public volatile boolean previewing;
    public volatile int reboots;
    private final Queue<String> keys = new ConcurrentLinkedQueue<>();

    public MoLinkStandIn(boolean dual, List<String> resolutions, List<String> fakeResolutions) {
        this.dual = dual;
        this.resolutions = resolutions;
        this.fakeResolutions = fakeResolutions;
    }

    @Override
    protected void routes() {
        json("/molink/state", b -> {
            JSONObject config = new JSONObject();
            config.put("dual", dual);
            config.put("resolutions", resolutions);
            config.put("fakeResolutions", fakeResolutions);
            List<String> pressed = new ArrayList<>();
            for (String k; (k = keys.poll()) != null; ) pressed.add(k);
            JSONObject o = new JSONObject();
            o.put("config", config);
            o.put("keys", pressed);
            return o;
        });
        json("/molink/resolutions", b -> resolutions);
        json("/molink/resolution", b -> {
            int i = resolutions.indexOf(b.getString("resolution"));
            if (i >= 0) current = i;
            return ok(i >= 0);
        });
        json("/molink/resolution/next", b -> {
            current = (current + 1) % resolutions.size();
            return ok(true);
        });
        json("/molink/wifi/name", b -> {
            wifiName = b.getString("name");
            return ok(true);
        });
        json("/molink/wifi/password", b -> {
            password = b.getString("password");
            return ok(true);
        });
        json("/molink/password/clear", b -> {
            password = "";
            return ok(true);
        });
        json("/molink/reboot", b -> {
            reboots++;
            previewing = false;
            return ok(true);
        });
        json("/molink/preview/start", b -> {
            previewing = true;
            return ok(true);
        });
        json("/molink/preview/stop", b -> {
            previewing = false;
            return ok(true);
        });
        server.createContext("/molink/frame", ex -> {
            try {
                if (!previewing) {
                    reply(ex, 204, null);
                    return;
                }
                Thread.sleep(100);
                String[] wh = resolutions.get(current).split("\\*");
                reply(ex, 200, frame(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), 0));
            } catch (InterruptedException e) {
                reply(ex, 500, null);
            }
        });
    }

    /**
     * A key on the device: "photo", "video", "zoomIn" or "zoomOut".
     */
    public void pressKey(String key) {
        keys.add(key);
    }
}
