/*
 * Converts stored health-data blobs between packed server containers and per-entry device blobs
 * through DatabaseManager, and decodes device blobs into chart points, step records, daily
 * summaries, workouts, weights and event records. processServerData drives the flow for each
 * paired type: syncRecords unpacks server blobs into device blobs, then readEvents, readTimed,
 * readSamples or a JSON parser turns them into stored results, and several types delete their
 * device blobs afterwards. The nested record classes are reusable decode buffers: each must be
 * reset before a load, and its emit method then appends to a caller-owned list. The static helpers
 * at the end read and write the big-endian container layout that appendRecord builds.
 */
package com.pelvador.ilib.query;

import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.BlobTable;
import com.pelvador.ilib.chart.ChartPoint;
import com.pelvador.ilib.chart.CountLimit;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.DatabaseManager;
import com.pelvador.ilib.chart.SortableRecord;
import com.pelvador.ilib.chart.SyncRecord;
import com.pelvador.ilib.chart.WorkoutRecord;
import com.pelvador.log.Logger;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class RecordSync {
    private static final String TAG = "b";

    /**
     * DEVICE_TYPES and SERVER_TYPES are parallel tables: index i pairs device code DEVICE_TYPES[i]
     * with server code SERVER_TYPES[i], so the three arrays must stay the same length and in the
     * same order for mapType, intervalOf and processServerData to agree.
     */
    private static final int[] DEVICE_TYPES =  { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14 };
    private static final int[] SERVER_TYPES =  { 3841, 3842, 3843, 3844, 3845, 3846, 3847, 3848, 3849, 3850, 3852, 3853, 3854 };
    /**
     * TYPE_INTERVALS[i] is how many server blobs syncRecords would bundle into one device blob for
     * DEVICE_TYPES[i]; intervalOf returns 0 for any code not in DEVICE_TYPES, which selects the
     * unpacking path instead.
     */
    private static final int[] TYPE_INTERVALS =  { 10, 8, 3, 8, 1, 1, 1, 20, 1, 1, 1, 1, 1 };

    /**
     * groupOf returns one of these two values; they are mutable statics, so changing either
     * changes what every later groupOf call returns.
     */
    private static int defaultGroup = 0;
    private static int specialGroup = 1;

    /**
     * An instance is built only in the setting case of processServerData, where count is set to
     * groupOf of the type and record to the found blob before the object is handed to
     * AppAccount.add; label keeps its empty default there.
     */
    public BlobTable.BlobRecord record = null;
    public int count = 0;
    public String label = "";

    /**
     * Decode buffer for blobs of 3-byte entries: one unsigned minute-offset byte followed by a
     * 2-byte signed big-endian value, producing one ChartPoint per entry.
     */
    public static class TimedRecord  {
        public long startTime;
        public int count;
        public byte[] data;

        public TimedRecord() {
            // 720 bytes hold at most 240 entries of 3 bytes each.
            data = new byte[720];
            reset();
        }

        public void reset() {
            resetAt(0L);
        }

        /**
         * Zeroing the whole buffer matters because load copies only as many bytes as the packet
         * holds, and toEvents trusts count, so any entries beyond the copied bytes read as zero
         * instead of leftovers from an earlier blob.
         */
        public void resetAt(long ts) {
            startTime = ts;
            count = 0;
            for (int i = 0; i < data.length; i++) {
                data[i] = 0;
            }
        }

        /**
         * Packet layout is a 2-byte header then entry bytes; bytes[0] is not read, bytes[1] is the
         * unsigned entry count. Returns false and leaves the buffer untouched when the packet is
         * shorter than 2 bytes or its body would not fit in data.
         */
        private boolean load(long ts, byte[] bytes) {
            int packSize = bytes.length;
            if (packSize < 2) {
                return false;
            }
            // Up to 722 bytes are accepted: 2 header bytes plus the 720-byte buffer.
            if (packSize > data.length + 2) {
                return false;
            }
            startTime = ts;
            count = (bytes[1] & 255);
            for (int i = 2; i < packSize; i++) {
                data[i - 2] = bytes[i];
            }
            return true;
        }

        /**
         * Appends one point per entry to dest, timed startTime plus 60 seconds per offset unit.
         * Example: startTime T, count 2, data bytes 05 00 64 07 FF FE yields (T+300, 100) and
         * (T+420, -2). Returns false only when count is 0.
         */
        private boolean toEvents(ArrayList<com.pelvador.ilib.chart.ChartPoint> dest) {
            if (count == 0) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                int a = i * 3;
                // Stops early when count claims more entries than the 720-byte buffer can hold, so
                // a count byte above 240 cannot index past the array.
                if (a + 3 > data.length) {
                    break;
                }
                long offset = data[a] & 255;
                long time = 60L * offset + startTime;
                // The 2-byte value is sign-extended by readInt, so bytes FF FE give -2 rather than
                // 65534.
                long val = RecordSync.readInt(2, data, a + 1);
                dest.add(new ChartPoint(time, val));
            }
            return true;
        }
    }

    /**
     * Decode buffer with the same header as TimedRecord but 4-byte entries: an unsigned
     * minute-offset byte followed by a 3-byte signed big-endian value.
     */
    public static class SampleRecord  {
        public long startTime;
        public int count;
        /**
         * 960 bytes hold at most 240 entries of 4 bytes each.
         */
        public byte[] samples = new byte[960];

        public SampleRecord() {
            reset();
        }

        public void reset() {
            resetAt(0L);
        }

        public void resetAt(long ts) {
            startTime = ts;
            count = 0;
            for (int i = 0; i < samples.length; i++) {
                samples[i] = 0;
            }
        }

        /**
         * Same checks as TimedRecord.load but against the 960-byte buffer, so packets of up to 962
         * bytes load; the length is logged before any check.
         */
        private boolean load(long ts, byte[] bytes) {
            int packSize = bytes.length;
            com.pelvador.log.Logger.verbose(RecordSync.TAG, "--> transDBFmtToInterData (DB rec. len:%d)", Integer.valueOf(packSize));
            if (packSize < 2) {
                return false;
            }
            if (packSize > samples.length + 2) {
                return false;
            }
            startTime = ts;
            count = (bytes[1] & 255);
            for (int i = 2; i < packSize; i++) {
                samples[i - 2] = bytes[i];
            }
            return true;
        }

        /**
         * Example: startTime T, count 1, samples 02 00 01 00 yields one point (T+120, 256); a
         * 3-byte value of FF FF FF would give -1 after sign extension.
         */
        private boolean toEvents(ArrayList<com.pelvador.ilib.chart.ChartPoint> destination) {
            if (count == 0) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                int a = i * 4;
                // Bounds the loop to the 240 entries the buffer can hold even when count is
                // larger.
                if (a + 4 > samples.length) {
                    break;
                }
                long offset = samples[a] & 255;
                long time = 60L * offset + startTime;
                long val = RecordSync.readInt(3, samples, a + 1);
                destination.add(new ChartPoint(time, val));
            }
            return true;
        }
    }

    /**
     * Decode buffer for step-style packets whose values are stored as a base value followed by
     * packed 4-bit deltas, one per slot; toSteps expands them into SortableRecord entries keyed by
     * slot time.
     */
    public static class StepRecord  {
        public long startTime;
        public int firstSlot;
        public int baseValue;
        private int runningValue;
        public byte[] deltas;

        public StepRecord() {
            // 120 delta bytes carry up to 240 slots, two per byte.
            deltas = new byte[120];
            reset();
        }

        /**
         * Calling setup with 255 fills deltas with 0xFF and sets baseValue to 255, which toSteps
         * treats as an empty buffer, so a failed load after reset emits nothing.
         */
        public void reset() {
            setup(0L, 0, 255);
        }

        /**
         * When startValue is 0 nothing is changed, including the deltas, so this cannot be used to
         * clear the buffer with a zero base.
         */
        public void setup(long ts, int offsetSlots, int startValue) {
            if (startValue == 0) {
                return;
            }
            startTime = ts;
            firstSlot = offsetSlots;
            baseValue = startValue;
            for (int i = 0; i < deltas.length; i++) {
                deltas[i] = (byte) 255;
            }
            runningValue = startValue;
        }

        /**
         * Two header forms exist: if packet[0] is 241 or more the header is 4 bytes (packet[2]
         * first slot, packet[3] base value); otherwise it is 2 bytes (packet[0] first slot,
         * packet[1] base value). The remaining bytes are copied into deltas.
         */
        private boolean load(long ts, byte[] packet) {
            int packSize = packet.length;
            if (packSize < 2) {
                return false;
            }
            // The outer limit allows a 4-byte header plus 120 delta bytes; the deltaCount check
            // below also rejects a 2-byte-header packet of 123 or 124 bytes whose deltas would
            // overflow.
            if (packSize > deltas.length + 4) {
                return false;
            }
            boolean useBaseValue = (packet[0] & 255) >= 241;
            // A 4-byte header form needs at least 4 bytes, otherwise the slot and base bytes would
            // be read past the end.
            if (useBaseValue && packSize < 4) {
                return false;
            }
            int deltaCount = useBaseValue ? packSize - 4 : packSize - 2;
            if (deltaCount > deltas.length) {
                return false;
            }
            startTime = ts;
            byte runningActivity = 0;
            if (useBaseValue) {
                runningActivity = packet[1];
                firstSlot = (packet[2] & 255);
                baseValue = (packet[3] & 255);
            } else {
                firstSlot = (packet[0] & 255);
                runningActivity = packet[1];
                // In the short form the base value doubles as packet[1]; a value of 255 here makes
                // toSteps treat the buffer as empty.
                baseValue = (runningActivity & 255);
            }
            runningValue = baseValue;
            // Each delta byte holds two 4-bit steps offset by 7; 15 means no value.
            for (int i = 0; i < deltaCount; i++) {
                // Only deltaCount bytes are overwritten; bytes after them keep the 0xFF written by
                // reset, which countDeltas relies on to find the end.
                deltas[i] = (useBaseValue ? packet[i + 4] : packet[i + 2]);
                if (deltas[i] != -1) {
                    // Example: delta byte 0x98 gives low nibble 8, step +1, then high nibble 9,
                    // step +2; a nibble of 0 gives -7 and 14 gives +7.
                    byte upperNibble = (byte) (deltas[i] & 240);
                    byte lowerNibble = (byte) (deltas[i] & 15);
                    if (lowerNibble != 15) {
                        lowerNibble = (byte) (lowerNibble - 7);
                        runningValue += lowerNibble;
                    }
                    upperNibble = (byte) ((upperNibble & 255) >> 4);
                    if (upperNibble != 15) {
                        upperNibble = (byte) (upperNibble - 7);
                        runningValue += upperNibble;
                    }
                }
            }
            return true;
        }

        /**
         * Counts 0xFF bytes from the end of the buffer back to the last byte that is not 0xFF and
         * returns 120 minus that, i.e. how many delta bytes toSteps must walk; an all-0xFF buffer
         * returns 0.
         */
        private int countDeltas() {
            int count = 0;
            for (int i = 119; i >= 0; i--) {
                if (deltas[i] != -1) {
                    break;
                }
                count++;
            }
            return 120 - count;
        }

        /**
         * Emits the base value at startTime + firstSlot, then one entry per non-empty nibble with
         * the running sum; the slot index advances by one per nibble, low nibble first. Example:
         * startTime T, firstSlot 10, base 60, deltas[0] 0x98 gives (T+10, 60), (T+11, 61), (T+12,
         * 63). Returns false without adding anything when baseValue is 255.
         */
        private boolean toSteps(ArrayList<SortableRecord> records) {
            if (baseValue == 255) {
                return false;
            }
            SortableRecord record = new SortableRecord();
            record.setTimestamp(startTime + firstSlot);
            record.setType(baseValue);
            records.add(record);
            int runningActivity = baseValue;
            int deltaCount = countDeltas();
            int slotIndex = firstSlot + 1;
            for (int i = 0; i < deltaCount; i++) {
                // A whole 0xFF byte means both nibbles are empty, so two slots are skipped with no
                // entries.
                if (deltas[i] == -1) {
                    slotIndex += 2;
                } else {
                    byte upperNibble = (byte) (deltas[i] & 240);
                    byte lowerNibble = (byte) (deltas[i] & 15);
                    if (lowerNibble != 15) {
                        lowerNibble = (byte) (lowerNibble - 7);
                        runningActivity += lowerNibble;
                        SortableRecord entry = new SortableRecord();
                        entry.setTimestamp(startTime + slotIndex);
                        entry.setType(runningActivity);
                        records.add(entry);
                    }
                    slotIndex++;
                    upperNibble = (byte) ((upperNibble & 255) >> 4);
                    if (upperNibble != 15) {
                        upperNibble = (byte) (upperNibble - 7);
                        runningActivity += upperNibble;
                        SortableRecord entry2 = new SortableRecord();
                        entry2.setTimestamp(startTime + slotIndex);
                        entry2.setType(runningActivity);
                        records.add(entry2);
                    }
                    slotIndex++;
                }
            }
            return true;
        }
    }

    /**
     * Decode buffer for 240 consecutive 2-byte signed values, one per minute, with a per-packet
     * time shift taken from the header.
     */
    public static class MinuteRecord {
        public long startTime;
        public byte resolution;
        public byte[] values;

        public MinuteRecord() {
            // 480 bytes hold 240 values of 2 bytes.
            values = new byte[480];
            reset();
        }

        public void reset() {
            setHeader(0L, (byte) 0);
        }

        /**
         * Sets the time and the shift byte and zeroes every value, so slots past a short packet
         * decode as 0 and are skipped by toEvents.
         */
        public void setHeader(long ts, byte period) {
            startTime = ts;
            resolution = period;
            for (int i = 0; i < values.length; i++) {
                values[i] = 0;
            }
        }

        /**
         * Accepts 2 to 482 bytes; data[1] becomes the time shift and the rest is copied from
         * values[0]. On a rejected packet the buffer keeps what reset left.
         */
        private boolean load(long ts, byte[] data) {
            int len = data.length;
            if (len < 2) {
                return false;
            }

            if (len > values.length + 2) {
                return false;
            }
            startTime = ts;
            byte packType = data[0];
            len = data.length;
            if (len > 0) {
                // resolution is a signed byte, so header bytes 128 to 255 shift every timestamp
                // backwards by up to 128 seconds.
                resolution = data[1];
                for (int i = 2; i < len; i++) {
                    values[i - 2] = data[i];
                }
            }
            return true;
        }

        /**
         * Emits slot i at startTime + i*60 + resolution, starting with the first positive value,
         * then pops points from the tail of results while their value is not positive. Example:
         * startTime T, shift 5, values 0, 3, 0, 0… yields only (T+65, 3).
         */
        private boolean toEvents(ArrayList<com.pelvador.ilib.chart.ChartPoint> results) {
            long timeOffset;
            long ts;
            long value1;
            boolean started = false;
            // All 240 slots are always scanned regardless of how many bytes the packet carried.
            for (int i = 0; i < 240; i++) {
                timeOffset = resolution;
                ts = startTime + i * 60 + timeOffset;
                value1 = RecordSync.readInt(2, values, i * 2);

                if (!started && value1 > 0L) {
                    started = true;
                }
                if (started) {
                    results.add(new ChartPoint(ts, value1));
                }
            }
            // Drop trailing zero values.
            while (!results.isEmpty()) {
                ChartPoint lastRecord = results.get(results.size() - 1);
                // The tail trim runs on the whole shared results list, so with several blobs it
                // can also remove non-positive points added by earlier blobs once this blob adds
                // nothing positive after them.
                if (lastRecord.yValue > 0L) {
                    break;
                }
                results.remove(results.size() - 1);
            }
            return true;
        }
    }

    /**
     * Maps the four listed server codes to specialGroup and every other value to defaultGroup.
     */
    private static int groupOf(int type) {
        switch (type) {
            case 3841:
            case 3848:
            case 3853:
            case 3854:
                return specialGroup;
        }
        return defaultGroup;
    }

    /**
     * Copies server blobs of serverType in the adjusted range into device blobs of the mapped type
     * and returns how many server blobs the query found, counting ones with null data. Buffering
     * bundles interval blobs into one packed container; otherwise each server blob is itself a
     * container whose entries become separate device blobs.
     */
    public static int syncRecords(long rowId, DatabaseManager dbManager, int serverType, long upperBound, long lowerBound, long earliestDate) {
        int deviceType = mapType(serverType);
        // intervalOf matches only device codes, so a server code such as 3842 yields 0 and the
        // unpacking path below runs.
        int interval = intervalOf(serverType);
        boolean buffering = interval != 0;

        // The start is pulled back to the start of its period before querying; for 3842 a start of
        // 30000 becomes 28800.
        long lowerBoundAdjusted = adjustStartTime(serverType, upperBound, lowerBound, getPeriodOffset(serverType, upperBound), true);
        ArrayList<BlobTable.BlobRecord> outerList = dbManager.queryBlobs(rowId, lowerBoundAdjusted, lowerBound, serverType);
        int count = outerList.size();
        int recordCount = 0;
        byte[] accumulator = null;

        for (int i = 0; i < count; i++) {
            BlobTable.BlobRecord outerRec = outerList.get(i);
            if (outerRec.data == null) {
                continue;
            }
            if (buffering) {
                // appendRecord returns a new array each time, so the accumulator is replaced
                // rather than grown in place.
                accumulator = appendRecord(accumulator, outerRec.dateTime, outerRec.data);
                recordCount++;
                if (recordCount >= interval) {
                    // The bundled blob is stored under the time of its first entry.
                    long outerTimestamp = readTimestamp(accumulator, 0);
                    readCount(accumulator);
                    dbManager.insertBlob(rowId, outerTimestamp, deviceType, accumulator, true);
                    recordCount = 0;
                    accumulator = null;
                }
            } else {
                // Each entry with readable bytes and a time at or after earliestDate becomes its
                // own device blob; earlier entries and malformed ones are skipped.
                int len = readCount(outerRec.data);
                for (int j = 0; j < len; j++) {
                    long innerTs = readTimestamp(outerRec.data, j);
                    byte[] innerData = readRecordBytes(outerRec.data, j);
                    if (innerData != null && innerTs >= earliestDate) {
                        dbManager.insertBlob(rowId, innerTs, deviceType, innerData, true);
                    }
                }
            }
        }
        // Flushes a final partial bundle holding fewer than interval entries.
        if (buffering) {
            if (accumulator != null) {
                long finalTs = readTimestamp(accumulator, 0);
                readCount(accumulator);
                dbManager.insertBlob(rowId, finalTs, deviceType, accumulator, true);
            }
        }
        return count;
    }

    /**
     * Decodes TimedRecord blobs of dataType between the period-adjusted start and lowerBound into
     * one list in query order, then drops leading points earlier than upperBound.
     */
    public static ArrayList<com.pelvador.ilib.chart.ChartPoint> readEvents(long rowId, DatabaseManager dbManager, int dataType, long upperBound, long lowerBound) {
        long lowerBoundAdjusted = adjustStartTime(dataType, upperBound, lowerBound, getPeriodOffset(dataType, upperBound), true);

        ArrayList<com.pelvador.ilib.chart.ChartPoint> results = new ArrayList<>();
        TimedRecord record = new TimedRecord();
        ArrayList<BlobTable.BlobRecord> oldRecords = dbManager.queryBlobs(rowId, lowerBoundAdjusted, lowerBound, dataType);
        int count = oldRecords.size();
        for (int i = 0; i < count; i++) {
            BlobTable.BlobRecord oldRec = oldRecords.get(i);
            if (oldRec.data == null) {
                continue;
            }
            long timestamp = oldRec.dateTime;
            // reset must precede load so bytes from the previous blob cannot leak into this one;
            // load's false result is ignored because reset leaves count 0 and toEvents then adds
            // nothing.
            record.reset();
            record.load(timestamp, oldRec.data);
            record.toEvents(results);
        }
        // Trimming works from the front only and stops at the first point at or after upperBound,
        // so it assumes points arrive in time order; with upperBound 0 nothing is removed unless
        // times are negative.
        while (!results.isEmpty()) {
            ChartPoint last = results.get(0);
            if (last.xValue >= upperBound) {
                break;
            }
            results.remove(0);
        }
        return results;
    }

    /**
     * Same flow as readEvents but decodes MinuteRecord packets, so each blob adds up to 240 minute
     * points.
     */
    public static ArrayList<com.pelvador.ilib.chart.ChartPoint> readTimed(long rowId, DatabaseManager dbManager, int dataType, long upperBound, long lowerBound) {
        long lowerBoundAdjusted = adjustStartTime(dataType, upperBound, lowerBound, getPeriodOffset(dataType, upperBound), true);

        ArrayList<com.pelvador.ilib.chart.ChartPoint> results = new ArrayList<>();
        MinuteRecord record = new MinuteRecord();
        ArrayList<BlobTable.BlobRecord> oldRecords = dbManager.queryBlobs(rowId, lowerBoundAdjusted, lowerBound, dataType);
        int count = oldRecords.size();
        for (int i = 0; i < count; i++) {
            BlobTable.BlobRecord oldRec = oldRecords.get(i);
            if (oldRec.data == null) {
                continue;
            }
            long timestamp = oldRec.dateTime;
            record.reset();
            record.load(timestamp, oldRec.data);
            record.toEvents(results);
        }
        while (!results.isEmpty()) {
            ChartPoint last = results.get(0);
            if (last.xValue >= upperBound) {
                break;
            }
            results.remove(0);
        }
        return results;
    }

    /**
     * Same flow as readEvents but decodes SampleRecord packets with 3-byte values.
     */
    public static ArrayList<com.pelvador.ilib.chart.ChartPoint> readSamples(long rowId, DatabaseManager dbManager, int dataType, long upperBound, long lowerBound) {
        long lowerBoundAdjusted = adjustStartTime(dataType, upperBound, lowerBound, getPeriodOffset(dataType, upperBound), true);

        ArrayList<com.pelvador.ilib.chart.ChartPoint> results = new ArrayList<>();
        SampleRecord record = new SampleRecord();
        ArrayList<BlobTable.BlobRecord> oldRecords = dbManager.queryBlobs(rowId, lowerBoundAdjusted, lowerBound, dataType);
        int count = oldRecords.size();
        for (int i = 0; i < count; i++) {
            BlobTable.BlobRecord oldRec = oldRecords.get(i);
            if (oldRec.data == null) {
                continue;
            }
            long timestamp = oldRec.dateTime;
            record.reset();
            record.load(timestamp, oldRec.data);
            record.toEvents(results);
        }
        while (!results.isEmpty()) {
            ChartPoint last = results.get(0);
            if (last.xValue >= upperBound) {
                break;
            }
            results.remove(0);
        }
        return results;
    }

    /**
     * Returns step entries of dataType from upperBound onward: type 1 blobs are single StepRecord
     * packets, any other type is treated as a packed container whose entries are each decoded as a
     * packet with their own time.
     */
    public static ArrayList<SortableRecord> loadRecords(long rowId, DatabaseManager dbManager, int dataType, long upperBound, long lowerBound) {
        long lowerBoundAdjusted = adjustStartTime(dataType, upperBound, lowerBound, getPeriodOffset(dataType, upperBound), true);

        ArrayList<SortableRecord> results = new ArrayList<>();
        StepRecord record = new StepRecord();
        ArrayList<BlobTable.BlobRecord> oldRecords = dbManager.queryBlobs(rowId, lowerBoundAdjusted, lowerBound, dataType);
        int count = oldRecords.size();

        long lastDateTime = 0;
        boolean isRecord = false;
        for (int i = 0; i < count; i++) {
            BlobTable.BlobRecord oldRec = oldRecords.get(i);
            if (oldRec.data == null) {
                continue;
            }
            // The flag is set when a non-null blob has the same dateTime as the previous non-null
            // blob; the first blob also sets it if its time is 0 because lastDateTime starts at 0.
            if (oldRec.dateTime == lastDateTime) {
                isRecord = true;
            }
            lastDateTime = oldRec.dateTime;

            if (dataType == 1) {
                record.reset();
                record.load(lastDateTime, oldRec.data);
                record.toSteps(results);
            } else {
                // readCount gives the number of container entries; readRecordBytes returns null
                // for entries whose header lengths do not fit, and those are skipped.
                int len = readCount(oldRec.data);
                for (int j = 0; j < len; j++) {
                    long innerTs = readTimestamp(oldRec.data, j);
                    byte[] innerData = readRecordBytes(oldRec.data, j);
                    if (innerData == null) {
                        continue;
                    }
                    record.reset();
                    record.load(innerTs, innerData);
                    record.toSteps(results);
                }
            }
        }
        // As in readEvents, only a leading run of entries before upperBound is removed.
        while (!results.isEmpty() && results.get(0).getTimestamp() < upperBound) {
            results.remove(0);
        }
        // Records sharing a time stamp may arrive out of order.
        if (isRecord) {
            SortableRecord.sortByTimestamp(results);
        }
        return results;
    }

    /**
     * Deletes blobs of every server type from a start pulled back by each type's period offset up
     * to lowerBound, returning true only if every delete reported success. All thirteen deletes
     * run even after one fails.
     */
    public static boolean checkAll(long rowId, DatabaseManager dbManager, long upperBound, long lowerBound) {
        boolean result = true;
        for (int i = 0; i < SERVER_TYPES.length; i++) {
            int period = getPeriodOffset(SERVER_TYPES[i], upperBound);
            // The start time is moved back for each type in turn.
            upperBound = adjustStartTime(SERVER_TYPES[i], upperBound, lowerBound, period, true);

            // Because upperBound is overwritten in the loop, each later type starts from the
            // already moved start and can only move it further back.
            boolean status = dbManager.deleteBlobsByType(rowId, SERVER_TYPES[i], upperBound, lowerBound);
            if (result && status) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * For each of the thirteen type pairs, computes a clipped earliest time and handles the server
     * data of that type; cases run in table order, and each one works only on its own type codes.
     */
    public static void processServerData(long rowId, long serverId, DatabaseManager dbManager, AppAccount appAccount, long earliestDate, long upperBound, long lowerBound) {
        for (int i = 0; i < DEVICE_TYPES.length; i++) {
            // clipped is earliestDate moved back to a day boundary or kept, depending on the type,
            // and never below upperBound; it filters synced entries and sleep and workout data.
            long clipped = clampStart(SERVER_TYPES[i], upperBound, earliestDate);
            switch (SERVER_TYPES[i]) {
                default:
                    break;
                // Only the copy into device blobs is done; the device blobs are left in place.
                case 3841:
                    syncRecords(rowId, dbManager, SERVER_TYPES[i], upperBound, lowerBound, clipped);
                    break;
                case 3842:
                    // Device blobs are cleared first so the reader sees only entries copied by
                    // this sync, then cleared again after their points reach the chart table.
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                    syncRecords(rowId, dbManager, SERVER_TYPES[i], upperBound, lowerBound, clipped);
                    ArrayList<com.pelvador.ilib.chart.ChartPoint> stepPoints = new ArrayList<>();
                    // With upperBound 0 the reader keeps every decoded point; the series is
                    // replaced from the first point's time to lowerBound.
                    stepPoints = readEvents(rowId, dbManager, DEVICE_TYPES[i], 0L, lowerBound);
                    if (stepPoints.size() > 0) {
                        dbManager.deleteChartSeries(rowId, 104, stepPoints.get(0).xValue, lowerBound);
                        dbManager.replaceChartPoints(rowId, 104, stepPoints);
                    }
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                    break;
                case 3843: {
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                    syncRecords(rowId, dbManager, SERVER_TYPES[i], upperBound, lowerBound, clipped);
                    ArrayList<com.pelvador.ilib.chart.ChartPoint> calPoints = new ArrayList<>();
                    // Same sequence as the step case, decoding minute values into series 105.
                    calPoints = readTimed(rowId, dbManager, DEVICE_TYPES[i], 0L, lowerBound);
                    if (calPoints.size() > 0) {
                        dbManager.deleteChartSeries(rowId, 105, calPoints.get(0).xValue, lowerBound);
                        dbManager.replaceChartPoints(rowId, 105, calPoints);
                    }
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                    break;
                }
                case 3844: {
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                    syncRecords(rowId, dbManager, SERVER_TYPES[i], upperBound, lowerBound, clipped);
                    ArrayList<com.pelvador.ilib.chart.ChartPoint> distPoints = new ArrayList<>();
                    // Same sequence, decoding 3-byte samples into series 109.
                    distPoints = readSamples(rowId, dbManager, DEVICE_TYPES[i], 0L, lowerBound);
                    if (distPoints.size() > 0) {
                        dbManager.deleteChartSeries(rowId, 109, distPoints.get(0).xValue, lowerBound);
                        dbManager.replaceChartPoints(rowId, 109, distPoints);
                    }
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                }
                break;
                case 3845: {
                    // Sleep data is read straight from the server blobs as JSON, without
                    // syncRecords and without a period adjustment.
                    ArrayList<BlobTable.BlobRecord> recordList = dbManager.queryBlobs(rowId, upperBound, lowerBound, SERVER_TYPES[i]);
                    int count = recordList.size();

                    // Date's year, month and day getters are in the local time zone, with years
                    // counted from 1900 and months from 0, hence the offsets; these values feed
                    // only the log line.
                    Date datBgn = new Date(upperBound * 1000L);
                    long vBgnY = 1900 + datBgn.getYear();
                    long vBgnM = (1 + datBgn.getMonth());
                    long vBgnD = datBgn.getDate();

                    Date datEnd = new Date(lowerBound * 1000L);
                    long vEndY = 1900 + datEnd.getYear();
                    long vEndM = (1 + datEnd.getMonth());
                    long vEndD = datEnd.getDate();

                    Logger.verbose(TAG, "        NETDB_SLEEP (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", count, typeName(SERVER_TYPES[i]), vBgnY, vBgnM, vBgnD, datBgn.getHours(), datBgn.getMinutes(), datBgn.getSeconds(), vEndY, vEndM, vEndD, datEnd.getHours(), datEnd.getMinutes(), datEnd.getSeconds());

                    ArrayList<com.pelvador.ilib.chart.ChartPoint> diaryPoints = new ArrayList<>();
                    for (int j = 0; j < count; j++) {
                        BlobTable.BlobRecord blobInfo = recordList.get(j);
                        if (blobInfo.data == null) {
                            continue;
                        }
                        // new String(byte[]) decodes with the platform default charset.
                        String summaryData = new String(blobInfo.data);
                        Logger.verbose(TAG, "        --> \"%s\"", summaryData);
                        try {
                            JSONObject jObj = new JSONObject(summaryData);
                            // optInt and optLong return 0 for missing keys, so a blob without
                            // COUNT adds no points and a missing TIME_k or TYPE_k gives a point at
                            // 0.
                            int cnt = jObj.optInt("COUNT");
                            for (int k = 0; k < cnt; k++) {
                                long optVal1 = jObj.optLong(String.format("TIME_%d", k));
                                long optVal2 = jObj.optLong(String.format("TYPE_%d", k));

                                com.pelvador.ilib.chart.ChartPoint chartPt = new com.pelvador.ilib.chart.ChartPoint(optVal1, optVal2);
                                diaryPoints.add(chartPt);
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (diaryPoints.size() > 0) {
                        int cnt = diaryPoints.size();
                        for (int j = 0; j < cnt; j++) {
                            com.pelvador.ilib.chart.ChartPoint sourcePoint = diaryPoints.get(j);
                            Date tempDat = new Date(sourcePoint.xValue * 1000L);

                            long vY = 1900 + tempDat.getYear();
                            long vM = (1 + tempDat.getMonth());
                            long vD = tempDat.getDate();

                            Logger.verbose(TAG, "        ORG. DATA ... DEVDB_SLEEP --> %d ... %d/%d/%d %d:%d:%d", sourcePoint.yValue, vY, vM, vD, tempDat.getHours(), tempDat.getMinutes(), tempDat.getSeconds());
                        }
                        ArrayList<com.pelvador.ilib.chart.ChartPoint> sleepList = new ArrayList<>();
                        int numDataPoints = diaryPoints.size();
                        for (int j = 0; j < numDataPoints; j++) {
                            com.pelvador.ilib.chart.ChartPoint outPt = diaryPoints.get(j);
                            // Points earlier than clipped are dropped; if none remain the series
                            // is left untouched.
                            if (outPt.xValue >= clipped) {
                                sleepList.add(outPt);
                            }
                        }
                        if (sleepList.size() > 0) {
                            diaryPoints.clear();
                            diaryPoints.addAll(sleepList);
                            // The replaced range runs from the first to the last kept point in
                            // list order, so it covers all of them only when blobs and their
                            // entries are in time order.
                            long firstTime = diaryPoints.get(0).xValue;
                            long lastTime = diaryPoints.get(diaryPoints.size() - 1).xValue;
                            dbManager.deleteChartSeries(rowId, 107, firstTime, lastTime);
                            if (dbManager.replaceChartPoints(rowId, 107, diaryPoints)) {
                                Logger.verbose(TAG, "    --> save DIARY data (sleep/time) to DB (%d) ... ok", diaryPoints.size());
                            } else {
                                Logger.verbose(TAG, "    --> save DIARY data (sleep/time) to DB (%d) ... !!! DB ERROR !!!", diaryPoints.size());
                            }
                            Logger.debug(TAG, "    ======= DUMP_SLEEP =======");
                            // The read back widens the range by 5 seconds on each side and is
                            // passed to emptyEvents, which does nothing with it.
                            ArrayList<ChartPoint> querySleep = dbManager.getChartPoints(rowId, 107, firstTime - 5L, lastTime + 5L);
                            emptyEvents(querySleep);
                            Logger.debug(TAG, "    ======= DUMP_SLEEP =======");
                        } else {
                            Logger.debug(TAG, "    --> DROP DIARY data (sleep/time)(invalid time) !!!");
                        }
                    }

                    int diaryPointsCnt = diaryPoints.size();
                    for (int dIdx = 0; dIdx < diaryPointsCnt; dIdx++) {
                        com.pelvador.ilib.chart.ChartPoint cPoint = diaryPoints.get(dIdx);
                        Date datTmp = new Date(cPoint.xValue * 1000L);

                        long vY = 1900 + datTmp.getYear();
                        long vM = (1 + datTmp.getMonth());
                        long vD = datTmp.getDate();

                        Logger.verbose(TAG, "        RES. DATA ... DEVDB_SLEEP --> %d ... %d/%d/%d %d:%d:%d", cPoint.yValue, vY, vM, vD, datTmp.getHours(), datTmp.getMinutes(), datTmp.getSeconds());
                    }
                    break;
                }
                case 3846: {
                    // Diary-info entries are synced into device blobs, then each is parsed as JSON
                    // into the daily summary for its day and saved.
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                    int count = syncRecords(rowId, dbManager, SERVER_TYPES[i], upperBound, lowerBound, clipped);
                    if (count != 0) {
                        Logger.debug(TAG, "    ====== UNPACK DIARY ======");
                        Logger.verbose(TAG, "    NETDB_DIARY DATA COUNT:%d", count);
                        Logger.debug(TAG, "    ==========================");
                    }

                    ArrayList<BlobTable.BlobRecord> activityList = dbManager.queryBlobs(rowId, 0L, lowerBound, DEVICE_TYPES[i]);
                    int count2 = activityList.size();

                    Date bgn2 = new Date(upperBound * 1000L);
                    long vBgnY = 1900 + bgn2.getYear();
                    long vBgnM = (1 + bgn2.getMonth());
                    long vBgnD = bgn2.getDate();

                    Date end2 = new Date(lowerBound * 1000L);
                    long vEndY = 1900 + end2.getYear();
                    long vEndM = (1 + end2.getMonth());
                    long vEndD = end2.getDate();

                    Logger.verbose(TAG, "        NETDB_DIARYINFO (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", count2, typeName(DEVICE_TYPES[i]), vBgnY, vBgnM, vBgnD, bgn2.getHours(), bgn2.getMinutes(), bgn2.getSeconds(), vEndY, vEndM, vEndD, end2.getHours(), end2.getMinutes(), end2.getSeconds());

                    for (int j = 0; j < count2; j++) {
                        BlobTable.BlobRecord blobInfo = activityList.get(j);
                        if (blobInfo.data == null) {
                            continue;
                        }
                        // Looks up the existing summary for the blob's time; when none is found,
                        // getDailyValue and getDailySummaryById supply one by id.
                        DailySummary summary = RecordQuery.getFirstRecord(rowId, dbManager, blobInfo.dateTime, 1L);
                        if (summary == null) {
                            summary = dbManager.getDailySummaryById(dbManager.getDailyValue(rowId, blobInfo.dateTime));
                        }
                        // The summary is saved only when fromJson reports success.
                        if (DailySummary.fromJson(summary, new String(blobInfo.data))) {
                            dbManager.saveDailySummary(rowId, summary);
                            DailySummary.toJson(null, dbManager.getDailySummaryById(summary.getRecordId()));
                            Logger.debug(TAG, "---");
                        }
                    }
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                    break;
                }
                case 3847: {
                    // Only one setting blob is looked up, regardless of the time range, and it is
                    // queued on appAccount rather than written to a table.
                    BlobTable.BlobRecord settingInfo = dbManager.findBlob(rowId, SERVER_TYPES[i]);
                    if (settingInfo != null && settingInfo.data != null) {
                        RecordSync retData = new RecordSync();
                        // groupOf(3847) gives defaultGroup because 3847 is not one of its special
                        // codes.
                        retData.count = groupOf(SERVER_TYPES[i]);
                        retData.record = settingInfo;

                        Date d3 = new Date(settingInfo.dateTime * 1000L);
                        long vY = 1900 + d3.getYear();
                        long vM = (1 + d3.getMonth());
                        long vD = d3.getDate();

                        Logger.debug(TAG, "        NETDB_SETTING FM DB(TO_SERVER_RAW_DATA_SETTING) --> SETTING ... count:1");
                        Logger.verbose(TAG, "        time:%d/%d/%d %d:%d:%d, type:%s, len:%d", vY, vM, vD, d3.getHours(), d3.getMinutes(), d3.getSeconds(), typeName((int) settingInfo.type), settingInfo.data.length);

                        appAccount.add(retData);
                    } else {
                        Logger.debug(TAG, "        NETDB_SETTING FM DB(TO_SERVER_RAW_DATA_SETTING) --> SETTING ... count:0");
                    }
                    break;
                }
                case 3848: {
                    // Location entries are synced into device blobs and left there; nothing is
                    // decoded here.
                    int count = syncRecords(rowId, dbManager, SERVER_TYPES[i], upperBound, lowerBound, clipped);
                    if (count != 0) {
                        Logger.debug(TAG, "    ====== DEVDB_LOC ======");
                        Logger.verbose(TAG, "    GPS_LOC DATA COUNT:%d", count);
                        Logger.debug(TAG, "    =======================");
                    }
                    break;
                }
                case 3849: {
                    // Graph-info entries are parsed into CountLimit records keyed by the matching
                    // daily summary's record id.
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                    int count = syncRecords(rowId, dbManager, SERVER_TYPES[i], upperBound, lowerBound, clipped);
                    if (count != 0) {
                        Logger.debug(TAG, "    ====== UNPACK GRAPHINFO ======");
                        Logger.verbose(TAG, "    NETDB_GRAPHINFO DATA COUNT:%d", count);
                        Logger.debug(TAG, "    ==============================");
                    }

                    ArrayList<BlobTable.BlobRecord> detailList = dbManager.queryBlobs(rowId, 0L, lowerBound, DEVICE_TYPES[i]);
                    int count2 = detailList.size();

                    Date bgn2 = new Date(0L);
                    long vBgnY = 1900 + bgn2.getYear();
                    long vBgnM = (1 + bgn2.getMonth());
                    long vBgnD = bgn2.getDate();

                    Date end2 = new Date(lowerBound * 1000L);
                    long vEndY = 1900 + end2.getYear();
                    long vEndM = (1 + end2.getMonth());
                    long vEndD = end2.getDate();

                    Logger.verbose(TAG, "        NETDB_GRAPHINFO (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", count2, typeName(SERVER_TYPES[i]), vBgnY, vBgnM, vBgnD, bgn2.getHours(), bgn2.getMinutes(), bgn2.getSeconds(), vEndY, vEndM, vEndD, end2.getHours(), end2.getMinutes(), end2.getSeconds());

                    for (int j = 0; j < count2; j++) {
                        BlobTable.BlobRecord blobInfo = detailList.get(j);
                        if (blobInfo.data == null) {
                            continue;
                        }
                        DailySummary summary = RecordQuery.getFirstRecord(rowId, dbManager, blobInfo.dateTime, 1L);
                        // Entries whose day has no summary are skipped, unlike the diary-info
                        // case, which falls back to creating one.
                        if (summary != null) {
                            long recId = summary.getRecordId();
                            String cfgData = new String(blobInfo.data);
                            CountLimit oldConfig = dbManager.findChartRecord(rowId, recId);
                            // A record not yet stored starts as a fresh CountLimit tagged with the
                            // summary's id so insertRecord files it under that id.
                            if (oldConfig == null) {
                                oldConfig = new CountLimit();
                                oldConfig.profileId = recId;
                            }
                            if (CountLimit.fromJson(oldConfig, cfgData)) {
                                dbManager.insertRecord(rowId, recId, oldConfig);
                                CountLimit.toJson(null, dbManager.findChartRecord(rowId, recId));
                                Logger.debug(TAG, "---");
                            }
                        }
                    }
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                    break;
                }
                case 3850: {
                    // Each synced workout is kept only when no workout already exists at its time
                    // and its end time is not before the day after clipped.
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                    int count = syncRecords(rowId, dbManager, SERVER_TYPES[i], upperBound, lowerBound, clipped);
                    if (count != 0) {
                        Logger.debug(TAG, "    ====== UNPACK WORKOUT ======");
                        Logger.verbose(TAG, "    NETDB_WORKOUT DATA COUNT:%d", count);
                        Logger.debug(TAG, "    ============================");
                    }

                    ArrayList<BlobTable.BlobRecord> workoutList = dbManager.queryBlobs(rowId, 0L, lowerBound, DEVICE_TYPES[i]);
                    int count3 = workoutList.size();

                    Date bgn3 = new Date(upperBound * 1000L);
                    long vBgnY = 1900 + bgn3.getYear();
                    long vBgnM = (1 + bgn3.getMonth());
                    long vBgnD = bgn3.getDate();

                    Date end3 = new Date(lowerBound * 1000L);
                    long vEndY = 1900 + end3.getYear();
                    long vEndM = (1 + end3.getMonth());
                    long vEndD = end3.getDate();

                    Logger.verbose(TAG, "        NETDB_WORKOUTINFO (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", count3, typeName(DEVICE_TYPES[i]), vBgnY, vBgnM, vBgnD, bgn3.getHours(), bgn3.getMinutes(), bgn3.getSeconds(), vEndY, vEndM, vEndD, end3.getHours(), end3.getMinutes(), end3.getSeconds());

                    for (int j = 0; j < count3; j++) {
                        BlobTable.BlobRecord blobInfo = workoutList.get(j);
                        if (blobInfo.data == null) {
                            continue;
                        }
                        // A workout found at the blob's time wins and the server copy is
                        // discarded.
                        WorkoutRecord oldWorkout = dbManager.getWorkout(rowId, blobInfo.dateTime);
                        if (oldWorkout != null) {
                            Date bgn4 = new Date(oldWorkout.getTime() * 1000L);
                            long b4Y = 1900 + bgn4.getYear();
                            long b4M = (1 + bgn4.getMonth());
                            long b4D = bgn4.getDate();

                            Date end4 = new Date((oldWorkout.getTime() + oldWorkout.getDuration()) * 1000L);
                            long e4Y = 1900 + end4.getYear();
                            long e4M = end4.getMonth();
                            long e4D = end4.getDate();

                            Logger.verbose(TAG, "    --> old workout (Id:%d) exist (fm LOCAL_DB) !!!", oldWorkout.getWorkoutId());
                            Logger.verbose(TAG, "        %d/%d/%d %d:%d:%d ~ %d/%d/%d %d:%d:%d", b4Y, b4M, b4D, bgn4.getHours(), bgn4.getMinutes(), bgn4.getSeconds(), e4Y, (1 + e4M), e4D, end4.getHours(), end4.getMinutes(), end4.getSeconds());
                            Logger.debug(TAG, "    --> DROP net's workout data (already exist) !!!");
                        } else {
                            // getWorkoutValue returns the id that getWorkoutById then loads;
                            // fromJson fills that record from the blob.
                            long wno = dbManager.getWorkoutValue(rowId, blobInfo.dateTime, 2);
                            oldWorkout = dbManager.getWorkoutById(rowId, wno);
                            if (WorkoutRecord.fromJson(oldWorkout, new String(blobInfo.data))) {
                                long fileTime = oldWorkout.getTime() + oldWorkout.getDuration();
                                Date bgn5 = new Date(oldWorkout.getTime() * 1000L);
                                long bgnY = 1900 + bgn5.getYear();
                                long bgnM = (1 + bgn5.getMonth());
                                long bgnD = bgn5.getDate();

                                // Example: clipped 1000000 makes lastDate 1086400, so a workout
                                // starting at 1000000 lasting 3600 seconds ends at 1003600 and is
                                // removed.
                                long lastDate = clipped + 86400L;
                                Date end5 = new Date((oldWorkout.getTime() + oldWorkout.getDuration()) * 1000L);
                                long endY = 1900 + end5.getYear();
                                long endM = (1 + end5.getMonth());
                                long endD = end5.getDate();

                                Logger.verbose(TAG, "    --> new workout (Id:%d) data (fm NET_SERVER) !!!", wno);
                                Logger.verbose(TAG, "        %d/%d/%d %d:%d:%d ~ %d/%d/%d %d:%d:%d", bgnY, bgnM, bgnD, bgn5.getHours(), bgn5.getMinutes(), bgn5.getSeconds(), endY, endM, endD, end5.getHours(), end5.getMinutes(), end5.getSeconds());

                                if (fileTime < lastDate) {
                                    dbManager.removeWorkout(rowId, wno);
                                    Logger.debug(TAG, "    --> DROP net's workout data (invalid time) !!!");
                                    oldWorkout = null;
                                }
                                if (oldWorkout != null) {
                                    // Saves under the workout's own id; the -2 argument is passed
                                    // through unchanged.
                                    dbManager.saveWorkout(rowId, oldWorkout.getWorkoutId(), oldWorkout, -2L);
                                    WorkoutRecord.toJson(null, dbManager.getWorkoutById(rowId, oldWorkout.getWorkoutId()));
                                    Logger.debug(TAG, "    --> ACCEPT net's workout data (create new workout) !!!");
                                }
                            }
                        }
                    }
                    dbManager.deleteBlobsByType(rowId, DEVICE_TYPES[i], 0L, lowerBound);
                    break;
                }
                case 3852: {
                    // As with settings, a single weight blob is looked up; its text is handed
                    // whole to DataStore.importWeights.
                    BlobTable.BlobRecord weightInfo = dbManager.findBlob(rowId, SERVER_TYPES[i]);
                    if (weightInfo != null && weightInfo.data != null) {
                        String settingData = new String(weightInfo.data);

                        Date d12 = new Date(0L);
                        long v12Y = 1900 + d12.getYear();
                        long v12M = (1 + d12.getMonth());
                        long v12D = d12.getDate();

                        Logger.verbose(TAG, "stringToWeight() ... %s", settingData);
                        Logger.debug(TAG, "        NETDB_WEIGHT FM DB(TO_SERVER_RAW_DATA_WEIGHT) --> WEIGHT ... count:1");
                        Logger.verbose(TAG, "        time:%d/%d/%d %d:%d:%d, type:%s, len:%d", v12Y, v12M, v12D, d12.getHours(), d12.getMinutes(), d12.getSeconds(), typeName(SERVER_TYPES[i]), weightInfo.data.length);
                        new DataStore(null).importWeights(rowId, settingData);
                    } else {
                        Logger.debug(TAG, "        NETDB_WEIGHT FM DB(TO_SERVER_RAW_DATA_WEIGHT) --> WEIGHT ... count:0");
                    }
                    break;
                }
                case 3853:
                case 3854: {
                    // Event-log blobs of both codes are read as JSON lists of evt_n, usr_n and
                    // care_n entries, up to lowerBound.
                    ArrayList<BlobTable.BlobRecord> logList = dbManager.queryBlobs(rowId, 0L, lowerBound, SERVER_TYPES[i]);
                    int blobInfo = logList.size();

                    Logger.debug(TAG, ">>> NETDB_EVTLOG_HEALTH >>>");

                    Date bgn10 = new Date(0L);
                    long b10Y = 1900 + bgn10.getYear();
                    long b10M = (1 + bgn10.getMonth());
                    long b10D = bgn10.getDate();

                    Date end10 = new Date(lowerBound * 1000L);
                    long e10Y = 1900 + end10.getYear();
                    long e10M = (1 + end10.getMonth());
                    long e10D = end10.getDate();

                    Logger.verbose(TAG, "        NETDB_EVTLOG_HEALTH (count:%d) FM DB(%s) ... %d/%d/%d %d:%d:%d~%d/%d/%d %d:%d:%d", blobInfo, typeName(SERVER_TYPES[i]), b10Y, b10M, b10D, bgn10.getHours(), bgn10.getMinutes(), bgn10.getSeconds(), e10Y, e10M, e10D, end10.getHours(), end10.getMinutes(), end10.getSeconds());

                    Logger.debug(TAG, "<<< NETDB_EVTLOG_HEALTH <<<");
                    Logger.debug(TAG, "    =================================");
                    // The server blobs are deleted only when some were found, even if every event
                    // in them was ignored or failed to parse.
                    if (blobInfo != 0) {
                        for (int j = 0; j < blobInfo; j++) {
                            BlobTable.BlobRecord blob = logList.get(j);
                            if (blob.data == null) {
                                continue;
                            }
                            String logData = new String(blob.data);
                            Logger.verbose(TAG, "    raw_data: %s", logData);
                            try {
                                JSONObject json = new JSONObject(logData);
                                String tag1 = "evt_count";
                                int cnt = json.optInt(tag1);
                                Logger.verbose(TAG, "    evt_count: %d", cnt);
                                for (int n = 0; n < cnt; n++) {
                                    String evtTag = String.format("evt_%d", n);
                                    String usrTag = String.format("usr_%d", n);
                                    String careTag = String.format("care_%d", n);

                                    String optData = json.optString(evtTag);
                                    long uid = json.optLong(usrTag);
                                    long optVal = json.optLong(careTag);

                                    Logger.verbose(TAG, "    %s (usr_id:%d)(care_id:%d)", evtTag, uid, optVal);
                                    Logger.verbose(TAG, "    event data: %s", optData);
                                    // Only events addressed to this user are stored.
                                    if (optVal == serverId) {
                                        SyncRecord syncRec = new SyncRecord();
                                        // The event text is parsed into the record and the usr
                                        // value is stored with setDataLong before saving.
                                        syncRec.fromJson(optData);
                                        syncRec.setDataLong(uid);
                                        long key = dbManager.saveSyncRecord(syncRec);
                                        Date tempDat = new Date(blob.dateTime * 1000L);
                                        long tempY = 1900 + tempDat.getYear();
                                        long tempM = (1 + tempDat.getMonth());
                                        long tempD = tempDat.getDate();
                                        Logger.verbose(TAG, "    %d/%d/%d %d:%d:%d - eventData (%d) ...= %s", tempY, tempM, tempD, tempDat.getHours(), tempDat.getMinutes(), tempDat.getSeconds(), key, syncRec.toJson());
                                        continue;
                                    }
                                    Logger.verbose(TAG, "    IGNORE this event ... (care_id:%d) != (my_uid:%d)", optVal, serverId);
                                }
                            } catch (Exception ex) {
                                Logger.debug(TAG, "    @@@ catch (Exception) @@@");
                            }
                        }
                        dbManager.deleteBlobsByType(rowId, SERVER_TYPES[i], 0L, lowerBound);
                    }
                    Logger.debug(TAG, "<<< NETDB_EVTLOG_HEALTH <<<");
                    Logger.debug(TAG, "    =================================");
                    break;
                }
            }
        }
    }

    /**
     * Intentionally empty: the sleep read back above is handed here and discarded.
     */
    public static void emptyEvents(ArrayList<ChartPoint> arrayList) {}

    /**
     * Looks the code up only in DEVICE_TYPES, so server codes and unknown codes return 0.
     */
    private static int intervalOf(int type) {
        for (int i = 0; i < DEVICE_TYPES.length; i++) {
            if (type == DEVICE_TYPES[i]) {
                return TYPE_INTERVALS[i];
            }
        }
        return 0;
    }

    // Maps a device type to its server type and back; -1 if unknown.
    private static int mapType(int type) {
        // Device codes are searched first; the two tables share no values, so a code matches at
        // most one of them.
        for (int i = 0; i < DEVICE_TYPES.length; i++) {
            if (type == DEVICE_TYPES[i]) {
                return SERVER_TYPES[i];
            }
        }
        for (int i = 0; i < SERVER_TYPES.length; i++) {
            if (type == SERVER_TYPES[i]) {
                return DEVICE_TYPES[i];
            }
        }
        return -1;
    }

    /**
     * Used only to label log lines; an unlisted code returns the fallback text.
     */
    private static String typeName(int type) {
        switch (type) {
            case 1:
                return "DEVICE_HRM";
            case 2:
                return "DEVICE_STEP";
            case 3:
                return "DEVICE_CAL";
            case 4:
                return "DEVICE_DIST";
            case 5:
                return "DEVICE_SLEEP";
            case 6:
                return "DEVICE_DIARYINFO";
            case 7:
                return "DEVICE_SETTING";
            case 8:
                return "DEVICE_LOC";
            case 9:
                return "DEVICE_GRAPHINFO";
            case 10:
                return "DEVICE_WORKOUT";
            case 12:
                return "DEVICE_WEIGHT";
            case 13:
                return "DEVICE_EVTLOG_SLEEP";
            case 14:
                return "DEVICE_EVTLOG_SPORT";
            case 3841:
                return "SERVER_HRM";
            case 3842:
                return "SERVER_STEP";
            case 3843:
                return "SERVER_CAL";
            case 3844:
                return "SERVER_DIST";
            case 3845:
                return "SERVER_SLEEP";
            case 3846:
                return "SERVER_DIARYINFO";
            case 3847:
                return "SERVER_SETTING";
            case 3848:
                return "SERVER_LOC";
            case 3849:
                return "SERVER_GRAPHINFO";
            case 3850:
                return "SERVER_WORKOUT";
            case 3852:
                return "SERVER_WEIGHT";
            case 3853:
                return "SERVER_EVTLOG_SLEEP";
            case 3854:
                return "SERVER_EVTLOG_SPORT";
            default:
                return "DB_TYPE: unknow";
        }
    }

    /**
     * Subtracts baseTm from upperBound, floored at 0, and returns that as the query start; the
     * verbose flag adds log lines only. Example: upperBound 1000 with baseTm 1000 gives 0, and
     * with baseTm 40 gives 960. Every call in this class passes true.
     */
    private static long adjustStartTime(int dataType, long upperBound, long lowerBound, int baseTm, boolean verbose) {
        if (verbose) {
            Date dat = new Date(upperBound * 1000L);
            long vBgnY = 1900 + dat.getYear();
            long vBgnM = 1 + dat.getMonth();
            long vBgnD = dat.getDate();

            if (lowerBound > 0L) {
                Date datEnd = new Date(lowerBound * 1000L);
                long vEndY = 1900 + datEnd.getYear();
                long vEndM = 1 + datEnd.getMonth();
                long vEndD = datEnd.getDate();
                Logger.verbose(TAG, "--> _getProperRecordTm() FM DB(%s) ... from: %d/%d/%d %d:%d:%d ~ %d/%d/%d %d:%d:%d", typeName(dataType), vBgnY, vBgnM, vBgnD, dat.getHours(), dat.getMinutes(), dat.getSeconds(), vEndY, vEndM, vEndD, datEnd.getHours(), datEnd.getMinutes(), datEnd.getSeconds());
            } else {
                Logger.verbose(TAG, "--> _getProperRecordTm() FM DB(%s) ... from: %d/%d/%d %d:%d:%d", typeName(dataType), vBgnY, vBgnM, vBgnD, dat.getHours(), dat.getMinutes(), dat.getSeconds());
            }
        }

        long adjusted = upperBound - baseTm;
        if (adjusted <= 0L) {
            adjusted = 0L;
        }
        if (verbose)
        {
            if (upperBound != adjusted)
            {
                Date dat = new Date(adjusted * 1000L);
                long vY = 1900 + dat.getYear();
                long vM = 1 + dat.getMonth();
                long vD = dat.getDate();
                Logger.verbose(TAG, "    --> change bgn time to: %d/%d/%d %d:%d:%d (offset:%d sec.)", vY, vM, vD, dat.getHours(), dat.getMinutes(), dat.getSeconds(), baseTm);
            }
        }
        return adjusted;
    }

    /**
     * Returns how far startTime lies into its period for the given type, which adjustStartTime
     * subtracts; types not listed return 0 and keep their start.
     */
    private static int getPeriodOffset(int dataType, long startTime) {
        switch (dataType) {
            case 1:
            case 3841:
                // Example: startTime 1000 gives 1000 % 240 = 40, so the start moves back to 960.
                return (int) (startTime % 240L);
            case 2:
            case 3:
            case 4:
            case 3842:
            case 3843:
            case 3844:
                // Example: startTime 30000 gives 1200, moving the start to 28800, a multiple of
                // 14400.
                return (int) (startTime % 14400L);
            case 6:
            case 3846:
            case 9:
            case 3849: {
                // Seconds elapsed since local midnight.
                Date dat = new Date(startTime * 1000L);
                // Hours, minutes and seconds are read in the local time zone, so the offset
                // follows local midnight rather than UTC.
                return dat.getHours() * 3600 + dat.getMinutes() * 60 + dat.getSeconds();
            }
        }
        return 0;
    }

    /**
     * When upperBound is earlier than startTime it is raised toward startTime: to startTime's
     * local midnight for most types, to one day before that midnight for 3845 and 3850, and to
     * startTime itself for 3848. It is never lowered, and is returned unchanged when already at or
     * after startTime.
     */
    public static long clampStart(int dataType, long upperBound, long startTime) {
        if (upperBound < startTime) {
            Date dat1 = new Date(startTime * 1000L);
            if (dataType == 3845 || dataType == 3850) {
                // Example: startTime at 10:30:00 local time subtracts 37800 seconds to reach
                // midnight, then 86400 more, and is used only if later than upperBound.
                long bound1 = startTime - (dat1.getHours() * 3600 + dat1.getMinutes() * 60 + dat1.getSeconds()) - 86400L;
                if (upperBound < bound1) {
                    upperBound = bound1;
                }
            } else if (dataType == 3848) {
                upperBound = startTime;
            } else {
                long bound2 = startTime - (dat1.getHours() * 3600 + dat1.getMinutes() * 60 + dat1.getSeconds());
                if (upperBound < bound2) {
                    upperBound = bound2;
                }
            }
        }
        return upperBound;
    }

    // Reads a big-endian signed value of len bytes.
    private static long readInt(int len, byte[] buf, int off) {
        // A missing buffer or one too short for the read returns 0, which callers cannot tell from
        // a stored 0.
        if (buf == null) {
            return 0L;
        }
        if (buf.length < off + len) {
            return 0L;
        }
        // carry ends up as a mask of the sign bit and everything above it: for len 2 it is -32768,
        // for len 8 it is Long.MIN_VALUE.
        long carry = -128L;
        for (int i = 1; i < len; i++) {
            carry <<= 8;
        }
        long val = 0L;
        for (int i = 0; i < len; i++) {
            val = val << 8 | buf[off + i] & 255;
        }
        // Example: bytes FF FE give 65534, which has bit 15 set, so OR-ing the mask turns it into
        // -2.
        if ((val & carry) != 0L) {
            val |= carry;
        }
        return val;
    }

    /**
     * Writes the low len bytes of val big-endian at off; it writes nothing when buf is null or too
     * short.
     */
    private static void writeBytes(long val, int len, byte[] buf, int off) {
        if (buf == null) {
            return;
        }
        if (buf.length < off + len) {
            return;
        }
        for (int i = len - 1; i >= 0; i--) {
            buf[off + i] = (byte) (val & 255);
            val >>= 8;
        }
    }

    /**
     * Reads the container's entry count from bytes 0 and 1, sign-extended to a short.
     */
    private static short readCount(byte[] record) {
        return (short) readInt(2, record, 0);
    }

    /**
     * Despite the name, this writes the container's entry count into bytes 0 and 1.
     */
    private static void writeLength(byte[] record, short len) {
        writeBytes(len, 2, record, 0);
    }

    /**
     * Entry i's 8-byte time sits at 2 + 10*i; for entry 1 that is bytes 12 to 19.
     */
    private static long readTimestamp(byte[] record, int recordIndex) {
        return readInt(8, record, 2 + recordIndex * 10);
    }

    private static void writeTimestamp(byte[] record, int recordIndex, long serverDate) {
        writeBytes(serverDate, 8, record, 2 + recordIndex * 10);
    }

    /**
     * Entry i's 2-byte data length follows its time at 10 + 10*i.
     */
    private static short readLength(byte[] record, int recordIndex) {
        return (short) readInt(2, record, recordIndex * 10 + 2 + 8);
    }

    /**
     * Despite the name, this writes entry recordIndex's data length, the field readLength reads.
     */
    private static void writeCount(byte[] record, int recordIndex, short dataLen) {
        writeBytes(dataLen, 2, record, recordIndex * 10 + 2 + 8);
    }

    /**
     * Returns a copy of entry recordIndex's data, found after the header by summing the lengths of
     * earlier entries. Returns null when the index is not below the count, any needed length is
     * negative, or the data would run past the array.
     */
    private static byte[] readRecordBytes(byte[] record, int recordIndex) {
        if (record == null) {
            return null;
        }
        int recordCount = readCount(record);
        if (recordIndex >= recordCount) {
            return null;
        }
        int dataLen = readLength(record, recordIndex);
        if (dataLen < 0) {
            return null;
        }
        int recordOffset = 0;
        for (int i = 0; i < recordIndex; i++) {
            int len = readLength(record, i);
            if (len < 0) {
                return null;
            }
            recordOffset += len;
        }
        // Example: two entries of lengths 3 and 5 give a 22-byte header, so entry 1 starts at 22 +
        // 3 = 25 and ends at byte 30, the array length.
        int dataOffset = 2 + recordCount * 10 + recordOffset;
        if (dataOffset + dataLen > record.length) {
            return null;
        }
        byte[] ret = new byte[dataLen];
        for (int i = 0; i < dataLen; i++) {
            ret[i] = record[dataOffset + i];
        }
        return ret;
    }

    // Packed layout: 2-byte entry count, then per entry an 8-byte time and a
    // 2-byte length, followed by the entries' data in order.
    private static byte[] appendRecord(byte[] oldRecord, long serverDate, byte[] dat) {
        byte[] newRecord = null;
        int recordCount = 0;
        if (oldRecord == null) {
            recordCount = 0;
        } else {
            recordCount = readCount(oldRecord);
        }

        // A null container, or one whose count is 0, starts fresh with a 12-byte header; any bytes
        // in a zero-count container are not carried over.
        if (recordCount == 0) {
            newRecord = new byte[12 + dat.length];
            for (int i = 0; i < dat.length; i++) {
                newRecord[i + 12] = dat[i];
            }
        } else {
            // The header grows by 10 bytes, so existing data shifts right by 10 and the new data
            // goes at the end. Example: a 15-byte one-entry container with 3 data bytes plus 4 new
            // bytes becomes 29 bytes: old data moves from 12 to 22, new data at 25.
            newRecord = new byte[oldRecord.length + 10 + dat.length];
            int headerEnd = 2 + recordCount * 10;
            for (int i = 0; i < headerEnd; i++) {
                newRecord[i] = oldRecord[i];
            }
            for (int i = headerEnd; i < oldRecord.length; i++) {
                newRecord[i + 10] = oldRecord[i];
            }
            for (int i = 0; i < dat.length; i++) {
                newRecord[oldRecord.length + 10 + i] = dat[i];
            }
        }
        // Header fields are written last, after the copies, so the new count, time and length
        // overwrite the freshly allocated slot for the appended entry.
        writeLength(newRecord, (short) (recordCount + 1));
        writeTimestamp(newRecord, recordCount, serverDate);
        writeCount(newRecord, recordCount, (short) dat.length);
        return newRecord;
    }
}
