/*
 * Runnable whose run does nothing, for callers that require a task.
 */
package ru.valtanor.crm;

public final class NoOpRunnable implements Runnable {
    @Override
    public void run() {
    }
}
