/*
 * Carries one sync record, made up of a database key, a time, a type, a data string, a data number
 * and a sequence, and converts it to and from JSON. toJson writes data as a one-element array of
 * string and long. fromJson accepts that array form or an object holding a dictionary and a long.
 * isSyncType tests whether the type falls in the inclusive range 110 to 114.
 */
package com.pelvador.ilib.chart;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncRecord {
    private long dbKey = -1, time = 0, type = -1, dataLong = -1;
    private String dataString = "";
    private long sequence;

    public SyncRecord() {
    }

    public String toJson() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("db_key", dbKey);
            jobj.put("time", time);
            jobj.put("type", type);

            JSONArray jobjDataArray = new JSONArray();
            JSONObject jobjData = new JSONObject();
            jobjData.put("string", dataString);
            jobjData.put("long", dataLong);
            jobjDataArray.put(jobjData);
            jobj.put("data", jobjDataArray);
        } catch (Exception e) {
            return "";
        }

        return jobj.toString();
    }

    public void setDbKey(long key) {
        this.dbKey = key;
    }

    /**
     * db_key, time and type are required: if any is missing, false is returned, though fields read
     * before it stay set.
     */
    public boolean fromJson(String jsonString) {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(jsonString);
            if (jobj == null)
                return true;
            this.setDbKey(jobj.getLong("db_key"));
            this.setTime(jobj.getLong("time"));
            this.setType(jobj.getInt("type"));
        } catch (Exception e) {
            return false;
        }

        // The data field comes in two formats; both are tried.
        // Old format is that data is an array of string/long objects
        try {
            // If data is an object, this throws before the reset, so nothing changes here. Only
            // element 0 of an array is read, and a missing long leaves dataLong at 0.
            JSONArray array = jobj.getJSONArray("data");
            dataString = "";
            dataLong = 0;
            if (array != null) {
                JSONObject dataJobj = array.getJSONObject(0);
                dataString = dataJobj.getString("string");
                dataLong = dataJobj.getLong("long");
            }
        } catch (Exception e) {
            //continue to try new format
        }

        // New format is data is an object of dictionary/long
        try {
            // Runs after the array attempt; when data is an array, this throws at once and keeps
            // the array results. If data is absent, both attempts fail, the previous data values
            // stay and true is still returned.
            JSONObject obj = jobj.getJSONObject("data");
            dataString = "";
            dataLong = 0;
            if (obj != null) {
                // The dictionary object is kept as its JSON text.
                dataString = obj.getJSONObject("dictionary").toString();
                dataLong = obj.getLong("long");
            }
        } catch (Exception e) {
        }

        return true;
    }

    public long getDbKey() {
        return dbKey;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    public long getTime() {
        return time;
    }

    public void setType(long type) {
        this.type = type;
    }

    public long getType() {
        return type;
    }

    public void setDataLong(long dataLong) {
        this.dataLong = dataLong;
    }

    public long getDataLong() {
        return dataLong;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getDataString() {
        return dataString;
    }

    public long getSequence() {
        return sequence;
    }

    public boolean isSyncType() { //110, 111, 112, 113, 114
        return (type >= 110 && type <= 114);
    }

}
