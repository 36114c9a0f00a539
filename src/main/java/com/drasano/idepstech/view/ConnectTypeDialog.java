/*
 * Dialog for choosing between a Wi-Fi connection (type 0) and a USB connection (type 1), with the
 * choice stored through SPHelper. The constructor reads the stored type and highlights that
 * option. Tapping an option changes only curType and the highlighting; the choice is saved only
 * when OK is pressed. setConnectType uses the views and drawables that initView assigns, so it
 * works only after initView has run.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class ConnectTypeDialog extends AbsDialog {

    private TextView tvWifi, tvUsb;
    private RelativeLayout layoutUsb, layoutWifi;
    private Button btnOk;
    private Drawable drawableWifiBlack, drawableWifiGray, drawableUsbBlack, drawableUsbGray;
    /**
     * Currently highlighted type, 0 for Wi-Fi or 1 for USB; the OK button writes it to SPHelper.
     */
    private int curType;


    public ConnectTypeDialog(Context context) {
        super(context, R.layout.view_dialog_connect_type);

        // The width is two fifths of the screen width; a 1920-pixel screen gives 1920 * 2 / 5 =
        // 768.
        int w = GlobalState.screenWidth * 2 / 5;
        setSize(w, ViewGroup.LayoutParams.WRAP_CONTENT);

        //################################## DEFAULT SELECTED TYPE ##################################
        int type = SPHelper.getInstance().getConnectType();
        // SPHelper returns -1 when nothing has been stored yet, and in that case Wi-Fi is
        // preselected.
        if (type == -1) {
            setConnectType(0);
        } else {
            setConnectType(type);
        }

    }

    @Override
    protected void initView(Context context) {

        Resources resources = getContext().getResources();
        // Each option has a selected (black) icon and an unselected (gray) icon, which
        // setConnectType swaps between the two text views.
        drawableWifiBlack = resources.getDrawable(R.mipmap.img_wifi_select);
        drawableWifiGray = resources.getDrawable(R.mipmap.img_wifi_no_select);
        drawableUsbBlack = resources.getDrawable(R.mipmap.img_usb_select);
        drawableUsbGray = resources.getDrawable(R.mipmap.img_usb_no_select);

        //################################   Select Connect Type      ################################

        layoutWifi = findViewById(R.id.layout_wifi);
        layoutWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setConnectType(0);
            }
        });

        layoutUsb = findViewById(R.id.layout_usb);
        layoutUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setConnectType(1);
            }
        });

        //################################        Open Type        ################################
        tvWifi = findViewById(R.id.tv_wifi);
        tvUsb = findViewById(R.id.tv_usb);
        btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SPHelper.getInstance().setConnectType(curType);
                dismiss();
            }
        });

    }



    /**
     * Sets curType, then gives the chosen option the selected background, black text and black
     * icon, and the other option the gray versions. Any value other than 0 or 1 changes only
     * curType and leaves the views as they were.
     */
    private void setConnectType(int type) {
        curType = type;
        if (type == 1) {
            layoutUsb.setBackgroundResource(R.mipmap.img_bg_select);
            layoutWifi.setBackgroundResource(R.mipmap.img_bg_not_select);
            tvUsb.setTextColor(getContext().getResources().getColor(R.color.black));
            tvWifi.setTextColor(getContext().getResources().getColor(R.color.gray));
            setDrawableTop(tvUsb, drawableUsbBlack);
            setDrawableTop(tvWifi, drawableWifiGray);

        } else if (type == 0) {
            layoutUsb.setBackgroundResource(R.mipmap.img_bg_not_select);
            layoutWifi.setBackgroundResource(R.mipmap.img_bg_select);
            tvUsb.setTextColor(getContext().getResources().getColor(R.color.gray));
            tvWifi.setTextColor(getContext().getResources().getColor(R.color.black));
            setDrawableTop(tvUsb, drawableUsbGray);
            setDrawableTop(tvWifi, drawableWifiBlack);
        }

    }

    private void setDrawableTop(TextView textView, Drawable drawable) {
        // setCompoundDrawables uses the drawable's bounds, so they are set to its minimum width
        // and height before the icon is placed above the text.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, drawable, null, null);
    }

}
