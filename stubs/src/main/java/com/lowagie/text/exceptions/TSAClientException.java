/*
 * Stand-in for com.lowagie.text.exceptions.TSAClientException of the patched PDF library the
 * project was built against (itext 2.1.7 lacks it): the failure of a TSA client, wrapping its cause.
 */
package com.lowagie.text.exceptions;

public class TSAClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public TSAClientException(Exception cause) {
        super(cause);
    }
}
