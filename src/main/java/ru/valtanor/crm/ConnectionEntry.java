/*
 * One queued offline action: its client operation id, the wopen target word, the action URL to
 * open and the time it was queued.
 */
package ru.valtanor.crm;

public final class ConnectionEntry {
    public final String operationId;
    public final String url;
    public final String actionUrl;
    public final long createdAt;

    public ConnectionEntry(String operationId, String url, String actionUrl, long createdAt) {
        this.operationId = operationId;
        this.url = url;
        this.actionUrl = actionUrl;
        this.createdAt = createdAt;
    }
}
