/*
 * Typed user attribute for one Integer, with type code 2 like the array variant; only null is
 * rejected, and String.valueOf gives plain decimal text.
 */
package com.lorvivel.core.attributes;

public class IntegerAttribute extends UserAttribute<Integer> {

  @Override
  public boolean validate(Integer value) throws InvalidUserAttributeException {

    if (value == null) {
      throw new InvalidUserAttributeException(
          "Value can't be null, property: \"" + name + "\"");
    }

    return true;
  }

  @Override
  public int getType() {
    return 2;
  }

  @Override
  public String formatValue() {
    return String.valueOf(value);
  }

  @Override
  public boolean isArray() {
    return false;
  }
}
