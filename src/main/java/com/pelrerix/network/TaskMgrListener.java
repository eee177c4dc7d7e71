/*
 * Callback through which a task manager reports that a task for a NetworkListener has started, has
 * finished with its request, response and a status number, or has failed with a KAError.
 */
package com.pelrerix.network;

public interface TaskMgrListener {
    void taskStarted(NetworkListener listener);

    void taskFinished(NetworkListener listener, Request request, Response response, int statusNumber);

    void taskFailed(NetworkListener listener, KAError error);
}
