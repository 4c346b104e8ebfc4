package util.base;

import java.util.EventListener;

/**
 * Extending interface of the general EventListener class
 *
 */
public interface ChangeListener extends EventListener {
}
