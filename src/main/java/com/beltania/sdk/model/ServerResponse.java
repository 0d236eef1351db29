/*
 * Generic server reply: an error code and a typed data payload.
 */
package com.beltania.sdk.model;

public class ServerResponse<T> {
    public int err_code;
    public T data;
}
