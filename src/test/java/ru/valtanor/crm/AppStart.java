/*
 * The app's start under Robolectric, its host here: resolves the launcher activity from the
 * manifest and starts it with the launcher intent, or, given -Duri=<link>, with a VIEW intent of
 * that link, as a tap on the link would. It prints what each screen shows and, when the screen
 * hands on to another activity, which one and with what data, then starts that one the same way.
 * Not part of the test run: mvn test -Dtest=AppStart [-Duri=...]
 */
package ru.valtanor.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("uri");
        Intent intent;
        if (link == null || link.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        }
        for (int hop = 0; intent != null && hop < 5; hop++) {
            ComponentName target = intent.getComponent();
            if (target == null) {
                ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
                if (found == null || !app.getPackageName().equals(found.activityInfo.packageName)) {
                    System.out.println("-> outside the app: " + intent);
                    return;
                }
                target = new ComponentName(found.activityInfo.packageName, found.activityInfo.name);
            }
            System.out.println("== " + target.getClassName() + " " + intent);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(target.getClassName()).asSubclass(Activity.class),
                    new Intent(intent).setComponent(target)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            print(activity.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  [dialog]");
                print(dialog.getWindow().getDecorView(), "    ");
            }
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                System.out.println("-> hands on: " + intent + " data=" + intent.getDataString());
            } else if (activity.isFinishing()) {
                System.out.println("-> finished");
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (view instanceof Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
