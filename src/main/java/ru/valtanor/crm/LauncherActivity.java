/*
 * The browser route: opens the URL of the incoming VIEW intent in a browser app outside this one,
 * then finishes.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent browser = new Intent(Intent.ACTION_VIEW, getIntent().getData())
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The selector resolves to the browser app, so the link cannot come back to this app.
        browser.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
        startActivity(browser);
        finish();
    }
}
