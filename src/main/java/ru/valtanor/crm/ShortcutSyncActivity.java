/*
 * Has no UI: onCreate checks that the intent data has scheme visualcrm and host shortcuts, passes
 * its role and items query values to RoleShortcuts, and finishes whether or not the link matched.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * Applies role shortcuts from a visualcrm://shortcuts link and closes.
 */
public class ShortcutSyncActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent() == null ? null : getIntent().getData();
        if (data != null && "visualcrm".equals(data.getScheme())
                && "shortcuts".equals(data.getHost())) {
            RoleShortcuts.saveRoleShortcuts(
                    this,
                    data.getQueryParameter("role"),
                    data.getQueryParameter("items"));
        }
        finish();
    }
}
