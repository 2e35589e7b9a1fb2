/*
 * Checked exception for a failed command, with a message and optionally its cause.
 */
package com.dradedex.hammer.repl.util;

public class CommandException extends Exception {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
