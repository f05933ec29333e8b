/*
 * Typed user attribute for a float array, with type code 1 like the single float attribute.
 * validate accepts 1 to 100 elements, and formatValue joins them with commas.
 */
package com.lorvivel.core.attributes;

public class FloatArrayAttribute extends UserAttribute<float[]> {

  @Override
  public boolean validate(float[] value) throws InvalidUserAttributeException {

    if (value == null) {
      throw new InvalidUserAttributeException(
          "Value can't be null, property: \"" + name + "\"");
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
    return 1;
  }

  @Override
  public String formatValue() {
    float[] array = this.value;
    StringBuilder builder = new StringBuilder();

    // StringBuilder.append(float) uses Float.toString, so {1.5f, 2f} becomes "1.5,2.0".
    for (int i = 0; i < array.length; i++) {
      builder.append(array[i]);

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
