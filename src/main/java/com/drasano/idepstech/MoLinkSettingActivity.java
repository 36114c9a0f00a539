/*
 * Settings screen for a connected MoLink Wi-Fi device. It can change the device's Wi-Fi name and
 * password, set a stream resolution, reset the password and reboot the device. Every device
 * command goes through MoLinkController and reports back to the shared setParamsListener, which
 * shows a toast on the UI thread. The resolution list is cached in the MoLinkWifiDeviceConfig
 * singleton, and when fakeResolutions is set it is used instead of resolutions. Choosing a
 * resolution only updates the label; the set button then sends the label's text to the device.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.SelectorDialog;
import com.drasano.idepstech.wifi.MoLinkController;

import java.util.ArrayList;

/**
 * MOLink wifi设置界面
 */
public class MoLinkSettingActivity extends BaseActivity implements View.OnClickListener {

    private EditText edtWifiName, edtWifiPassword;
    private Button btnChangeWifiName, btnChangeWifiPassword, btnSetResolution, btnRebootWifi, btnClearPassword;
    private TextView tvCurrentResolution;
    private ImageButton btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mo_link);
        initView();
        initData();
    }

    private void initView() {
        edtWifiName = findViewById(R.id.edt_Change_Name);
        edtWifiPassword = findViewById(R.id.edt_Change_Password);
        edtWifiPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        btnChangeWifiName = findViewById(R.id.btn_Change_Name);
        btnChangeWifiName.setOnClickListener(this);
        btnChangeWifiPassword = findViewById(R.id.btn_Change_Password);
        btnChangeWifiPassword.setOnClickListener(this);
        tvCurrentResolution = findViewById(R.id.tv_current_resolution);
        tvCurrentResolution.setOnClickListener(this);
        btnSetResolution = findViewById(R.id.btn_set_resolution);
        btnSetResolution.setOnClickListener(this);
        btnRebootWifi = findViewById(R.id.btn_reboot_wifi);
        btnRebootWifi.setOnClickListener(this);
        btnClearPassword = findViewById(R.id.btn_clear_password);
        btnClearPassword.setOnClickListener(this);
        btnBack = findViewById(R.id.btn_return);
        btnBack.setOnClickListener(this);
        btnBack.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20.0F), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
    }

    private void initData() {
        // Only a connected Wi-Fi device has settings to load; otherwise the label keeps its layout
        // text.
        if (GlobalState.isWifiDeviceConnected) {
            // Fetches the list only once per process. A null reply is not stored, so the next
            // check fetches again.
            if (MoLinkWifiDeviceConfig.get().resolutions == null) {
                MoLinkController.getResolution(new MoLinkController.GetResolutionListener() {
                    @Override
                    public void onGetResolutions(ArrayList<String> res) {
                        if (res != null) {
                            MoLinkWifiDeviceConfig.get().resolutions = res;
                        }
                    }

                    @Override
                    public void onRequestFailed() {

                    }
                });
            }
            // Shows the current stream size as width*height, for example 1280*720, which is the
            // same format that btn_set_resolution later sends back.
            tvCurrentResolution.setText(MoLinkWifiDeviceConfig.get().streamWidth + "*" + MoLinkWifiDeviceConfig.get().streamHeight);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_Change_Name:
                String name = edtWifiName.getText().toString();
                // Empty names are rejected locally with a 4-second warning, and nothing is sent.
                if (name.length() > 0)
                    MoLinkController.setWifiName(name, setParamsListener);
                else
                    MyToast.showWarnWithTime(this, getString(R.string.str_set_namenull), 4000);
                break;
            case R.id.btn_Change_Password:
                String pass = edtWifiPassword.getText().toString();
                // Passwords shorter than 8 characters are rejected locally, and nothing is sent to
                // the device.
                if (pass.length() >= 8)
                    MoLinkController.setWifiPassword(pass, setParamsListener);
                else
                    MyToast.showWarnWithTime(this, getString(R.string.str_set_lessthaneight), 4000);
                break;
            case R.id.tv_current_resolution:
                // Unlike initData, this path also requires isMoLinkDevice before it offers
                // resolutions.
                if (GlobalState.isWifiDeviceConnected && GlobalState.isMoLinkDevice) {
                    if (MoLinkWifiDeviceConfig.get().resolutions == null) {
                        MoLinkController.getResolution(new MoLinkController.GetResolutionListener() {
                            @Override
                            public void onGetResolutions(ArrayList<String> res) {
                                // Unlike initData, this stores the reply even when it is null.
                                MoLinkWifiDeviceConfig.get().resolutions = res;
                                // With no list from the device and none cached, there is nothing
                                // to pick from.
                                if (res == null && MoLinkWifiDeviceConfig.get().fakeResolutions == null) return;
                                // The dialog is shown on the UI thread because the reply callback
                                // may run on another thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showResolutionSelectDialog();
                                    }
                                });
                            }

                            @Override
                            public void onRequestFailed() {

                            }
                        });
                    } else {
                        showResolutionSelectDialog();
                    }
                }
                break;
            case R.id.btn_set_resolution:
                try {
                    // Sends whatever the label shows: either the size set in initData or the last
                    // item picked in the dialog. Any exception is reported through the shared
                    // failure toast.
                    MoLinkController.setFakeResolution(tvCurrentResolution.getText().toString(), setParamsListener);
                } catch (Exception e) {
                    setParamsListener.onFailed();

                }
                break;
            case R.id.btn_clear_password:
                MoLinkController.resetPassword(setParamsListener);
                break;
            case R.id.btn_reboot_wifi:
                MoLinkController.rebootDevice(setParamsListener);
                break;
            case R.id.btn_return:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * 选择分辨率弹窗
     */
    private synchronized void showResolutionSelectDialog() {
        // Pre-selects the list item that matches the label. If nothing matches, the first item
        // (index 0) is selected.
        int selectId = 0;
        String currentRes = tvCurrentResolution.getText().toString();
        if (MoLinkWifiDeviceConfig.get().fakeResolutions != null) {
            for (int i = 0; i < MoLinkWifiDeviceConfig.get().fakeResolutions.size(); i++) {
                if (currentRes.equals(MoLinkWifiDeviceConfig.get().fakeResolutions.get(i))) {
                    selectId = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < MoLinkWifiDeviceConfig.get().resolutions.size(); i++) {
                if (currentRes.equals(MoLinkWifiDeviceConfig.get().resolutions.get(i))) {
                    selectId = i;
                    break;
                }
            }
        }
        // Shows the same list that was searched above, so selectId points into it.
        SelectorDialog resolutionDialog = new SelectorDialog(this, MoLinkWifiDeviceConfig.get().fakeResolutions != null
                ? MoLinkWifiDeviceConfig.get().fakeResolutions : MoLinkWifiDeviceConfig.get().resolutions, selectId);
        resolutionDialog.show();
        resolutionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                int id = resolutionDialog.getSelectId();
                String name = resolutionDialog.getItemName();
                DDLog.i("select :" + id + "," + name);
                // Closing the dialog only changes the label; the device is not changed until the
                // set button is pressed.
                tvCurrentResolution.setText(name);
            }
        });
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so this listener
     * exists by the time any click uses it. Replies may come off the main thread, so both toasts
     * are posted to the UI thread.
     */
    private MoLinkController.SetParamsListener setParamsListener = new MoLinkController.SetParamsListener() {
        @Override
        public void onSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToast.showSucceed(MoLinkSettingActivity.this, getString(R.string.str_set_setok));
                }
            });
        }

        @Override
        public void onFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToast.showFail(MoLinkSettingActivity.this, getString(R.string.str_set_setfail));
                }
            });
        }
    };

}
