/*
 * Outcome of a verification: success or one specific rejection reason.
 */
package ru.valtanor.crm;

public enum VerifyResult {
    OK,
    UNREADABLE,
    WRONG_PACKAGE,
    OLD_VERSION,
    WRONG_SIGNATURE
}
