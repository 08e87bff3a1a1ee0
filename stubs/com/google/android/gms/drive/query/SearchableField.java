/* Stand-in for Drive's SearchableField (see Drive). */
package com.google.android.gms.drive.query;

public class SearchableField {
    /**
     * These are plain strings here, while Drive's searchable fields are typed field objects.
     */
    public static final String MIME_TYPE = "mimeType";
    public static final String TRASHED = "trashed";
}
