/* Stand-in for Drive's MetadataChangeSet (see Drive): the changes to a file's metadata. */
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.HashMap;
import java.util.Map;

public final class MetadataChangeSet {
    final Map<Object, Object> changes;

    MetadataChangeSet(Map<Object, Object> changes) {
        this.changes = changes;
    }

    public static class Builder {
        private final Map<Object, Object> changes = new HashMap<>();

        public Builder setTitle(String title) {
            changes.put("title", title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            changes.put("mimeType", mimeType);
            return this;
        }

        public Builder setStarred(boolean starred) {
            changes.put("starred", starred);
            return this;
        }

        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            changes.put(key, value);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(changes);
        }
    }
}
