/*
 * Stand-in for the androidx.emoji2 type of DelegationService.textHelper. emoji2 is not served
 * here, and nothing uses the field, so the type is bare.
 */
package androidx.emoji2.text;

public class l_2 {
}
