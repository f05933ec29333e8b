/*
 * Typed user attribute for one Date, with type code 5 like the array variant; validate rejects
 * only null, and the value is formatted with the same US-locale pattern.
 */
package com.lorvivel.core.attributes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateAttribute extends UserAttribute<Date>{

  /**
   * One formatter per instance, reused by every formatValue call; SimpleDateFormat is not
   * synchronized, so concurrent calls on one attribute share its state.
   */
  public SimpleDateFormat formatter =
      new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.US);

  @Override
  public boolean validate(Date value) throws InvalidUserAttributeException {

    if (value == null) {
      throw new InvalidUserAttributeException("Value can't be null, property: \"" +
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
    return formatter.format(value);
  }

  @Override
  public boolean isArray() {
    return false;
  }
}
