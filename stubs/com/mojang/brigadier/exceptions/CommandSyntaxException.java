// Stand-in for brigadier's CommandSyntaxException (host stand-in, stubs/): only what ArgonMod and the host call.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command error: a message and, when known, the input and the position where it went wrong. */
public class CommandSyntaxException extends Exception {
    /** The dispatcher's, the reader's and the number types' own errors. */
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();
    private static final int CONTEXT_LENGTH = 10;

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString());
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by the position and the text before it when the input is known. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString()
                : message.getString() + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters of input before the error position, marked with <--[HERE]; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(cursor, input.length());
        int from = Math.max(0, end - CONTEXT_LENGTH);
        return (from > 0 ? "..." : "") + input.substring(from, end) + "<--[HERE]";
    }
}
