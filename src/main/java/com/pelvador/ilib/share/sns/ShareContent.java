/*
 * Base for shareable content that fixes the builder type to ShareContentBuilder and holds one
 * process-wide icon URL.
 */
package com.pelvador.ilib.share.sns;

import android.text.TextUtils;

public abstract class ShareContent extends SnsContent<ShareContent, ShareContent.ShareContentBuilder> {
    private static String iconUrl;

    public abstract static class ShareContentBuilder
            extends ContentBuilder<ShareContent, ShareContentBuilder> {
    }

    public static void setIconUrl(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            iconUrl = url;
        }
    }

    ShareContent(ShareContentBuilder builder) {
        super(builder);
    }
}
