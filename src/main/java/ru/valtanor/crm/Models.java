/*
 * Small value types shared between screens. WidgetAccount is the account a widget token link
 * carries: the token, the optional account key (k) and the optional display name (n).
 */
package ru.valtanor.crm;

final class Models {
    private Models() { }

    static final class WidgetAccount {
        final String token;
        final String key;
        final String name;

        WidgetAccount(String token, String key, String name) {
            this.token = token;
            this.key = key;
            this.name = name;
        }
    }
}
