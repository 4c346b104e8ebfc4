package util.base;

import java.io.Closeable;

/**
 * Parent class for all classes that need to close
 */
public abstract class AbstractCloseable implements Closeable {
}
