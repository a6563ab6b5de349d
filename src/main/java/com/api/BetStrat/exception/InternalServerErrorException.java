/*
 * Unchecked error with a message; ScrappingService throws it on any scrapper status but 200.
 */
package com.api.BetStrat.exception;

public class InternalServerErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InternalServerErrorException(final String message) {
        super(message);
    }
}
