/*
 * Builder-made share request. The builder collects the activity, MIME type, chooser title, request
 * code and file uri, and shareBySystem turns them into an ACTION_SEND intent wrapped in a chooser.
 * Share2 keeps the builder itself and reads its fields only when shareBySystem runs, so setters
 * called after build() still take effect.
 */
package com.torrelin.baselib.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares one file through the system chooser; the result comes back to the activity's
 * onActivityResult with the request code given.
 */
public class Share2 {
    private final Builder builder;

    private Share2(Builder builder) {
        this.builder = builder;
    }

    public void shareBySystem() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(builder.contentType);
        intent.putExtra(Intent.EXTRA_STREAM, builder.shareFileUri);
        // The read grant goes on both the send intent and the chooser, so the app picked in the
        // chooser may open the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, builder.title);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        builder.activity.startActivityForResult(chooser, builder.requestCode);
    }

    public static class Builder {
        private final Activity activity;
        /**
         * The default MIME type matches any kind of file.
         */
        private String contentType = "*/*";
        private String title;
        /**
         * With -1, startActivityForResult delivers no result. onActivityResult is called only when
         * setOnActivityResult was given a code of 0 or more.
         */
        private int requestCode = -1;
        private Uri shareFileUri;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Only single-file shares exist here, so this changes nothing.
         */
        public Builder setIsSingle(boolean isSingle) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setOnActivityResult(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
