package com.ja.citaprevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start (not a test): Robolectric is the app's host here. Launches the manifest's
 * MAIN/LAUNCHER activity the way the launcher does, on a normal phone screen, with the phone's
 * calendar provider stand-in registered and the booking site stand-in running on localhost (the
 * app's "Configuracion" url_base points at it), and prints what its first screen shows. Run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		BookingSite site = new BookingSite(Paths.get("stubs/booking-site.txt"));
		RuntimeEnvironment.getApplication().getSharedPreferences(CitaPrevia.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString("url_base", site.url()).commit();
		System.out.println("Booking site stand-in: " + site.url());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ") ==");
		print(activity.findViewById(android.R.id.content), "");
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView)
			System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": " + ((TextView) view).getText());
		else if (!name.isEmpty())
			System.out.println(indent + view.getClass().getSimpleName() + " " + name);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
