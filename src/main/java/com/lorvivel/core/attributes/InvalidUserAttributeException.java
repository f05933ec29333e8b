package com.lorvivel.core.attributes;

/**
 * Thrown when a user attribute's name or value breaks the attribute rules; the message names the
 * rule and the property.
 */
public class InvalidUserAttributeException extends Exception {

    public InvalidUserAttributeException(String message) {
        super(message);
    }
}
