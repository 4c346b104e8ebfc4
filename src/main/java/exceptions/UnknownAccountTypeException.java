/*
 * A checked exception with only a message, which callers must handle or declare.
 */
package exceptions;

/**
 * Thrown when an account id does not name its account type ("id|Type").
 */
public class UnknownAccountTypeException extends Exception {
    public UnknownAccountTypeException(String message) {
        super(message);
    }
}
