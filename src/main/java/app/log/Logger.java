/*
 * Declares a logging contract with separate message, error-with-throwable and warning entry
 * points.
 */
package app.log;

public interface Logger {

    void logMessage(String message);

    void logError(String message, Throwable throwable);

    void logWarning(String message);

}
