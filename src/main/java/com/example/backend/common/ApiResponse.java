/*
 * Immutable wrapper for successful API results. The private constructor leaves ok as the only
 * factory, and ok always sets code 0 and message "ok" around the given data. The getters expose
 * the three fields to a JSON serializer such as Jackson.
 */
package com.example.backend.common;

public class ApiResponse<T> {
    private final int code;
    private final String message;
    private final T data;

    private ApiResponse(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> ApiResponse<T> ok(T data) {
        return new ApiResponse<>(0, "ok", data);
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public T getData() { return data; }
}
