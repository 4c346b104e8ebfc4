/*
 * Turns NorwoodClient's asynchronous callbacks into a queue that tests can read in order. Both
 * callback kinds append to one list, and next() waits through Backend.await until an entry
 * arrives, then removes the oldest. Failures become the string "failure" and SimpleCallback
 * successes become "success", so tests compare strings.
 */
package com.talradex.client;

import com.talradex.server.Backend;

import java.util.ArrayList;
import java.util.List;

/** What NorwoodClient's callbacks hand back, in order of arrival. */
abstract class ClientResults {
    final List<Object> results = new ArrayList<>();

    /**
     * Entries are taken oldest first, so each call matches the request made earliest among those
     * not yet read.
     */
    Object next() throws InterruptedException {
        Backend.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    <T> NorwoodClient.ResultCallback<T> resultCallback() {
        // Each call makes a new callback, but all of them append to the same results list.
        return new NorwoodClient.ResultCallback<T>() {
            public void onSuccess(T result) { results.add(result); }
            public void onFailure(Throwable t) { results.add("failure"); }
        };
    }

    final NorwoodClient.SimpleCallback simpleCallback = new NorwoodClient.SimpleCallback() {
        public void onSuccess2() { results.add("success"); }
        public void onFailure(Throwable t) { results.add("failure"); }
    };
}
