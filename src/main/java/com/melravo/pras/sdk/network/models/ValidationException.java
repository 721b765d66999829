/*
 * A checked exception raised by IValidatable.validate that carries only a message.
 */
package com.melravo.pras.sdk.network.models;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
