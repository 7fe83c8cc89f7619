package com.parse;

/** Stand-in for the Parse SDK's error: the server's error code and message. */
public final class ParseException extends Exception
{
    public static final int CONNECTION_FAILED = 100;
    private final int code;

    public ParseException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
