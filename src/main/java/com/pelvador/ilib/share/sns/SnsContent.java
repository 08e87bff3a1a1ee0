/*
 * Key-value content shared by all payload types. A builder accumulates params, and the content's
 * constructor copies that map, so a content keeps its entries even if the builder is reused.
 * toString renders the entries as a JSON-like line for logging.
 */
package com.pelvador.ilib.share.sns;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class SnsContent<C extends SnsContent, B extends SnsContent.ContentBuilder> {
    protected Map<String, Object> params;

    SnsContent(ContentBuilder<C, B> builder) {
        // Shallow copy: keys and value references are copied, while mutable values such as lists
        // stay shared with the builder.
        params = new HashMap<>(builder.params);
    }

    /**
     * Example: a single entry "sns:title" to "Hi" prints PhotoContent {"sns:title": "Hi"}; entry
     * order follows the HashMap and is not fixed.
     */
    public String toString() {
        Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append(" {");
        while(it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();

            sb.append('"');
            sb.append(entry.getKey());
            sb.append("\": ");
            Object v = entry.getValue();
            if(v instanceof String) {
                sb.append('"');
                sb.append(v);
                sb.append('"');
            } else if(v instanceof Object[]) {
                sb.append(Arrays.toString((Object[])v));
            } else if(v instanceof Collection) {
                sb.append(Arrays.toString(((Collection)v).toArray()));
            } else {
                sb.append(v);
            }
            if(it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public abstract static class ContentBuilder<C, B> {
        protected Map<String, Object> params = new HashMap<String, Object>();

        /**
         * Null or empty keys and null values are silently dropped, so a setter can never remove an
         * entry.
         */
        void put(String key, Object value) {
            if(key != null && key.length() != 0 && value != null) {
                params.put(key, value);
            }
        }
    }
}
