package com.pridevex.mydays;

/**
 * Weights are stored in kg. The user's display unit comes from DBHelper.GetWeightLbs(): "0" shows
 * kg, any other value lbs.
 */
public class WeightUtils {

    private static final float KG_PER_LB = 0.453592f;

    private static boolean isLbs(DBHelper dbHelper) {
        return !dbHelper.GetWeightLbs().equals("0");
    }

    /**
     * A weight in kg converted to the user's unit.
     */
    public static float convertWeightToLbsOrKg(DBHelper dbHelper, float weightKg) {
        return isLbs(dbHelper) ? weightKg / KG_PER_LB : weightKg;
    }

    /**
     * Rounds half up to one decimal, so 59.96 gives 60.0 and 130.44 gives 130.4.
     */
    public static float getRoundWeight(float weight) {
        return ChrisClasses.Round(weight, 1);
    }

    /**
     * A weight in kg as display text in the user's unit with one decimal, for example "59.0kg" or
     * "130.1lbs".
     */
    public static String getFormattedRoundWeight(DBHelper dbHelper, float weightKg) {
        float weight = getRoundWeight(convertWeightToLbsOrKg(dbHelper, weightKg));
        return ChrisClasses.floattostring(weight, 1) + (isLbs(dbHelper) ? "lbs" : "kg");
    }
}
