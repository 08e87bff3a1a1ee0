package com.pelvador.icare.ui.notifications;

import org.json.JSONObject;

/**
 * One health alert rule of a cared user: its type (steps, calories, sleep, heart rate, active
 * time; the index into R.array.notify_prefix, notify_suffix and notify_word_length), the bounds
 * it alerts beyond (-1 = unset) and its flags (bit 0: the rule is on).
 */
public class NotifyRule {
    public static final int TYPE_STEPS = 0;
    public static final int TYPE_CALORIES = 1;
    public static final int TYPE_SLEEP = 2;
    public static final int TYPE_HEART_RATE = 3;
    public static final int TYPE_ACTIVE_TIME = 4;

    /** Per type: 1 alerts above greaterThan, 2 below lessThan, 3 both. */
    private static final int[] BOUNDS = {2, 2, 2, 3, 2};

    public int type = TYPE_STEPS;
    public long greaterThan = -1;
    public long lessThan = -1;
    public int flag = 0;

    /** Whether the rule has an upper bound, greaterThan. */
    public boolean isDefaultType() {
        // Bit 0 of BOUNDS; only heart rate has it. A type outside 0 to 4 throws here.
        return (BOUNDS[type] & 1) != 0;
    }

    /** Whether the rule has a lower bound, lessThan. */
    public boolean isRangeType() {
        // Bit 1 of BOUNDS; every type has it.
        return (BOUNDS[type] & 2) != 0;
    }

    public boolean hasFlag() {
        return (flag & 1) != 0;
    }

    public String toJson() {
        try {
            return new JSONObject().put("type", type).put("greater_than", greaterThan)
                    .put("less_than", lessThan).put("flag", flag).toString();
        } catch (Exception e) {
            // Falls back to an empty object should building the JSON fail.
            return "{}";
        }
    }

    /** @return false, leaving the rule as it was, when text is no rule of toJson */
    public boolean parseJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Only the parse and this read can throw, and they come before any field changes, so a
            // failure leaves the rule as it was. type is not checked against the known types.
            type = json.getInt("type");
            greaterThan = json.optLong("greater_than", -1);
            lessThan = json.optLong("less_than", -1);
            // A missing flag gives 0, the rule off.
            flag = json.optInt("flag");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
