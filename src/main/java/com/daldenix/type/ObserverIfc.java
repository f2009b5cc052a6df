package com.daldenix.type;

/**
 * Receives the result of a background task: source names the task, message carries its reply.
 */
public interface ObserverIfc {
    void update(String source, String message);
}
