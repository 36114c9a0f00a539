/*
 * Checked exception for an unsupported color format; it carries only the message it is given.
 */
package com.torrelin.baselib.exceptions;

public class ColorFormatNotSupportException extends Exception {
    public ColorFormatNotSupportException(String message) {
        super(message);
    }
}
