/*
 * Typed user attribute for a string array, with type code 3 like the single string attribute.
 * validate checks the array size first (1 to 100) and then each element. formatValue joins the
 * elements with commas.
 */
package com.lorvivel.core.attributes;

public class StringArrayAttribute extends UserAttribute<String[]> {

  @Override
  public boolean validate(String[] value) throws InvalidUserAttributeException {

    if (value == null) {
      throw new InvalidUserAttributeException(
          "Value can't be null, property: \"" + name + "\"");
    }

    if (value.length == 0) {
      throw new InvalidUserAttributeException("Array value shouldn't be empty, property: \"" +
          name + "\"");
    }

    if (value.length > 100) {
      throw new InvalidUserAttributeException(
          "Array value length shouldn't be longer then 100 elements, property: \"" +
              name + "\"");
    }

    // Every element must be non-null and at most 128 characters long. Unlike the single string
    // attribute, an empty element is accepted here.
    for (String element : value) {
      if (element == null) {
        throw new InvalidUserAttributeException(
            "Value can't be null, property: " + name);
      }

      if (element.length() > 128) {
        throw new InvalidUserAttributeException(
            "Value is too long, might be not longer then 128 elements, property: " +
                name);
      }
    }

    return true;
  }

  @Override
  public int getType() {
    return 3;
  }

  @Override
  public String formatValue() {
    String[] array = this.value;
    StringBuilder builder = new StringBuilder();

    // {"a", "b"} becomes "a,b"; the element text is appended exactly as stored.
    for (int i = 0; i < array.length; i++) {
      builder.append(value[i]);

      if (i < value.length - 1) {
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
