// Stand-in for Mojang brigadier: the errors the reader, argument types and dispatcher raise.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Only seven of brigadier's built-in errors exist here; the number, range, boolean and dispatcher
 * parse errors, among others, are missing.
 */
public class BuiltInExceptions {
    private static DynamicCommandExceptionType one(String format) {
        return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a)));
    }

    private static SimpleCommandExceptionType fixed(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static final DynamicCommandExceptionType LITERAL_INCORRECT = one("Expected literal %s");
    private static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = fixed("Unclosed quoted string");
    private static final DynamicCommandExceptionType READER_INVALID_ESCAPE = one("Invalid escape sequence '%s' in quoted string");
    private static final DynamicCommandExceptionType READER_EXPECTED_SYMBOL = one("Expected '%s'");
    private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = fixed("Unknown command");
    private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT = fixed("Incorrect argument for command");
    private static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR =
            fixed("Expected whitespace to end one argument, but found trailing data");

    public DynamicCommandExceptionType literalIncorrect() { return LITERAL_INCORRECT; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return READER_EXPECTED_END_OF_QUOTE; }
    public DynamicCommandExceptionType readerInvalidEscape() { return READER_INVALID_ESCAPE; }
    public DynamicCommandExceptionType readerExpectedSymbol() { return READER_EXPECTED_SYMBOL; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return DISPATCHER_UNKNOWN_COMMAND; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return DISPATCHER_UNKNOWN_ARGUMENT; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR; }
}
