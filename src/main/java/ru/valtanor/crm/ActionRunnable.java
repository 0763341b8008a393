/*
 * Runs deferred work by action code. Code 0 refreshes widgets, code 1 reveals the connection
 * content panel, and code 2 handles back navigation in NativeCrmActivity. Any other code detaches
 * a ShellRequestClient from the service worker controller. The target must match the type its code
 * expects, or the cast fails when the runnable runs.
 */
package ru.valtanor.crm;

import android.content.Context;
import android.view.View;
import android.webkit.ServiceWorkerController;

public final class ActionRunnable implements Runnable {
    public final int action; // 0=refreshWidgets(Context) 1=showContent(ConnectionActivity) 2=handleBack(NativeCrm) default=releaseClient(ShellRequestClient)
    public final Object target;

    public ActionRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override public void run() {
        switch (action) {
            case 0:
                FetchNow.refreshWidgets((Context) target);
                break;
            case 1: {
                final ConnectionActivity cActivity = (ConnectionActivity) target;
                // The conditions are read when the runnable runs, not when it was created, and
                // this branch only ever makes the panel visible, never hides it.
                if (cActivity.visible
                        && cActivity.autoRouteDone
                        && !cActivity.launching
                        && !cActivity.connectionUrlMode) {
                    cActivity.contentPanel.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 2: {
                final NativeCrmActivity activity = (NativeCrmActivity) target;
                if (activity.webView != null && activity.webView.canGoBack()) {
                    activity.webView.goBack();
                } else {
                    // Истории нет — «назад» закрывает экран.
                    activity.finish();
                }
                break;
            }
            default:
                // Снимаем клиент сервис-воркера, только если он всё ещё текущий.
                if (ShellUrls.serviceWorkerClient == (ShellRequestClient) target) {
                    NotificationChannels.SniHelper.clearClient(ServiceWorkerController.getInstance());
                    ShellUrls.serviceWorkerClient = null;
                }
                break;
        }
    }
}
