/*
 * Immutable link payload built through LinkContentBuilder; PhotoContentBuilder collects these
 * objects as the individual photos of a photo share.
 */
package com.pelvador.ilib.share.sns;

import android.net.Uri;

public class LinkContent extends SnsContent<LinkContent, LinkContent.LinkContentBuilder> {
    LinkContent(LinkContentBuilder builder) {
        super(builder);
    }

    public static class LinkContentBuilder extends ContentBuilder<LinkContent, LinkContentBuilder> {
        /**
         * A null url is dropped by put, so it cannot clear an image URL set earlier.
         */
        public LinkContentBuilder setImageUrl(Uri url) {
            put("sns:image_url", url);
            return this;
        }

        public LinkContent build() {
            return new LinkContent(this);
        }
    }
}
