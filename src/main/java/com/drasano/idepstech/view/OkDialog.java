/*
 * Message dialog with a title, body text and an OK button that dismisses it and then calls an
 * optional listener. The four-argument constructor also shows an underlined email address; tapping
 * it tries three ways to open a mail app, one after another. Both constructors look up tvContent2,
 * but only the email constructor shows it and wires the tap.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class OkDialog extends AbsDialog{
    private TextView tvContent2;
    private TextView tvContent;
    private TextView tvTitle;
    private onOkButtonClickListener okButtonClickListener;



    public OkDialog(Context context, String title, String content) {
        super(context, R.layout.view_dialog_no_connect);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvTitle.setText(title);
        tvContent.setText(content);
        tvContent2 = findViewById(R.id.tv_content2);
    }

    /**
     * Replaces the body text after construction; the null check skips the update when the view was
     * not found.
     */
    public void setContent(String content){
        if(tvContent != null){
            tvContent.setText(content);
        }
    }

    public OkDialog(Context context, String title, String content, String email){
        super(context, R.layout.view_dialog_no_connect);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvTitle.setText(title);
        tvContent.setText(content);
        tvContent2 = findViewById(R.id.tv_content2);
        tvContent2.setVisibility(View.VISIBLE);
        tvContent2.setText(email);
        // ORs the underline flag into the existing paint flags, so flags that are already set stay
        // in place.
        tvContent2.getPaint().setFlags(tvContent2.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvContent2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailTo(email);
            }
        });
    }


    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the dialog first, then calls the listener set through
                // setOkButtonClickListener; with no listener, the tap only closes the dialog.
                dismiss();
                if(okButtonClickListener != null){
                    okButtonClickListener.onButtonClicked();
                }
            }
        });
    }


    /**
     * Tries a mailto ACTION_SENDTO first. If starting that throws, it falls back to an ACTION_SEND
     * chooser with the address as recipient, and if that also throws, to a chooser with the
     * address in the To, CC and BCC fields. A failure of this last attempt is ignored.
     */
    private void sendEmailTo(String email){
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + email));
            intent.putExtra(Intent.EXTRA_SUBJECT,"");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            getContext().startActivity(intent);
        }catch (Exception ex){

            try {
                Intent email_intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type asks the chooser for apps that handle email messages.
                email_intent.setType("message/rfc822");
                email_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email});
                email_intent.putExtra(Intent.EXTRA_SUBJECT, "");
                email_intent.putExtra(Intent.EXTRA_TEXT, "");
                getContext().startActivity(Intent.createChooser(email_intent, "Select email application."));
            }catch (Exception ex2){
                try {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    final String[] recipients = {email};
                    final String[] CC = {email};
                    final String[] BCC = {email};
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                    emailIntent.putExtra(android.content.Intent.EXTRA_CC, CC);
                    emailIntent.putExtra(android.content.Intent.EXTRA_BCC, BCC);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                    emailIntent.setType("message/rfc822");
                    getContext().startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
                }catch (Exception ex3){

                }
            }

        }
    }

    /**
     * Replaces any earlier listener; passing null removes it, and OK then only dismisses.
     */
    public void setOkButtonClickListener(onOkButtonClickListener okButtonClickListener) {
        this.okButtonClickListener = okButtonClickListener;
    }

    /**
     * Called once for each OK tap, after the dialog has been dismissed.
     */
    public interface onOkButtonClickListener {
        void onButtonClicked();
    }


}
