/*
 * Dialog click handler that opens a stored URI with ACTION_VIEW in the activity class it was built
 * with, starting from the stored NativeCrmActivity.
 */
package ru.valtanor.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class ViewIntentClickListener implements DialogInterface.OnClickListener {

    public final NativeCrmActivity callback;
    /**
     * The activity class the intent targets; firstTimestamp is the URI passed to setData.
     */
    public final Class<?> pendingMatchPerson;

    public final Uri firstTimestamp;

    public ViewIntentClickListener(NativeCrmActivity self, Class requestClass, Uri finalIncomeStr) {

        callback = self;
        pendingMatchPerson = requestClass;
        firstTimestamp = finalIncomeStr;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Class<?> requestClass = pendingMatchPerson;
        callback
                .startActivity(
                        new Intent(callback, requestClass)
                                .setAction(Intent.ACTION_VIEW)
                                .setData(firstTimestamp)
                );

    }

}
