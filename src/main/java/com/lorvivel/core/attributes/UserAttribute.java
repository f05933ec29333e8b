package com.lorvivel.core.attributes;

import android.text.TextUtils;

/**
 * Base for typed user attributes. Subclasses supply the type constant, the array flag, the value
 * checks and the string form.
 */
public abstract class UserAttribute<T> {

  /**
   * User attribute name.
   */
  public String name;

  /**
   * User's value for setting attribute
   */
  public T value;

  public int rowId = -1;

  /**
   * @param property - valid property, validated by
   * this set.
   * @throws InvalidUserAttributeException
   */
  public void setProperty(String property, T value) throws InvalidUserAttributeException {

    // Runs first because matches() below would throw on a null property.
    if (TextUtils.isEmpty(property)) {
      throw new InvalidUserAttributeException(
          "Property shouldn't be null or empty string");
    }

    if (!property.matches("^[a-zA-Z0-9_]+$")) {
      throw new InvalidUserAttributeException(
          "Property can only contain alphanumeric characters and underscores, property: \"" +
              property + "\"");
    }

    // The limit is inclusive, so exactly 32 characters pass.
    if (property.length() > 32) {
      throw new InvalidUserAttributeException(
          "Property length might be up to 32 characters, property: \"" +
              property + "\"");
    }

    String propertyLowerCase = property.toLowerCase();

    // Checked case-insensitively, so "LORVIVEL_x" is rejected too.
    if ((propertyLowerCase.startsWith("lorvivel_"))) {
      throw new InvalidUserAttributeException(
          "Property shouldn't start with \"lorvivel_\", property: \"" +
              propertyLowerCase + "\"");
    }

    // Set before validate so its error messages can quote the name. If validate throws, name keeps
    // the new property and value is left unchanged.
    this.name = property;

    validate(value);

    this.value = value;
  }

  /**
   * @return internal inheritor type constant.
   */
  public abstract  int getType();

  /**
   * For unify value in string format.
   * @return value in string format.
   */
  public abstract String formatValue();

  /**
   * For current inheritors, to know is value is array or not.
   * @return true is array, otherwise false.
   */
  public abstract boolean isArray();

  /**
   * Validating input value. Throw exception for invalid
   * value.
   * @param value - input value.
   * @return true if value is OK.
   */
  public abstract boolean validate(T value) throws InvalidUserAttributeException;
}
