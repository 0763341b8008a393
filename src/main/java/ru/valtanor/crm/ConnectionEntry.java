/*
 * One queued offline action: its client operation id, the wopen target word, the action URL to
 * open and the time it was queued.
 */
package ru.valtanor.crm;

public final class ConnectionEntry {
    public final String operationId;
    public final String target;
    public final String actionUrl;
    public final long createdAt;

    public ConnectionEntry(String operationId, String target, String actionUrl, long createdAt) {
        this.operationId = operationId;
        this.target = target;
        this.actionUrl = actionUrl;
        this.createdAt = createdAt;
    }
}
