/* Stand-in for Drive's MetadataChangeSet (see Drive): changes to a file's metadata, which the stand-in's clients refuse. */
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

public final class MetadataChangeSet {
    /**
     * Every setter drops its value here, while the Drive builder keeps each change for build().
     */
    public static class Builder {
        public Builder setTitle(String title) {
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setStarred(boolean starred) {
            return this;
        }

        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet();
        }
    }
}
