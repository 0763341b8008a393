/*
 * Asks whether to run the CRM in the embedded shell or in the browser, stores the answer and moves
 * on. onCreate builds the screen in code and wires both buttons to onModeChosen, which saves the
 * mode name. In embedded mode it simply closes when asked to return; in every other case it starts
 * the next screen and finishes.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ShellChoiceActivity extends Activity {
    public static final int NONE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 24 dp converted to pixels; it pads the screen and the explanation, and each button gets
        // twice this as its minimum height.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.rgb(0x0b, 0x0d, 0x0f));

        TextView title = new TextView(this);
        title.setText(R.string.shell_choice_title);
        title.setTextSize(24f);
        title.setTextColor(Color.WHITE);

        TextView explanation = new TextView(this);
        explanation.setText(R.string.shell_choice_message);
        explanation.setTextSize(16f);
        explanation.setTextColor(Color.LTGRAY);
        explanation.setPadding(0, padding, 0, padding);

        int buttonHeight = padding * 2;
        Button embedded = new Button(this);
        embedded.setText(R.string.shell_choice_embedded);
        embedded.setMinHeight(buttonHeight);

        Button chrome = new Button(this);
        chrome.setText(R.string.shell_choice_browser);
        chrome.setMinHeight(buttonHeight);

        root.addView(title);
        root.addView(explanation);
        root.addView(embedded);

        root.addView(chrome);
        embedded.setOnClickListener(new ModeClickListener(this, 0));
        chrome.setOnClickListener(new ModeClickListener(this, 1));
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.addView(root);
        setContentView(scrollView);
        ShellUrls.applyEdgeInsets(this);
    }

    public final void onModeChosen(LaunchMode mode) {
        // The mode is stored by its enum name, and apply writes the preference asynchronously.
        getSharedPreferences("vo_shell_mode", MODE_PRIVATE).edit().putString("mode", mode.name()).apply();
        // Embedded mode simply closes this screen when the caller asks for it.
        if (mode == LaunchMode.EMBEDDED && getIntent().getBooleanExtra("return_to_embedded", false)) {
            finish();
            return;
        }
        String deliveryUrl = getIntent().getDataString();
        String homeUrl = getString(R.string.crm_home_url);
        // Missing or non-CRM data falls back to the home URL; the URL is passed on only in browser
        // mode.
        if (ShellUrls.parseCrmUri(deliveryUrl) == null) {
            deliveryUrl = homeUrl;
        }
        Intent next;
        if (mode == LaunchMode.CHROME) {
            next = new Intent(this, LauncherActivity.class)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse(deliveryUrl));
        } else {
            next = new Intent(this, ConnectionActivity.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // CLEAR_TOP removes activities above an existing instance of the target, and this screen
        // finishes in both branches.
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(next);
        finish();
    }
}
