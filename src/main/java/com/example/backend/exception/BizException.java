/*
 * Unchecked exception carrying a business error message for service failures.
 */
package com.example.backend.exception;

public class BizException extends RuntimeException {
    public BizException(String msg) {
        super(msg);
    }
}
