/*
 * Turns an exception into a warning toast on the given activity. A DefaultException with error
 * code -10 shows the network error message. A RequestException shows the invalid-login message
 * only for request 1003 or 1005 with result 0, or for 1006 or 1007 with result 2. Any other
 * exception or code pair shows nothing.
 */
package com.drasano.idepstech.view;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.exceptions.DefaultException;
import com.torrelin.baselib.exceptions.RequestException;
import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.R;

public class ExceptionUI {

    public static void showException(BaseActivity activity, Exception e) {

        if (e instanceof DefaultException) {
            DefaultException exception = (DefaultException) e;
            int errorCode = exception.getErrorCode();

            if (errorCode == -10) {
                MyToast.showWarn(activity, activity.getResources().getString(R.string.txt_network_error));
            }

        } else if (e instanceof RequestException) {
            RequestException exception = (RequestException) e;
            int code = exception.getRequestCode();
            int result = exception.getResultCode();

            // When a request code matches but its result code does not, the case reaches break
            // without showing a toast.
            switch (code) {
                case 1003:
                case 1005: {
                    if (result == 0) {
                        toLoginActivity(activity);
                    }
                    break;
                }
                case 1006: {
                    if (result == 2) {
                        toLoginActivity(activity);
                    }
                    break;
                }
                case 1007: {
                    if (result == 2) {
                        toLoginActivity(activity);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only shows the invalid-login warning toast; it starts no other screen.
     */
    private static void toLoginActivity(BaseActivity activity) {
        MyToast.showWarn(activity, activity.getResources().getString(R.string.txt_invalid_login_info));
    }
}
