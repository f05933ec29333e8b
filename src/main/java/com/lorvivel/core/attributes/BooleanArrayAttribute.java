/*
 * Typed user attribute holding a boolean array. Its validate accepts 1 to 100 elements, and
 * formatValue later turns the stored array into a comma-joined string. It shares type code 4 with
 * the single boolean attribute, and isArray tells the two apart.
 */
package com.lorvivel.core.attributes;

public class BooleanArrayAttribute extends UserAttribute<boolean[]> {

  @Override
  public boolean validate(boolean[] value) throws InvalidUserAttributeException {

    if (value == null) {
      throw new InvalidUserAttributeException("Value can't be null, property: \"" + name + "\"");
    }

    if (value.length == 0) {
      throw new InvalidUserAttributeException(
          "Array value shouldn't be empty, property: \"" + name + "\"");
    }

    if (value.length > 100) {
      throw new InvalidUserAttributeException(
          "Array value length shouldn't be longer then 100 elements, property: \""
              + name
              + "\"");
    }

    return true;
  }

  @Override
  public int getType() {
    return 4;
  }

  @Override
  public String formatValue() {
    boolean[] array = this.value;
    StringBuilder builder = new StringBuilder();

    // The comma is added only between elements, so {true, false} becomes "true,false" with no
    // trailing separator.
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
