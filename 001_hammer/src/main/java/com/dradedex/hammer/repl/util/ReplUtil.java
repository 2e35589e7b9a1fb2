package com.dradedex.hammer.repl.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplUtil.class);

    // Tells the user on System.err and keeps the same line in the log.
    public static void consoleErr(String message) {
        System.err.println(message);
        LOGGER.info(message);
    }

    // Tells the user on System.err; the log also gets the stack trace.
    public static void consoleErr(Throwable t, String message) {
        System.err.println(message);
        LOGGER.error(message, t);
    }

    public static void logCommandException(CommandException ce) {
        consoleErr(ce, ce.getMessage());
    }
}
