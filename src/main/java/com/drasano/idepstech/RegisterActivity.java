/*
 * Registration screen that asks for an email and consent to the user agreement before opening the
 * main screen. A text watcher and the tick image update two flags, and checkContent restyles the
 * logo and the enter button from the email flag. The enter button saves the email and opens
 * MainActivity only when both flags are true; otherwise it shows a tip for each missing item. The
 * skip link saves a skip flag and opens MainActivity directly, and tapping the agreement text
 * opens HelpActivity with type 3.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.utils.FormatUtil;
import com.torrelin.baselib.utils.ViewUtils;
import com.drasano.idepstech.utils.UnitUtil;

public class RegisterActivity extends BaseActivity {

    private ImageView imgLogo;
    private EditText edtEmail;
    private ImageView imgAgreementSelect;
    private TextView tvAgreement;
    private Button btnEnter;
    private LinearLayout layoutAgreement;
    private TextView tvEmailTip;
    private TextView tvAgreementTip;

    /**
     * Both flags start false, so the tips and the disabled styling apply until the user acts.
     */
    private boolean isAgreementSelect = false;
    private boolean isEmailSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    private void initView() {
        imgLogo = findViewById(R.id.img_logo);
        edtEmail = findViewById(R.id.edit_email);
        edtEmail.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        imgAgreementSelect = findViewById(R.id.img_agreement_select);
        tvAgreement = findViewById(R.id.tv_agreement);
        btnEnter = findViewById(R.id.btn_enter);
        layoutAgreement = findViewById(R.id.layout_agreement);
        tvEmailTip = findViewById(R.id.tv_email_tip);
        tvAgreementTip = findViewById(R.id.tv_agreement_tip);

        // Skipping stores the preference and starts MainActivity, but does not finish this
        // activity.
        View tvSkip = findViewById(R.id.tv_skip);
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPHelper.getInstance().setSkipRegister(true);
                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        String txtAgreement = getString(R.string.txt_i_read_and_agree);
        String txtUserProtocolAndAgreement = getString(R.string.txt_user_protocol_and_agreement);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(RegisterActivity.this, HelpActivity.class);
                intent.putExtra("type", 3);
                startActivity(intent);
            }
        };

        // Only the appended agreement title is clickable. For example, a prefix of 10 characters
        // and a title of 8 give a span from 10 to 18.
        SpannableString spannableString = new SpannableString(txtAgreement + txtUserProtocolAndAgreement);
        int len = txtAgreement.length();
        int end = (len + txtUserProtocolAndAgreement.length());
        spannableString.setSpan(clickableSpan, len, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Colours and underlines the same range as the clickable span.
        UnderlineSpan underlineSpan = new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.color_register_agreement));
                ds.setUnderlineText(true);
            }
        };
        spannableString.setSpan(underlineSpan, len, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setText(spannableString);

        // Toggling only recolors the text and hides the tip. The enter button checks this flag.
        imgAgreementSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAgreementSelect = !isAgreementSelect;
                tvAgreement.setTextColor(getResources().getColor(isAgreementSelect ? R.color.color_full_black : R.color.color_txt_gray));
                // The tip is hidden only when the box becomes ticked; unticking does not show it
                // again, because the enter button does that.
                if (isAgreementSelect) {
                    tvAgreementTip.setVisibility(View.INVISIBLE);
                }
                checkContent();
            }
        });

        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed the same way the enter button trims it, so the saved email is the one
                // that was validated.
                String email = s.toString().trim();
                isEmailSelect = FormatUtil.isEmail(email);
                ViewUtils.setDrawableLeft(edtEmail, isEmailSelect ? R.mipmap.img_icon_register_email_enable : R.mipmap.img_icon_register_email_disable);
                // Padding is set again after every change to space the icon from the text.
                edtEmail.setCompoundDrawablePadding(UnitUtil.dp2px(10));
                edtEmail.setBackgroundResource(isEmailSelect ? R.drawable.et_underline_selected : R.drawable.et_underline_unselected);
                if (isEmailSelect) {
                    tvEmailTip.setVisibility(View.INVISIBLE);
                }
                checkContent();
            }
        });

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A valid email and the ticked agreement are both required here.
                if (!isEmailSelect) {
                    tvEmailTip.setVisibility(View.VISIBLE);
                }
                if (!isAgreementSelect) {
                    tvAgreementTip.setVisibility(View.VISIBLE);
                }
                if (isEmailSelect && isAgreementSelect) {
                    // The email is read and trimmed once more here rather than cached.
                    String email = edtEmail.getText().toString().trim();
                    SPHelper.getInstance().setEmail(email);
                    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Restyles from the email flag alone; agreement state does not affect it, and the button stays
     * clickable either way.
     */
    private void checkContent() {
        imgLogo.setImageResource(isEmailSelect ? R.mipmap.img_bg_register_enable : R.mipmap.img_bg_register_disable);
        btnEnter.setBackgroundResource(isEmailSelect ? R.mipmap.img_btn_main_enter_device : R.mipmap.img_btn_register_disable);
    }
}
