package com.welvolia.inhouseads2;

// Callback of the plug-in's AsyncTasks: the downloaded config, file or backend answer
public interface AmaResponse {
    /**
     * Single method, so a lambda fits; the result's type depends on the task.
     */
    void onSuccess(Object result);
}
