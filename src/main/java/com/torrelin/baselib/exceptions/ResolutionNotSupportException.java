/*
 * Checked exception for an unsupported resolution; it carries only the message it is given.
 */
package com.torrelin.baselib.exceptions;

public class ResolutionNotSupportException extends Exception {
    public ResolutionNotSupportException(String message) {
        super(message);
    }
}
