/*
 * Dialog click handler that opens a stored URI with ACTION_VIEW in the activity class it was built
 * with, starting from the stored NativeCrmActivity.
 */
package ru.valtanor.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class ViewIntentClickListener implements DialogInterface.OnClickListener {

    public final NativeCrmActivity activity;
    /**
     * The activity class the intent targets; data is the URI passed to setData.
     */
    public final Class<?> targetClass;

    public final Uri data;

    public ViewIntentClickListener(NativeCrmActivity activity, Class<?> targetClass, Uri data) {

        this.activity = activity;
        this.targetClass = targetClass;
        this.data = data;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity
                .startActivity(
                        new Intent(activity, targetClass)
                                .setAction(Intent.ACTION_VIEW)
                                .setData(data)
                );

    }

}
