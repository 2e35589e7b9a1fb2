/*
 * Two shared instances stand for success and failure, and the private constructor keeps any other
 * from being made. Callers get one from success() or failure() and read it with isSuccess().
 */
package com.dradedex.hammer.repl.util;

public final class ExitStatus {

    private static final ExitStatus SUCCESS = new ExitStatus(true);
    private static final ExitStatus FAILURE = new ExitStatus(false);

    private final boolean success;

    private ExitStatus(boolean success) {
        this.success = success;
    }

    public static ExitStatus success() {
        return SUCCESS;
    }

    public static ExitStatus failure() {
        return FAILURE;
    }

    public boolean isSuccess() {
        return success;
    }
}
