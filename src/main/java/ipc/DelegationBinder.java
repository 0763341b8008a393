/*
 * The binder DelegationService.onBind hands to every client. It holds the service, so a client in
 * the app's process reaches DelegationService.compose through getService.
 */
package ipc;

import android.os.Binder;

import ru.valtanor.crm.DelegationService;

public final class DelegationBinder extends Binder {
    private final DelegationService service;

    public DelegationBinder(DelegationService service) {
        this.service = service;
    }

    public DelegationService getService() {
        return service;
    }
}
