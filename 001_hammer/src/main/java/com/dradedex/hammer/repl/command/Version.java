package com.dradedex.hammer.repl.command;

public class Version {

    // Implementation-Version of the jar manifest; not there when run from classes (IDE, tests).
    public static String getVersion() {
        String version = Version.class.getPackage().getImplementationVersion();
        return version != null ? version : "unknown";
    }
}
