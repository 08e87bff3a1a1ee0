/*
 * A record with a type and a timestamp, plus a static helper that sorts a list of them in place by
 * ascending timestamp.
 */
package com.pelvador.ilib.chart;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortableRecord {

    private int type;
    private long timestamp;

    public SortableRecord() {
        // Type starts at -1 until setType is called.
        setType(-1);
    }

    public static void sortByTimestamp(List<SortableRecord> items) {
        // 按照時間的先後順序排序。
        Collections.sort(items, new Comparator() {
            // Returns -1, 0 or 1 from the sign of the difference; Collections.sort is stable, so
            // records with equal timestamps keep their list order.
            public int compareByTimestamp(SortableRecord small, SortableRecord big) {
                long diff = small.timestamp - big.timestamp;
                if (diff < 0L) {
                    return -1;
                }
                if (diff == 0L) {
                    return 0;
                }
                return 1;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByTimestamp((SortableRecord)o1, (SortableRecord)o2);
            }
        });
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
