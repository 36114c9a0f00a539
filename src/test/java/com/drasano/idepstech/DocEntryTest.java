/*
 * Robolectric tests of the connect type choice on MainActivity and of the email and agreement
 * checks on RegisterActivity. The helper choose opens the ConnectTypeDialog from a view, taps a
 * Wi-Fi or USB option, then confirms or cancels and drains the main looper so posted work is done
 * before the assertions. next and resId read, through Robolectric shadows, which activity was
 * started and which resource a drawable came from. Stored results are checked through SPHelper
 * and, for the register screen, by reading the "baselib_config" preferences directly.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.DocHelpTest.shownAsset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasano.idepstech.view.ConnectTypeDialog;
import com.torrelin.baselib.SPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.WifiNetworkStandIn;

/** The connect type on the main screen, and the register screen. */
@RunWith(RobolectricTestRunner.class)
public class DocEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read directly so the test sees exactly the keys RegisterActivity writes, "email" and
     * "skip_register".
     */
    private final SharedPreferences sp = app.getSharedPreferences("baselib_config", Context.MODE_PRIVATE);

    private static int resId(android.graphics.drawable.Drawable d) {
        // Gives the resource id the drawable was inflated from, so images can be compared by
        // resource.
        return shadowOf(d).getCreatedFromResId();
    }

    private static String next(Activity a) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each started
        // activity is seen once; if nothing was started this throws on the null intent.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Opener can be the enter button or the connect type row; with ok false the dialog is
     * cancelled instead of confirmed.
     */
    private static ConnectTypeDialog choose(View opener, int layout, boolean ok) {
        opener.performClick();
        ConnectTypeDialog dialog = (ConnectTypeDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(layout).performClick();
        if (ok) dialog.findViewById(R.id.btn_ok).performClick();
        else dialog.cancel();
        // Idling the main looper runs the work queued by the click or cancel before the caller
        // asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void connectTypeStoredOnOkAndEnterRoutesIt() throws Exception {
        WifiNetworkStandIn.leave();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View enter = main.findViewById(R.id.btn_enter_device), row = main.findViewById(R.id.layout_connect_type);
        ImageView icon = main.findViewById(R.id.img_type);

        // Choosing from the enter button with no stored type saves 0 for Wi-Fi, shows the Wi-Fi
        // icon and opens the Wi-Fi screen at once.
        choose(enter, R.id.layout_wifi, true);
        assertEquals(0, SPHelper.getInstance().getConnectType());
        assertEquals(R.mipmap.img_icon_wifi_display, resId(icon.getDrawable()));
        assertEquals(CameraWifiActivity.class.getName(), next(main));

        // Cancelling keeps the stored 0 and the Wi-Fi icon and starts nothing; the null check
        // works because next already removed the earlier intent.
        choose(row, R.id.layout_usb, false);
        assertEquals(0, SPHelper.getInstance().getConnectType());
        assertEquals(R.mipmap.img_icon_wifi_display, resId(icon.getDrawable()));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Confirming from the row only stores 1 and switches the icon; the USB screen opens only
        // on the later enter click.
        choose(row, R.id.layout_usb, true);
        assertEquals(1, SPHelper.getInstance().getConnectType());
        assertEquals(R.mipmap.img_icon_usb_display, resId(icon.getDrawable()));
        enter.performClick();
        assertEquals(CameraUsbActivity.class.getName(), next(main));

        choose(row, R.id.layout_wifi, true);
        assertEquals(R.mipmap.img_icon_wifi_display, resId(icon.getDrawable()));
        enter.performClick();
        assertEquals(CameraWifiActivity.class.getName(), next(main));

        // First use with USB picked opens the USB screen.
        SPHelper.getInstance().setConnectType(-1);
        // With -1 stored, enter opens the dialog first and then routes to the choice just made.
        choose(enter, R.id.layout_usb, true);
        assertEquals(CameraUsbActivity.class.getName(), next(main));
    }

    @Test
    public void registerNeedsValidEmailAndAgreementAndStoresIt() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText email = reg.findViewById(R.id.edit_email);
        View enter = reg.findViewById(R.id.btn_enter), tip = reg.findViewById(R.id.tv_email_tip);
        ImageView logo = reg.findViewById(R.id.img_logo);

        // An address with no dot after the @ is rejected: the tip shows, the logo and button use
        // the disabled images, and nothing is started.
        email.setText("user@example");
        enter.performClick();
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(R.mipmap.img_bg_register_disable, resId(logo.getDrawable()));
        assertEquals(R.mipmap.img_btn_register_disable, resId(enter.getBackground()));
        assertNull(shadowOf(reg).getNextStartedActivity());

        // The check runs as the text changes, with no click; the surrounding spaces are accepted
        // and the tip hides.
        email.setText(" user@example.com ");
        assertEquals(View.INVISIBLE, tip.getVisibility());
        assertEquals(R.mipmap.img_bg_register_enable, resId(logo.getDrawable()));
        assertEquals(R.mipmap.img_btn_main_enter_device, resId(enter.getBackground()));
        // A valid address without the agreement ticked shows the agreement tip and stores no
        // email.
        enter.performClick();
        assertEquals(View.VISIBLE, reg.findViewById(R.id.tv_agreement_tip).getVisibility());
        assertNull(sp.getString("email", null));
        assertNull(shadowOf(reg).getNextStartedActivity());
        reg.findViewById(R.id.img_agreement_select).performClick();
        enter.performClick();
        // The stored email has the spaces trimmed, and a real registration leaves skip_register
        // false.
        assertEquals("user@example.com", sp.getString("email", null));
        assertFalse(sp.getBoolean("skip_register", false));
        assertEquals(MainActivity.class.getName(), next(reg));

        // Skipping sets skip_register to true and also goes to MainActivity.
        reg.findViewById(R.id.tv_skip).performClick();
        assertTrue(sp.getBoolean("skip_register", false));
        assertEquals(MainActivity.class.getName(), next(reg));

        TextView agreement = reg.findViewById(R.id.tv_agreement);
        Spanned text = (Spanned) agreement.getText();
        // The first clickable span in the agreement text opens HelpActivity with type 3, whose
        // asset is read back through shownAsset.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
        Intent terms = shadowOf(reg).getNextStartedActivity();
        assertEquals(3, terms.getIntExtra("type", -1));
        assertEquals("destechview_register_en.pdf", shownAsset(terms));
    }
}
