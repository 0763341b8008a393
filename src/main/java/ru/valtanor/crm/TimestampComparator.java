/*
 * Orders ConnectionEntry objects by ascending timestamp. Long.compare avoids the overflow that
 * subtracting two longs could cause.
 */
package ru.valtanor.crm;

import java.util.Comparator;

public final class TimestampComparator implements Comparator {
    @Override
    public int compare(Object left, Object right) {
        ConnectionEntry lhs = (ConnectionEntry) left;
        ConnectionEntry rhs = (ConnectionEntry) right;
        return Long.compare(lhs.createdAt, rhs.createdAt);
    }
}
