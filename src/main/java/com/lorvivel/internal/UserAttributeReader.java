package com.lorvivel.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.attributes.BooleanArrayAttribute;
import com.lorvivel.core.attributes.BooleanAttribute;
import com.lorvivel.core.attributes.DateArrayAttribute;
import com.lorvivel.core.attributes.DateAttribute;
import com.lorvivel.core.attributes.FloatArrayAttribute;
import com.lorvivel.core.attributes.FloatAttribute;
import com.lorvivel.core.attributes.IntegerArrayAttribute;
import com.lorvivel.core.attributes.IntegerAttribute;
import com.lorvivel.core.attributes.InvalidUserAttributeException;
import com.lorvivel.core.attributes.StringArrayAttribute;
import com.lorvivel.core.attributes.StringAttribute;
import com.lorvivel.core.attributes.UserAttribute;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Retrieves user attributes from internal user attributes database
 *
 */
public class UserAttributeReader  {

    /**
     * Returns a list of user attributes given a context and a query
     * @param context Context object
     * @return List of user attributes, empty if nothing was found or the query failed
     */
    public static List<UserAttribute> readUserAttributes(Context context, int maxAmount) throws InvalidUserAttributeException {
        // newest rows first, limited to maxAmount when it is positive
        String maxAmountFilter = null;
        // A maxAmount of zero or less means no row limit.
        if (maxAmount > 0)
            maxAmountFilter = String.valueOf(maxAmount);
        Cursor cursor;
        if (TextUtils.isEmpty("lorvivel_user_attributes")) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                    "query()", "Params or table name cannot be empty, query is ignored");
            cursor = null;
        } else {
            Uri uri = DatabaseHelper.buildTableUri(context, "lorvivel_user_attributes", null, null, maxAmountFilter);
            try {
                // "id DESC" with the limit picks the newest rows. The loop below walks them from
                // last to first, so the list comes back in ascending id order, which the delete
                // range in LorvivelUserAttrSync depends on.
                cursor = context.getContentResolver().query(uri, null, null, null, "id DESC");
            } catch (IllegalArgumentException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
                cursor = null;
            }
        }
        // A failed query yields an empty list, not an exception.
        if (cursor == null)
            return new ArrayList<UserAttribute>();
        int size = cursor.getCount();
        List<UserAttribute> userAttributes = new ArrayList<UserAttribute>(size);

        // verify we have even any events found
        if (size == 0) {
            cursor.close();
            return userAttributes;
        }

        cursor.moveToLast();
        do {
            String paramName = cursor.getString(cursor.getColumnIndex("param_name"));
            int valueType = cursor.getInt(cursor.getColumnIndex("value_type"));
            // Only the text "true" (any case) marks an array. Any other value, including null,
            // means a single value.
            boolean valueArray = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("value_array")));
            String rawValue = cursor.getString(cursor.getColumnIndex("param_value"));

            UserAttribute attr = null;

            String[] dividedValues = new String[0];
            // Arrays are stored comma-joined, so "1,2,3" gives three elements. A string element
            // cannot contain a comma.
            if (valueArray)
                dividedValues = rawValue.split(",");
            // Type codes handled: 1 float, 2 int, 3 string, 4 boolean, 5 date.
            switch (valueType) {
                case 2:
                    if (valueArray) {
                        attr = new IntegerArrayAttribute();
                        int[] values = new int[dividedValues.length];

                        for (int i = 0; i < dividedValues.length; ++i)
                            values[i] = Integer.parseInt(dividedValues[i]);

                        attr.setProperty(paramName, values);
                    } else {
                        attr = new IntegerAttribute();
                        attr.setProperty(paramName, Integer.parseInt(rawValue));
                    }
                    break;
                case 1:
                    if (valueArray) {
                        attr = new FloatArrayAttribute();
                        float[] values = new float[dividedValues.length];

                        for (int i = 0; i < dividedValues.length; ++i)
                            values[i] = Float.parseFloat(dividedValues[i]);

                        attr.setProperty(paramName, values);
                    } else {
                        attr = new FloatAttribute();
                        attr.setProperty(paramName, Float.parseFloat(rawValue));
                    }
                    break;
                case 4:
                    if (valueArray) {
                        attr = new BooleanArrayAttribute();
                        boolean[] values = new boolean[dividedValues.length];

                        for (int i = 0; i < dividedValues.length; ++i)
                            values[i] = Boolean.parseBoolean(dividedValues[i]);

                        attr.setProperty(paramName, values);
                    } else {
                        attr = new BooleanAttribute();
                        attr.setProperty(paramName, Boolean.parseBoolean(rawValue));
                    }
                    break;
                case 3:
                    if (valueArray) {
                        attr = new StringArrayAttribute();
                        attr.setProperty(paramName, dividedValues);
                    } else {
                        attr = new StringAttribute();
                        attr.setProperty(paramName, rawValue);
                    }
                    break;
                case 5:
                    // The pattern matches Date.toString() text, and Locale.US is needed to parse
                    // the English day and month names.
                    SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.US);
                    if (valueArray) {
                        attr = new DateArrayAttribute();
                        Date[] values = new Date[dividedValues.length];
                        Calendar c = Calendar.getInstance();
                        for (int i = 0; i < dividedValues.length; ++i) {
                            try {
                                // An element that fails to parse stays null in the array, and the
                                // others are kept.
                                c.setTimeInMillis(sdf.parse(dividedValues[i]).getTime());
                                values[i] = c.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        attr.setProperty(paramName, values);
                    } else {
                        attr = new DateAttribute();
                        try {
                            // An unparseable single date leaves the attribute without a property,
                            // but it is still added to the list.
                            attr.setProperty(paramName, sdf.parse(rawValue));
                        }
                        catch (ParseException ex){
                            ex.printStackTrace();
                        }
                    }
                    break;

                default:
                    // In a do-while, continue jumps to the moveToPrevious() check, so unknown
                    // types skip the row without stopping the loop.
                    continue;
            }

            // The row id is kept in rowId. The sync task uses it to delete the rows that were
            // sent.
            if (attr != null)
              attr.rowId = cursor.getInt(cursor.getColumnIndex("id"));

            if(attr != null)
                userAttributes.add(attr);
        } while (cursor.moveToPrevious());
        cursor.close();
        return userAttributes;
    }
}
