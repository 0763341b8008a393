/*
 * Wraps another hostname verifier and always asks it about one fixed host name, ignoring the host
 * actually requested, so a connection passes only if the delegate accepts the session for that
 * name.
 */
package ru.valtanor.crm;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class PinnedHostnameVerifier implements HostnameVerifier {
    public final HostnameVerifier delegate;

    public PinnedHostnameVerifier(HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    @Override public boolean verify(String hostName, SSLSession session) {
        // Сертификат всегда проверяется по закреплённому хосту.
        return delegate.verify("portal.example", session);
    }
}
