/* Stand-in for Drive's CustomPropertyKey (see Drive). */
package com.google.android.gms.drive.metadata;

public class CustomPropertyKey {
    public static final int PUBLIC = 1;

    final String key;
    final int visibility;

    public CustomPropertyKey(String key, int visibility) {
        // Kept unchecked; the library's constructor rejects invalid keys and visibilities.
        this.key = key;
        this.visibility = visibility;
    }
}
