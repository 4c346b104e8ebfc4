/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package errors;

/**
 * Thrown when an XML element is not the entity a model class is built from.
 */
public class InvalidEntityException extends Exception {
    public InvalidEntityException(String message) {
        super(message);
    }
}
