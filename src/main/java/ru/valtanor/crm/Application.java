/*
 * Application entry point that creates the notification channels right after the base onCreate.
 */
package ru.valtanor.crm;

public class Application extends android.app.Application
	implements androidx.work.a_2 {

	@Override
	public final void onCreate() {
		super.onCreate();
		ShellUrls.createNotificationChannels(this);
	}
}
