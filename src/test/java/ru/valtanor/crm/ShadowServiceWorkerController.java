/*
 * Robolectric has no WebView provider, so ServiceWorkerController.getInstance throws there. This
 * shadow, part of the host, hands out a controller that keeps the client it is given.
 */
package ru.valtanor.crm;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    public static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
        };
    }

    @Resetter
    public static void reset() {
        client = null;
    }
}
