/*
 * Typed user attribute for an array of dates, with type code 5 like the single date attribute.
 * validate limits the array to 1 to 100 entries but does not look at the elements. formatValue
 * renders each date in a fixed pattern and joins the results with commas.
 */
package com.lorvivel.core.attributes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateArrayAttribute extends UserAttribute<Date[]> {

  @Override
  public boolean validate(Date[] value) throws InvalidUserAttributeException {

    if (value == null) {
      throw new InvalidUserAttributeException("Value can't be null, property: \"" +
          name + "\"");
    }

    if (value.length == 0) {
      throw new InvalidUserAttributeException(
          "Array value shouldn't be empty, property: \"" + name + "\"");
    }

    if (value.length > 100) {
      throw new InvalidUserAttributeException(
          "Array value length shouldn't be longer then 100 elements, property: \"" +
              name + "\"");
    }

    return true;
  }

  @Override
  public int getType() {
    return 5;
  }

  @Override
  public String formatValue() {
    Date[] array = this.value;
    StringBuilder builder = new StringBuilder();
    // A fresh formatter is built on each call. Locale.US keeps day and month names in English
    // whatever the device locale is, and the zone shown is the formatter's default zone.
    SimpleDateFormat formatter =
        new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.US);

    for (int i = 0; i < array.length; i++) {
      builder.append(formatter.format(array[i]));

      if (i < array.length - 1) {
        builder.append(",");
      }
    }

    return builder.toString();
  }

  @Override
  public boolean isArray() {
    return true;
  }
}
