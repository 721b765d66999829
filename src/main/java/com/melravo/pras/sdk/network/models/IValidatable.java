/*
 * Lets a model check its own fields and report a failure through ValidationException.
 */
package com.melravo.pras.sdk.network.models;

public interface IValidatable {
    void validate() throws ValidationException;
}
