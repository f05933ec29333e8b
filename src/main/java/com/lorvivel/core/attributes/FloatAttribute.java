/*
 * Typed user attribute for one Float, with type code 1 like the array variant; only null is
 * rejected, and Float.toString output such as "2.0" is the string form.
 */
package com.lorvivel.core.attributes;

public class FloatAttribute extends UserAttribute<Float> {
  @Override
  public boolean validate(Float value) throws InvalidUserAttributeException {
    if (value == null) {
      throw new InvalidUserAttributeException("Value can't be null, property: \"" +
          name + "\"");
    }

    return true;
  }

  @Override
  public int getType() {
    return 1;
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
