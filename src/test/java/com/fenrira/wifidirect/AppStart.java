/*
 * Finds the launch activity through the package manager's launcher intent instead of naming it,
 * then builds it through the full Robolectric lifecycle with that intent. It prints the title and
 * class, then walks the content view depth first. Each view prints on one line, indented two
 * spaces per level, with its id entry name, any text and its shown and enabled state, so the
 * output maps the first screen.
 */
package com.fenrira.wifidirect;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app from its launcher intent in Robolectric, as Android does, and
 * prints the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	
	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.fenrira.wifidirect");
		// asSubclass fails the test at once if the launcher names a class that is not an Activity.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		System.out.println("== " + activity.getTitle() + " (" + main.getSimpleName() + ")");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}
	
	private static void print(View view, String indent) {
		// A view without an id prints no name, since NO_ID has no resource entry.
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// isShown is false when any ancestor is hidden, not only when the view itself is.
		String state = (view.isShown() ? " shown" : " hidden") + (view.isEnabled() ? "" : " disabled");
		System.out.println(indent + view.getClass().getSimpleName() + id + text + state);
		// Only ViewGroups are walked into, so the recursion ends at leaf views.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
