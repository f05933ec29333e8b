/*
 * Reads a day-of-week subscription condition from the JSON array under "days" and writes it back
 * in the same shape, reporting its type as "day".
 */
package com.lorvivel.android.object.subscriptioncondition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionConditionDay extends SubscriptionCondition {

    private final ArrayList<DayInWeek> days = new ArrayList<DayInWeek>();

    public enum DayInWeek {
        Sunday,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday;
    }

    /**
     * Names match case-insensitively and keep their array order, while unrecognised strings are
     * skipped and repeats are kept, so ["Monday","FRIDAY","noday"] yields Monday then Friday. A
     * missing "days" key makes getJSONArray throw JSONException.
     */
    public SubscriptionConditionDay(JSONObject jsonObject) throws JSONException {
        JSONArray jsonDays = jsonObject.getJSONArray("days");
        if (jsonDays != null) {
            for (int jsonDayIdx = 0; jsonDayIdx < jsonDays.length(); jsonDayIdx++) {
                String strDay = jsonDays.getString(jsonDayIdx);
                if ("sunday".equalsIgnoreCase(strDay)) {
                    this.days.add(DayInWeek.Sunday);
                } else if ("monday".equalsIgnoreCase(strDay)) {
                    this.days.add(DayInWeek.Monday);
                } else if ("tuesday".equalsIgnoreCase(strDay)) {
                    this.days.add(DayInWeek.Tuesday);
                } else if ("wednesday".equalsIgnoreCase(strDay)) {
                    this.days.add(DayInWeek.Wednesday);
                } else if ("thursday".equalsIgnoreCase(strDay)) {
                    this.days.add(DayInWeek.Thursday);
                } else if ("friday".equalsIgnoreCase(strDay)) {
                    this.days.add(DayInWeek.Friday);
                } else if ("saturday".equalsIgnoreCase(strDay)) {
                    this.days.add(DayInWeek.Saturday);
                }
            }
        }
    }

    @Override
    protected void writeToJson(JSONObject result) throws JSONException {
        JSONArray jsonDays = new JSONArray();
        // Writes lower-case enum names, so the example above is written back as
        // ["monday","friday"], which the constructor reads again unchanged.
        for (DayInWeek day : this.days) {
            jsonDays.put(day.name().toLowerCase());
        }

        result.put("days", jsonDays);
    }

    @Override
    public String getConditionType() {
        return "day";
    }
}
