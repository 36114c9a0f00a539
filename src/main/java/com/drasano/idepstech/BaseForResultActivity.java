/*
 * Runs a system IntentSender request, such as a media delete confirmation, and reports whether the
 * user allowed it. Callers set deleteResultListener and launch through launcher; the callback maps
 * RESULT_OK to true and anything else to false. The listener is cleared in onDestroy.
 */
package com.drasano.idepstech;

import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torrelin.baselib.utils.MediaFileUtils;

public class BaseForResultActivity extends BaseActivity {
    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the result API requires.
     */
    public ActivityResultLauncher<IntentSenderRequest> launcher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (deleteResultListener != null) {
                deleteResultListener.onResult(result.getResultCode() == RESULT_OK);
            }
        }
    });

    public MediaFileUtils.OnDeleteResultListener deleteResultListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        deleteResultListener = null;
        super.onDestroy();
    }
}
