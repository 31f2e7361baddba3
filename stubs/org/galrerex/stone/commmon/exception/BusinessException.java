/*
 * Stand-in for the maker's common library (org.galrerex.stone.commmon), which no registry serves:
 * only the members that this project calls.
 */
package org.galrerex.stone.commmon.exception;

public class BusinessException extends RuntimeException {

    private final int code;

    public BusinessException(int code, String message) {
        super(message);
        this.code = code;
    }
}
