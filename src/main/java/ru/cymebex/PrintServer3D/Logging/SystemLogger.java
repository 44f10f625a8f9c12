/*
 * A single lazily created Logger named "SystemLogger" sits behind static helpers, which prefix
 * messages with "context> " and map debug, message and error to FINE, INFO and SEVERE. Registering
 * it with the LogManager parents it under the root logger, so records reach the handlers
 * configured there. setLogLevel changes which levels pass, so debug output only appears at FINE or
 * finer.
 */
package ru.cymebex.PrintServer3D.Logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class SystemLogger extends Logger {

    private static SystemLogger instance = null;

    public static final String LOGGER_NAME = "SystemLogger";

    /**
     * Synchronized so concurrent first calls create and register only one instance.
     */
    private static synchronized SystemLogger getInstance() {
        if (instance == null) {
            instance = new SystemLogger();
        }
        return instance;
    }

    public static void setLogLevel(Level level) {
        getInstance().setLevel(level);
    }

    private SystemLogger() {
        super(LOGGER_NAME, null);
        LogManager.getLogManager().addLogger(this);
    }

    public static void debug(String message, String context) {
        getInstance().fine(formatContext(context, message));
    }

    public static void message(String message, String context) {
        getInstance().info(formatContext(context, message));
    }

    public static void error(String message, String context) {
        getInstance().severe(formatContext(context, message));
    }

    public static void error(String message, String context, Throwable throwable) {
        StringBuffer buffer = new StringBuffer();
        recursiveDumpException(throwable, buffer);
        // The dump starts on a new line after the message, so one record carries the whole cause
        // chain.
        getInstance().severe(formatContext(context, message + "\r\n" + buffer.toString()));
    }

    private static String formatContext(String context, String message) {
        if (context != null) {
            return context + "> " + message;
        }
        return message;
    }

    /**
     * Appends "Name:message" and then the stack frames, one per line, followed by "caused by " and
     * the same block for each cause in turn; e.g. a RuntimeException wrapping an IOException
     * yields two blocks.
     */
    private static void recursiveDumpException(Throwable throwable, StringBuffer buffer) {
        String name = throwable.getClass().getSimpleName();
        String message = throwable.getMessage();
        Throwable cause = throwable.getCause();
        buffer.append(name).append(":").append(message).append("\nStack trace:\n");
        for (StackTraceElement element : throwable.getStackTrace()) {
            buffer.append(element.toString()).append("\n");
        }
        if (cause != null) {
            buffer.append("caused by ");
            recursiveDumpException(cause, buffer);
        }
    }
}
