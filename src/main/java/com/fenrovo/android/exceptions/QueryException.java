/*
 * An exception whose message is sorted into authentication, rights, password and subscription
 * failures by text matching. Each check reads getMessage, which strips the fully qualified class
 * name and every colon, so a wrapped cause's toString such as
 * "com.fenrovo.android.exceptions.QueryException: Not Logged In" becomes " Not Logged In".
 */
package com.fenrovo.android.exceptions;

public class QueryException extends Exception {
    
    public static final String AUTH_FAILED = "Authentication Failed";
    public static final String INVALID_RIGHTS = "Invalid Rights";
    public static final String NOT_LOGGED_IN = "Not Logged In";

    private static final long serialVersionUID = 1L;
    
    public QueryException() { }
    public QueryException(String message) { super(message); }
    public QueryException(Exception e) { super(e); }

    public boolean isAuthenticationError() {
        // NOT_LOGGED_IN must equal the whole stripped and trimmed message; AUTH_FAILED may appear
        // anywhere in it.
        return getMessage()!=null && (getMessage().contains(AUTH_FAILED) || getMessage().trim().equals(NOT_LOGGED_IN));
    }
    
    public boolean isInvalidRights() { return getMessage()!=null && getMessage().contains(INVALID_RIGHTS); }

    public boolean isPasswordError() {
        // endsWith accepts any prefix, such as a leftover exception name, but fails if other text
        // follows.
        return getMessage()!=null && getMessage().endsWith("Invalid username or password");
    }
    
    public boolean isSubscriptionError() {
        return getMessage()!=null && getMessage().endsWith("Subscription Required");
    }
    
    public String getMessage() {
        String message = super.getMessage();
        if (message == null) return null;
        // Colons are removed everywhere in the text, not only after the class name.
        return message.
                replace("com.fenrovo.android.exceptions.QueryException", "").
                replace(":", "");
    }
   
}
