/*
 * Declares a titled loader that fetches a string asynchronously and registers listeners.
 */
package app.loader;

import com.google.android.gms.tasks.Task;

public interface AsyncLoader {
    interface Listener{}

    public String getTitle();
    Task<String> fetchAsync();

    void addListener(Listener listener);
}
