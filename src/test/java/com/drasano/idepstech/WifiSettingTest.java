/*
 * Drives the Wi-Fi section of SettingActivity against a WifiCameraStandIn joined through
 * WifiTests. It picks a resolution, sends a new network name and password, and switches the
 * channel, checking each both on screen and in the camera's recorded values. submit is the shared
 * path through the name and password form. It returns the error dialog's text, or null after
 * waiting for the camera to take the values. Setup resets the network, and teardown runs the
 * screen's lifecycle down and leaves the network.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.WifiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasano.idepstech.view.CommonDialog;
import com.torrelin.baselib.config.WifiDeviceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WifiCameraStandIn;
import standin.WifiNetworkStandIn;

/** The settings screen's Wi-Fi parts with a camera, and the channel toggle and name/password rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class WifiSettingTest {
    private WifiCameraStandIn cam;
    private ActivityController<SettingActivity> screen;
    private SettingActivity a;

    @Before
    public void setUp() throws Exception {
        WifiTests.freshNetwork();
    }

    @After
    public void tearDown() throws Exception {
        // No null check, so every test must call open before anything can fail.
        screen.pause().stop().destroy();
        WifiNetworkStandIn.leave();
        if (cam != null) cam.stop();
    }

    private void open() throws Exception {
        cam = WifiTests.joinCamera("WF060Three", false, "1280x720", "640x480");
        screen = Robolectric.buildActivity(SettingActivity.class).setup();
        a = screen.get();
    }

    /** Types into the Wi-Fi form and sends it; returns the error dialog's text, or null once the device took it. */
    private String submit(String name, String password) throws Exception {
        // After a success the form is closed, so the next submit clicks the link to open it again;
        // a form still open after an error is reused.
        if (a.findViewById(R.id.table_change_wifi).getVisibility() != View.VISIBLE) a.findViewById(R.id.tv_wifi_connect).performClick();
        EditText nameField = a.findViewById(R.id.edit_set_wifi_name);
        EditText passwordField = a.findViewById(R.id.edit_set_wifi_password);
        nameField.setText(name);
        passwordField.setText(password);
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.btn_reset).performClick();
        // A CommonDialog showing after the click means the input was rejected; it is dismissed so
        // the next submit starts with no dialog.
        if (ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing()) {
            String text = WifiTests.dialogText();
            ShadowDialog.getLatestDialog().dismiss();
            return text;
        }
        // Success needs all three: the camera holds the trimmed name, it holds the trimmed
        // password, and a new toast appeared after the click.
        waitFor("device took it", () -> nameField.getText().toString().trim().equals(cam.wifiName)
                && passwordField.getText().toString().trim().equals(cam.password) && ShadowToast.shownToastCount() > toasts);
        assertEquals(a.getString(R.string.txt_password_change_success), ShadowToast.getTextOfLatestToast());
        assertEquals("form closed", View.GONE, a.findViewById(R.id.table_change_wifi).getVisibility());
        return null;
    }

    @Test
    public void wifiSettingsChangeResolutionNamePasswordChannel() throws Exception {
        open();
        TextView resolution = a.findViewById(R.id.tv_resolution);
        assertEquals("1280x720", resolution.getText().toString());
        resolution.performClick();
        WifiTests.pick(1);
        waitFor("resolution sent", () -> "640x480".equals(cam.resolution) && "640x480".equals(WifiDeviceConfig.get().curWifiResolution));
        // A resolution the device refuses leaves the stored one as the device has it.
        cam.resolutions.set(0, "1920x1080");
        resolution.performClick();
        WifiTests.pick(0);
        // A refusal has no state to poll, so the test waits a fixed second and drains the main
        // looper before checking that nothing changed.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("640x480", WifiDeviceConfig.get().curWifiResolution);
        assertEquals(1, WifiDeviceConfig.get().curWifiResolutionIndex);

        assertEquals(null, submit("Shop camera", "87654321"));

        assertEquals(View.VISIBLE, a.findViewById(R.id.view_channel_switch).getVisibility());
        a.findViewById(R.id.tv_switch_channel).performClick();
        // Channel 1 goes to 6 by adding five; channelTogglesByFive checks that 6 goes to 11 and
        // that 7 goes back down to 2.
        waitFor("channel 1 -> 6", () -> cam.channel == 6 && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.txt_setting_channel_success), WifiTests.dialogText());
    }

    @Test
    public void channelTogglesByFive() throws Exception {
        open();
        // Each pair is the starting channel and the expected one: 6+5=11, and 7-5=2.
        int[][] fromTo = {{6, 11}, {7, 2}};
        for (int[] c : fromTo) {
            // Only the app's stored channel is set, so the toggle must work from that stored
            // value.
            WifiDeviceConfig.get().curChannel = c[0];
            a.findViewById(R.id.tv_switch_channel).performClick();
            waitFor(c[0] + " -> " + c[1], () -> cam.channel == c[1] && WifiDeviceConfig.get().curChannel == c[1]);
        }
    }

    @Test
    public void nameFourTo24AndPasswordExactlyEightAfterTrimming() throws Exception {
        open();
        String nameError = a.getString(R.string.txt_wifi_name_error);
        String passwordError = a.getString(R.string.txt_wifi_password_format_error);
        // Names are trimmed before the 4 to 24 check: "  abc  " trims to 3 characters and fails,
        // "abcd" and 24 letters pass, and 25 letters fail.
        assertEquals(nameError, submit("  abc  ", "12345678"));
        assertEquals(null, submit("abcd", "12345678"));
        assertEquals(null, submit("abcdefghijklmnopqrstuvwx", "12345678"));
        assertEquals(nameError, submit("abcdefghijklmnopqrstuvwxy", "12345678"));
        // The rejected 25-letter name must not reach the camera, which still holds the 24-letter
        // name.
        assertEquals("abcdefghijklmnopqrstuvwx", cam.wifiName);
        // " 1234567" trims to 7 characters and "876543210" has 9, so both fail the exactly-eight
        // rule.
        assertEquals(passwordError, submit("abcd", " 1234567"));
        assertEquals(passwordError, submit("abcd", "876543210"));
        assertEquals(null, submit("abcd", "87654321"));
        assertEquals("87654321", cam.password);
    }
}
