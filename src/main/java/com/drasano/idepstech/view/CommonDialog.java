/*
 * AbsDialog runs initView inside super(...), so the view fields are filled before either
 * constructor body sets the texts. The five-argument form first builds the tip, then shows the
 * left button again and replaces both labels.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Title and message with a left (cancel) and a right (confirm) button. The three-argument form is
 * a tip with the right button only. Either button dismisses before the listener is called.
 */
public class CommonDialog extends AbsDialog {
    private TextView tvTitle, tvContent, btnLeft, btnRight;
    /**
     * Optional, and set after construction. Without it a button only dismisses.
     */
    private OnButtonClickedListener onButtonClickedListener;

    public CommonDialog(Context context, String title, String content) {
        super(context, R.layout.view_dialog_common);
        tvTitle.setText(title);
        tvContent.setText(content);
        // In the tip form the right button keeps the text from its layout.
        btnLeft.setVisibility(View.GONE);
    }

    public CommonDialog(Context context, String title, String content, String leftText, String rightText) {
        // Delegates to reuse the title and content setup, then undoes the hidden left button.
        this(context, title, content);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(leftText);
        btnRight.setText(rightText);
    }

    @Override
    protected void initView(Context context) {
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        btnLeft = findViewById(R.id.btn_left);
        btnRight = findViewById(R.id.btn_right);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first means a listener that opens another dialog does so after this
                // one is closing.
                dismiss();
                if (onButtonClickedListener != null) {
                    onButtonClickedListener.onLeftButtonClicked();
                }
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (onButtonClickedListener != null) {
                    onButtonClickedListener.onRightButtonClicked();
                }
            }
        });
    }

    public void setOnButtonClickedListener(OnButtonClickedListener onButtonClickedListener) {
        this.onButtonClickedListener = onButtonClickedListener;
    }

    public interface OnButtonClickedListener {
        void onLeftButtonClicked();

        void onRightButtonClicked();
    }
}
