/*
 * Typed user attribute for one String, with type code 3 like the array variant. validate bounds
 * the value to 1 to 128 characters, and formatValue returns it unchanged.
 */
package com.lorvivel.core.attributes;

import android.text.TextUtils;

public class StringAttribute extends UserAttribute<String> {

  @Override
  public boolean validate(String value) throws InvalidUserAttributeException {

    // TextUtils.isEmpty is true for both null and "", so either one is rejected here.
    if (TextUtils.isEmpty(value)) {
      throw new InvalidUserAttributeException("Value can't be null or empty, property: \"" + name +
          "\"");
    }

    // length() counts UTF-16 code units, so a character outside the basic plane counts as two.
    if (value.length() > 128) {
      throw new InvalidUserAttributeException("Value shouldn't be longer then 128 characters,"
          + " property: \"" +
          name +
          "\"");
    }

    return true;
  }

  @Override
  public int getType() {
    return 3;
  }

  @Override
  public String formatValue() {
    return value;
  }

  @Override
  public boolean isArray() {
    return false;
  }
}
