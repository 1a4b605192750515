package com.fenrovo.android.exceptions;

/**
 * The server speaks another protocol version than this app; the user must update.
 */
public class VersionException extends QueryException {

    private static final long serialVersionUID = 1L;

    public VersionException() { }
}
