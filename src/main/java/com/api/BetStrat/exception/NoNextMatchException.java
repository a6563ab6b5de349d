/*
 * Unchecked exception with no message or fields of its own.
 */
package com.api.BetStrat.exception;

public class NoNextMatchException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
