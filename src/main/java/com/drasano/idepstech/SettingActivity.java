/*
 * Settings screen for a camera reached over USB or Wi-Fi. It offers resolution, language, help and
 * agreement entries and, for Wi-Fi devices, channel switching and a form for a new network name
 * and password. onCreate builds the views and fills the resolution list from UsbDeviceConfig or
 * WifiDeviceConfig, depending on the stored connect type. It also registers for device info, which
 * onGetInfo uses to show or hide the Wi-Fi rows. A chosen USB size is kept in the size field and
 * returned to the caller as the activity result on exit, while Wi-Fi changes are sent to the
 * device at once; isChangeUI decides whether back leaves the form or the screen.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.SelectorDialog;
import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener, OnWifiResponseListener {
    private TableLayout layoutChangeWifi,layoutMain;
    private Button btnReset;
    private EditText editWifiName,editPassword;
    private TextView tvHelp,tvLanguage,tvResolution,tvWifiConnect,tvTitle,tvSwitchChannel,tvWifiSetting,tvAgreement;
    private TableRow trChannel,trWifiConnect;
    /**
     * Fetched once per activity instance and handed unchanged to the language selector.
     */
    private List<String> languages  = MultiLanguageUtil.getSupportLanguages();
    /**
     * True while the Wi-Fi name/password table replaces the main table; toBack reads it to decide
     * what back means.
     */
    private boolean isChangeUI = false;
    /**
     * Option strings for the resolution selector; stays null when no sizes are known, and then a
     * resolution tap does nothing. For USB the entries follow the order of getSupportSizes, so a
     * selector index maps straight back to a Size.
     */
    private List<String> resolutions;
    /**
     * USB size picked in this session; null means the user made no pick, so returnToCameraActivity
     * reports no change.
     */
    private Size size = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
        // Registered only after the views exist because onGetInfo changes trChannel and
        // trWifiConnect; onDestroy removes it again.
        WifiDeviceConfig.get().addCallback(this);
    }

    private void initView(){
        tvWifiSetting = findViewById(R.id.tv_wifi_set_title);
        tvTitle = findViewById(R.id.tv_title);
        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(this);
        editWifiName = findViewById(R.id.edit_set_wifi_name);
        editWifiName.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editPassword = findViewById(R.id.edit_set_wifi_password);
        editPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        trChannel = findViewById(R.id.view_channel_switch);
        // Hidden until onGetInfo reports a Wi-Fi device that gets the channel row.
        trChannel.setVisibility(View.GONE);
        trWifiConnect = findViewById(R.id.tb_wifi_connect);
        tvSwitchChannel = findViewById(R.id.tv_switch_channel);
        tvSwitchChannel.setOnClickListener(this);
        layoutChangeWifi = findViewById(R.id.table_change_wifi);
        layoutMain = findViewById(R.id.table_main);

        ImageView btnReturn = findViewById(R.id.btn_return);
        btnReturn.setPadding(UnitUtil.dp2px(40),UnitUtil.dip2px(20), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
        btnReturn.setOnClickListener(this);

        tvHelp = findViewById(R.id.tv_help);
        tvHelp.setOnClickListener(this);
        if(FlavorUtils.isEutto()){
            tvHelp.setVisibility(View.GONE);
        }
        tvResolution = findViewById(R.id.tv_resolution);
        tvLanguage = findViewById(R.id.tv_language);
        tvWifiConnect = findViewById(R.id.tv_wifi_connect);
        tvAgreement = findViewById(R.id.tv_agreement);
        tvAgreement.setOnClickListener(this);
        tvAgreement.setVisibility(GlobalState.isYingYongBao ? View.VISIBLE : View.GONE);
        tvResolution.setOnClickListener(this);
        tvLanguage.setOnClickListener(this);
        tvWifiConnect.setOnClickListener(this);

        tvLanguage.setText(MultiLanguageUtil.getCurLanguage(this));
    }

    private void initData(){
        DDLog.w("init :"+SPHelper.getInstance().getConnectType());
        // 1: USB connection, 0: Wi-Fi connection
        if(SPHelper.getInstance().getConnectType() == 1){
            // On USB the Wi-Fi connect row is hidden whether or not the camera is attached; the
            // resolution list is built only when it is attached and its sizes are known.
            if(UsbCameraReceiver.getInstance().isConnect()){
                trWifiConnect.setVisibility(View.GONE);
                if(UsbDeviceConfig.get().getSupportSizes() != null){
                    int count = UsbDeviceConfig.get().getSupportSizes().size();
                    resolutions = new ArrayList<>();
                    for(int i = 0;i < count;i++){
                        Size supportSize = UsbDeviceConfig.get().getSupportSizes().get(i);
                        // A size of 1280 by 720 becomes "1280x720", the same text format later
                        // matched against tvResolution to preselect an entry.
                        resolutions.add(supportSize.width+"x"+supportSize.height);
                    }
                    Size curSize = UsbDeviceConfig.get().getCurSize();
                    if(curSize != null){
                        tvResolution.setText(curSize.width+"x"+curSize.height);
                    }
                }
            }else{
                trWifiConnect.setVisibility(View.GONE);
            }
        }else if(SPHelper.getInstance().getConnectType() == 0){
            // Wi-Fi options are adopted only once device info has arrived; resolutions then refers
            // to the config's own list object.
            if(GlobalState.isWifiDeviceConnected){
                tvWifiConnect.setText(getResources().getString(R.string.txt_change_password));
                trWifiConnect.setVisibility(View.VISIBLE);
                if(WifiDeviceConfig.get().isGetDeviceInfo){
                    if(WifiDeviceConfig.get().wifiSupportResolutionList        !=null){
                        resolutions = WifiDeviceConfig.get().wifiSupportResolutionList;
                        if(WifiDeviceConfig.get().curWifiResolution != null){
                            tvResolution.setText(WifiDeviceConfig.get().curWifiResolution);
                        }
                    }
                }
                tvWifiSetting.setText(getResources().getString(R.string.txt_wifi_setting));
                // Replaces the label set a few lines above, so the connected Wi-Fi row ends up
                // showing the one-key reset text.
                tvWifiConnect.setText(getResources().getString(R.string.txt_one_key_reset));
            }
        }
    }

    @Override
    public void onBackPressed() {
        toBack();
    }

    private void returnToCameraActivity(){
        // RESULT_OK with a "size" extra is returned only when a USB camera is connected, its
        // current size is known, a size was picked and Size.equal reports them different. For
        // example, current 640x480 and picked 1280x720 returns the new size; picking 640x480
        // again, or no pick at all, gives RESULT_CANCELED. finish runs in both cases.
        if (UsbCameraReceiver.getInstance().isConnect() && UsbDeviceConfig.get().getCurSize() != null && size != null && !UsbDeviceConfig.get().getCurSize().equal(size)){
            Intent data = new Intent();
            data.putExtra("size",size);
            setResult(RESULT_OK,data);
        }else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_reset:
                String name = editWifiName.getText().toString().trim();
                String password = editPassword.getText().toString().trim();
                // The trimmed name must be 4 to 24 characters long, so "cam" is rejected and
                // "cam1" passes; break leaves the case without sending anything.
                if(TextUtils.isEmpty(name) || name.length() < 4 || name.length() > 24){
                    new CommonDialog(this,getResources().getString(R.string.txt_tips),getResources().getString(R.string.txt_wifi_name_error)).show();
                    break;
                }

                // The trimmed password must be exactly 8 characters: "12345678" passes, "1234567"
                // and "123456789" do not.
                if(TextUtils.isEmpty(password) || password.length() != 8){
                    new CommonDialog(this,getResources().getString(R.string.txt_tips),getResources().getString(R.string.txt_wifi_password_format_error)).show();
                    break;
                }

                // The loading dialog covers the asynchronous request, and the response dismisses
                // it on both outcomes. On success toBack finds isChangeUI set and returns to the
                // main table rather than closing the screen.
                showLoadingDialog();
                WifiDeviceConfig.get().setWifiNameAndPassword(name, password, new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean result) {
                        if (result){
                            MyToast.showWarn(SettingActivity.this, getResources().getString(R.string.txt_password_change_success));
                            toBack();
                        }else {
                            dismissLoadingDialog();
                            MyToast.showWarn(SettingActivity.this, getResources().getString(R.string.txt_password_change_failed));
                        }
                        dismissLoadingDialog();
                    }
                });
                break;
            case R.id.btn_return:
                toBack();
                break;
            case R.id.tv_agreement:
                Intent intent = new Intent(SettingActivity.this,HelpActivity.class);
                intent.putExtra("type",1);
                startActivity(intent);
                break;
            case R.id.tv_help:
                intent = new Intent(SettingActivity.this,HelpActivity.class);
                intent.putExtra("type",0);
                startActivity(intent);
                break;
            case R.id.tv_language:
                // This local shadows the field of the same name but holds the same list.
                List<String> languages = this.languages;
                SelectorDialog selectorDialog =
                        new SelectorDialog(this, languages, languages.indexOf(MultiLanguageUtil.getCurLanguage(this)));
                selectorDialog.show();
                selectorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int selectId = selectorDialog.getSelectId();
                        String language = selectorDialog.getItemName();
                        // Runs on every dismissal and applies whatever item name the dialog
                        // reports, then mirrors it in the label.
                        MultiLanguageUtil.changeLanguage(SettingActivity.this,language);
                        tvLanguage.setText(language);
                    }
                });
                break;
            case R.id.tv_resolution:
                // With no options the tap is ignored and no dialog opens.
                if(resolutions                            != null && resolutions.size() > 0){
                    String selectResolution = tvResolution.getText().toString();
                    int selectId = 0;
                    // Preselects the entry matching the shown text; text not in the list, such as
                    // an empty label, falls back to index 0.
                    if(resolutions.contains(selectResolution)){
                        selectId = resolutions.indexOf(selectResolution) ;
                    }
                    SelectorDialog selectDialog =
                            new SelectorDialog(this, resolutions, selectId);
                    selectDialog.show();
                    selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            int result = selectDialog.getSelectId();
                            String resolutionStr = selectDialog.getItemName();
                            DDLog.i("select :"+result+","+resolutionStr);
                            // The Wi-Fi path is taken whenever device info has loaded; otherwise
                            // the pick is treated as a USB size. Choosing the resolution the Wi-Fi
                            // device already uses returns early and sends nothing.
                            if(WifiDeviceConfig.get().isGetDeviceInfo){
                                if(resolutionStr        .equals(WifiDeviceConfig.get().curWifiResolution
                                )) {
                                    return;
                                }
                                // The label changes at once, before the device answers; the
                                // request is sent only while a Wi-Fi device is connected.
                                tvResolution.setText(resolutionStr);
                                if(GlobalState.isWifiDeviceConnected){
                                    WifiDeviceConfig.get().setResolution(resolutionStr, new OnResponseListener<Boolean>() {
                                        @Override
                                        public void onResponse(Boolean success) {
                                            // The stored resolution follows the device only when it accepted the change.
                                            if (success) {
                                                WifiDeviceConfig.get().setCurWifiResolution(resolutionStr);
                                                WifiDeviceConfig.get().curWifiResolutionIndex = result;
                                            }
                                        }
                                    });
                                }
                            }else{
                                if (UsbCameraReceiver.getInstance().isConnect()){
                                    // The selector index is used directly in getSupportSizes,
                                    // which works because resolutions was built from that list in
                                    // the same order. The size is not applied here; it reaches the
                                    // camera screen through returnToCameraActivity on exit.
                                    size = UsbDeviceConfig.get().getSupportSizes().get(result);
                                    tvResolution.setText(resolutionStr);
                                    DDLog.i("设置当前size:"+UsbDeviceConfig.get().getCurSize());
                                }
                            }
                        }
                    });
                }

                break;
            case R.id.tv_switch_channel:
                if(WifiDeviceConfig.get().isGetDeviceInfo){
                    // Alternates between two channels five apart: below 7 adds 5, otherwise
                    // subtracts 5. So 1 becomes 6, 6 becomes 11, 11 becomes 6 and 7 becomes 2.
                    final int channel = WifiDeviceConfig.get().curChannel < 7 ? WifiDeviceConfig.get().curChannel+5 : WifiDeviceConfig.get().curChannel-5 ;
                    WifiDeviceConfig.get().setChanel(channel, new OnResponseListener<Boolean>() {
                        @Override
                        public void onResponse(Boolean result) {
                            DDLog.e("设置信道是否成功:"+result);
                            if(result){
                                // curChannel changes only after the device accepts, so the next
                                // tap computes from the confirmed channel.
                                WifiDeviceConfig.get().curChannel = channel;
                                // UI work is posted with runOnUiThread so it runs on the main
                                // thread whatever thread delivers the response.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If showing the dialog throws, the error is logged
                                        // instead of propagating out of the response handler.
                                        try {
                                            new CommonDialog(SettingActivity.this,getString(R.string.txt_tips),getString(R.string.txt_setting_channel_success)).show();
                                        }catch (Exception e){
                                            DDLog.e("显示弹窗提示失败:"+e.getMessage());
                                        }
                                    }
                                });
                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyToast.showFail(SettingActivity.this,getString(R.string.str_set_setfail));
                                    }
                                });
                            }
                        }
                    });
                }
                break;
            case R.id.tv_wifi_connect:
                // A connected Wi-Fi device opens the inline name/password form; without one, a
                // dialog is shown instead.
                if(GlobalState.isWifiDeviceConnected){
                    setChangeWifiUI(true);
                }else{
                    new ToWifiSettingDialog(this).show();
                }

                break;

        }

    }
    /**
     * Shared by the back key, the return button and a successful password change: it leaves the
     * Wi-Fi form first and closes the screen only from the main table.
     */
    private void toBack(){
        if(isChangeUI){
            setChangeWifiUI(false);
        }else{
            returnToCameraActivity();
        }
    }


    /**
     * Swaps the main and Wi-Fi form tables, shows help only on the main table, records the mode in
     * isChangeUI and sets the matching title.
     */
    private void setChangeWifiUI(boolean needChange){
        layoutMain.setVisibility(needChange ? View.GONE : View.VISIBLE);
        layoutChangeWifi.setVisibility(needChange ? View.VISIBLE : View.GONE);
        tvHelp.setVisibility(!needChange ? View.VISIBLE : View.GONE);
        isChangeUI = needChange;
        tvTitle.setText(getString(needChange ? R.string.txt_change_wifi_name_password : R.string.txt_related_setting));

    }

    @Override
    public void onGetInfo(WifiDeviceConfig deviceInfo) {
        // Acts only after device info has loaded and the stored connect type is Wi-Fi; devices for
        // which isWMS010 is true hide both rows, all others show both.
        if(deviceInfo.isGetDeviceInfo){
            if(SPHelper.getInstance().getConnectType() == 0){
                if(WifiDeviceConfig.get().isWMS010()){
                    trChannel.setVisibility(View.GONE);
                    trWifiConnect.setVisibility(View.GONE);
                }else{
                    trChannel.setVisibility(View.VISIBLE);
                    trWifiConnect.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate so the config no longer calls into a
        // destroyed activity.
        WifiDeviceConfig.get().removeCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
