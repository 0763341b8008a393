/*
 * Click listener that hands a launch-mode choice back to its ShellChoiceActivity; the int given at
 * construction picks which LaunchMode is sent.
 */
package ru.valtanor.crm;

import android.view.View;

public final class ModeClickListener implements View.OnClickListener {
	public final int mode;
	public final ShellChoiceActivity activity;

	public ModeClickListener(final ShellChoiceActivity activity, final int mode) {
		// Fixed per button, so one instance is made for each choice.
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(final View view) {
		// 0 is the embedded-mode button, any other value the Chrome one.
		switch (this.mode) {
			case 0: {
				activity.onModeChosen(LaunchMode.EMBEDDED);
				return;
			}
			default: {
				activity.onModeChosen(LaunchMode.CHROME);
				return;
			}
		}
	}
}
