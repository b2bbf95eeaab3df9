/*
 * newMessage returns a builder so callers can chain appends. logException appends the exception
 * message to that same builder (the text "null" when there is none), logs it as an error and
 * prints the stack trace.
 */
package app.log;

import app.core.EvsaNorLog;

public class ErrorReporter {

    public static StringBuilder newMessage(String message) {
        StringBuilder builder = new StringBuilder();
        builder.append(message);
        return builder;
    }

    public static void logException(Exception e, StringBuilder message) {
        message.append(e.getMessage());
        EvsaNorLog.error(message.toString());
        e.printStackTrace();
    }
}
