/*
 * Typed user attribute for one Boolean, with type code 4 like the array variant; validate rejects
 * only null, and formatValue yields "true" or "false".
 */
package com.lorvivel.core.attributes;

public class BooleanAttribute extends UserAttribute<Boolean> {
  @Override
  public boolean validate(Boolean value) throws InvalidUserAttributeException {

    if (value == null) {
      throw new InvalidUserAttributeException("Value can't be null, property: \"" + name + "\"");
    }

    return true;
  }

  @Override
  public int getType() {
    return 4;
  }

  @Override
  public String formatValue() {
    return value.toString();
  }

  @Override
  public boolean isArray() {
    return false;
  }
}
