/*
 * Share payload of one or more LinkContent photos plus an optional title, description, message,
 * tagged people and URL. All of these are stored as keyed entries in the builder's params map,
 * which build() copies into the content.
 */
package com.pelvador.ilib.share.sns;

import java.util.ArrayList;
import java.util.List;

public class PhotoContent extends ShareContent {
    PhotoContent(PhotoContentBuilder builder) {
        super(builder);
    }

    public static class PhotoContentBuilder extends ShareContentBuilder {
        /**
         * Writes params directly rather than through put, and creates the list on the first
         * non-null photo; null photos are skipped. build() copies only the map, so this list
         * object is shared by the builder and every content built from it, and photos added after
         * build() also appear in earlier results.
         */
        public PhotoContentBuilder addPhoto(LinkContent photo) {
            if(photo != null) {
                @SuppressWarnings("unchecked")
                List<LinkContent> photos = (List<LinkContent>)params.get("sns:photos");
                if(photos == null) {
                    photos = new ArrayList<LinkContent>();
                    params.put("sns:photos", photos);
                }
                photos.add(photo);
            }
            return this;
        }

        public PhotoContentBuilder setTitle(String title) {
            put("sns:title", title);
            return this;
        }

        public PhotoContentBuilder setDescription(String desc) {
            put("sns:description", desc);
            return this;
        }

        public PhotoContentBuilder setMessage(String message) {
            put("sns:message", message);
            return this;
        }

        /**
         * The list is stored as given, so later changes made by the caller show up in the content.
         */
        public PhotoContentBuilder setPeople(List<String> people) {
            put("sns:people", people);
            return this;
        }

        public PhotoContentBuilder setUrl(String url) {
            put("sns:url", url);
            return this;
        }

        public PhotoContent build() {
            return new PhotoContent(this);
        }
    }
}
