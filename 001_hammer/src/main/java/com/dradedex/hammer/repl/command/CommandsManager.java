package com.dradedex.hammer.repl.command;

import com.dradedex.hammer.repl.util.CommandException;
import com.dradedex.hammer.repl.util.ExitStatus;
import com.dradedex.hammer.repl.util.ReplUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class CommandsManager {

    private static final String PROMPT = "hammer> ";

    // The log itself is daticaldb.log in the working directory (logback.xml). This folder, under the
    // working directory too, is for the output of single commands. No command writes there yet, so
    // cleanUpLogFileDirIfEmpty removes it again at the end.
    private static final File LOG_FILE_DIR = new File("logs");

    // null when no arguments were given: the commands are then read from standard input
    private String commandLine;

    // All arguments together form one command line, as if typed at the prompt (a command and its
    // arguments). Returns false, and nothing is run, when the log folder cannot be set up.
    public boolean init(String[] args) {
        if (args.length > 0) {
            commandLine = String.join(" ", args);
        }
        LOG_FILE_DIR.mkdirs();
        if (! LOG_FILE_DIR.isDirectory()) {
            ReplUtil.consoleErr("Cannot create the log folder " + LOG_FILE_DIR.getAbsolutePath());
            return false;
        }
        return true;
    }

    public boolean commandsWereGiven() {
        return commandLine != null;
    }

    // Runs the command line given, or else reads command lines from standard input until an exit
    // word or the end of input. An unknown command fails the command line; the REPL goes on after it.
    public ExitStatus runCommand() throws CommandException {
        if (commandsWereGiven()) {
            try {
                runLine(commandLine);
            }
            catch (CommandException ce) {
                ReplUtil.logCommandException(ce);
                return ExitStatus.failure();
            }
            return ExitStatus.success();
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            while (true) {
                System.out.print(PROMPT);
                System.out.flush();
                String line = in.readLine();
                if (line == null) {
                    System.out.println();
                    return ExitStatus.success();
                }
                try {
                    if (! runLine(line)) {
                        return ExitStatus.success();
                    }
                }
                catch (CommandException ce) {
                    ReplUtil.logCommandException(ce);
                }
            }
        }
        catch (IOException e) {
            throw new CommandException("Cannot read commands: " + e.getMessage(), e);
        }
    }

    // removes the log folder when nothing was written there (also one left by a run stopped with Ctrl-C)
    public void cleanUpLogFileDirIfEmpty() {
        // File.delete removes a folder only when it is empty
        LOG_FILE_DIR.delete();
    }

    // Returns false for an exit word. There are no commands yet: any other line but a blank one is unknown.
    private boolean runLine(String line) throws CommandException {
        String command = line.trim();
        if (command.equals("exit") || command.equals("quit")) {
            return false;
        }
        if (command.isEmpty()) {
            return true;
        }
        throw new CommandException("Unknown command: " + command);
    }
}
