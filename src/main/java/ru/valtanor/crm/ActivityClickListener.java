/*
 * Dispatches clicks by mode: 0 passes the click to UpdateActivity.onCancelClicked, and any other
 * value opens ConnectionActivity with a widget-setup link. The held activity is cast to match the
 * mode, so it must be an UpdateActivity for 0 and a WidgetConfigActivity otherwise, or the click
 * throws ClassCastException.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {

    public final Activity activity;
    public final int mode;

    public ActivityClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                ((UpdateActivity) activity).onCancelClicked(view);
                break;
            default:
                WidgetConfigActivity configActivity = (WidgetConfigActivity) activity;
                configActivity.startActivity(new Intent(configActivity, ConnectionActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://portal.example/?source=android&appv=48&widgetSetup=1")));
        }
    }

}
