/*
 * The binder DelegationService.onBind hands to every client: the service side of the Trusted Web
 * Activity service interface, through which a browser delegates the CRM site's notifications.
 * Each call enforces the interface token; code 2 posts through DelegationService.compose, 3
 * cancels, 4 and 7 give the small icon's id and bitmap, 5 the active notifications and 6 whether
 * notifications are enabled. Bundles go over the wire after an int, 1 present or 0 null; every
 * other code goes to Binder.onTransact.
 */
package ipc;

import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import ru.valtanor.crm.DelegationService;
import status.StatusCheck;

public final class DelegationBinder extends Binder {
    private static final String DESCRIPTOR =
            "android.support.customtabs.trusted.ITrustedWebActivityService";
    private static final String KEY_PREFIX = "android.support.customtabs.trusted.";

    private final DelegationService service;

    public DelegationBinder(DelegationService service) {
        this.service = service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code < 2 || code > 7) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Bundle args = code == 2 || code == 3 || code == 6
                ? (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null)
                : null;
        Bundle result = new Bundle();
        switch (code) {
            case 2:
                result.putBoolean(KEY_PREFIX + "NOTIFICATION_SUCCESS", service.compose(
                        args.getString(KEY_PREFIX + "PLATFORM_TAG"),
                        args.getInt(KEY_PREFIX + "PLATFORM_ID"),
                        (android.app.Notification) args.getParcelable(KEY_PREFIX + "NOTIFICATION"),
                        args.getString(KEY_PREFIX + "CHANNEL_NAME")));
                break;
            case 3:
                service.notificationManager.cancel(
                        args.getString(KEY_PREFIX + "PLATFORM_TAG"), args.getInt(KEY_PREFIX + "PLATFORM_ID"));
                reply.writeNoException();
                return true;
            case 4:
                reply.writeNoException();
                reply.writeInt(smallIconId());
                return true;
            case 5:
                // NotificationManager lists its active notifications from API 23 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Parcelable[] active = service.notificationManager.getActiveNotifications();
                    result.putParcelableArray(KEY_PREFIX + "ACTIVE_NOTIFICATIONS", active);
                }
                break;
            case 6:
                result.putBoolean(KEY_PREFIX + "NOTIFICATION_SUCCESS",
                        new StatusCheck(service).isEnabled());
                break;
            default:
                result.putParcelable(KEY_PREFIX + "SMALL_ICON_BITMAP",
                        BitmapFactory.decodeResource(service.getResources(), smallIconId()));
                break;
        }
        reply.writeNoException();
        reply.writeInt(1);
        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
    }

    /** Reads the manifest's icon id once per binding and holds it until DelegationService.onUnbind. */
    private int smallIconId() {
        if (service.smallIconResId == -1) {
            service.smallIconResId = service.readSmallIconMetadata();
        }
        return service.smallIconResId;
    }
}
