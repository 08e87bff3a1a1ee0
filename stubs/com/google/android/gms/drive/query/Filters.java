/* Stand-in for Drive's Filters (see Drive). */
package com.google.android.gms.drive.query;

public class Filters {
    /** A filter that holds where the field equals the value. */
    public static Object eq(String field, Object value) {
        // Returns a bare field and value pair, not a Drive Filter.
        return new Object[]{field, value};
    }
}
