/*
 * Starts the command-line tool. It logs the version, registers a shutdown hook, logs the
 * registered Liquibase extensions and Groovy extension modules, then has a CommandsManager parse
 * the arguments and run a command. The result goes into a static exit status that other code reads
 * through getMainExitStatus. The shutdown hook uses the same commandsManager field that main
 * assigns.
 */
package com.dradedex.hammer;

import com.dradedex.hammer.repl.command.CommandsManager;
import com.dradedex.hammer.repl.command.Version;
import com.dradedex.hammer.repl.util.CommandException;
import com.dradedex.hammer.repl.util.ExitStatus;
import com.dradedex.hammer.repl.util.ReplUtil;
import com.dradedex.liquibase.ext.Registry;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.codehaus.groovy.runtime.m12n.ExtensionModule;
import org.codehaus.groovy.runtime.m12n.ExtensionModuleRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    /**
     * Stays null until runCommand returns, so any exception or early return leaves it null for the
     * finally block to turn into a failure.
     */
    private static ExitStatus exitStatus;
    private static CommandsManager commandsManager;

    public static void main(String[] args) {
        LOGGER.info("Starting Liquibase Enterprise REPL. Version {}", Version.getVersion());
        initSignalHandler();
        displayExtensions();

        try {
            commandsManager = new CommandsManager();
            // When init returns false, main returns here, but the finally block still runs and
            // sets the status to failure. The log-directory cleanup below is then skipped.
            if (! commandsManager.init(args)) {
                return;
            }
            exitStatus = commandsManager.runCommand();
        }
        catch (CommandException ce) {
            ReplUtil.logCommandException(ce);
        }
        catch (Throwable ce) {
            logUnhandled(ce);
        }
        finally {
            if (exitStatus == null) {
                exitStatus = ExitStatus.failure();
            }
        }

        // remove logs dir if it is empty
        commandsManager.cleanUpLogFileDirIfEmpty();
    }

    public static ExitStatus getMainExitStatus() {
        return exitStatus;
    }

    public static void displayExtensions() {


        // An empty registry only logs a warning; startup goes on.
        ConcurrentMap<String, List<Class<?>>> regmap = Registry.getRegistry();
        Set<String> keys = regmap.keySet();
        if (keys.size() == 0) {
            LOGGER.warn("\n**** NO EXTENSIONS FOUND ****\n");
        } else {
            LOGGER.debug("Extensions found: " + keys);
        }


        LOGGER.debug("Groovy Extension Modules");

        ExtensionModuleRegistry registry = new ExtensionModuleRegistry();
        List<ExtensionModule> modules = registry.getModules();
        // Logs each module's name, version and meta methods at debug level.
        for (ExtensionModule module : modules) {
            LOGGER.debug(module.getName());
            LOGGER.debug(module.getVersion());
            LOGGER.debug(module.getMetaMethods().toString());
        }
        LOGGER.debug("-------------------------");
    }

    private static void initSignalHandler() {
        Thread hook = new Thread() {
            @Override
            public void run() {
                // The message is printed only when commandsWereGiven returns false.
                if(!commandsManager.commandsWereGiven()) {
                    ReplUtil.consoleErr("Shutting down...");
                }
                try {
                    // Unblock any thread still reading from System.in
                    System.in.close();
                } catch (Exception ex) {
                    ReplUtil.consoleErr(ex, ex.getMessage());
                }
            }
        };
        Runtime.getRuntime().addShutdownHook(hook);
    }

    private static void logUnhandled(Throwable t) {
        // The log path is resolved against the working directory. The console gets a short
        // message, and the logger below keeps the full stack trace.
        ReplUtil.consoleErr(
                "Error: " + t.getLocalizedMessage() +
                        " (" + t.getClass().getCanonicalName() +
                        ").\nDetails are in the log at " + new File("daticaldb.log").getAbsolutePath() + ".");
        LOGGER.error("Unhandled exception:" + t.toString(), t);
    }
}
