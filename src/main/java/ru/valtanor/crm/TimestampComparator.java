/*
 * Orders ConnectionEntry objects by ascending timestamp. Long.compare avoids the overflow that
 * subtracting two longs could cause.
 */
package ru.valtanor.crm;

import java.util.Comparator;

public final class TimestampComparator implements Comparator<ConnectionEntry> {
    @Override
    public int compare(ConnectionEntry lhs, ConnectionEntry rhs) {
        return Long.compare(lhs.createdAt, rhs.createdAt);
    }
}
