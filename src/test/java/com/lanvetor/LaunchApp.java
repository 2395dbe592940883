package com.lanvetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvetor.application.BiaoApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Start runner: does the host's part of a start from the launcher and prints the news screen.
 * Run: mvn -B -q test -Dtest=LaunchApp (its name is not one surefire runs by default); the screen
 * is a 360 x 760 dp phone.
 */
@Config(qualifiers = "w360dp-h760dp")
public class LaunchApp extends BackendTestCase
{
	@Test
	public void run()
	{
		Activity main = launch();
		waitFor(() -> shownTexts(main, R.id.cmslist_subject).size() > 0);
		System.out.println("tabs: " + String.join(" | ", shownTexts(main, 0)));
		System.out.println("articles:");
		for (String title : shownTexts(main, R.id.viewpager_title, R.id.cmslist_subject)) {
			System.out.println("  " + title);
		}
	}

	/**
	 * The launcher's start: the MAIN/LAUNCHER activity of the manifest is built; its 2 s pass on the
	 * Robolectric clock once the application's version request has been answered (as it is within
	 * those 2 s on a device); the activity it then starts is built from its intent and returned.
	 */
	public static Activity launch()
	{
		BiaoApplication app = (BiaoApplication) RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// onCreate posts its delayed start between the two times
		long before = SystemClock.uptimeMillis();
		Activity welcome = build(intent);
		long after = SystemClock.uptimeMillis();
		waitFor(() -> app.mAppVersionItem.getVersionCode() > 0);
		idleUntil(before + 1999);
		if (shadowOf(welcome).peekNextStartedActivity() != null) {
			throw new AssertionError("the launcher activity moved on before 2 s");
		}
		idleUntil(after + 2000);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		if (next == null || !welcome.isFinishing()) {
			throw new AssertionError("the launcher activity did not move on after 2 s");
		}
		return build(next);
	}

	private static void idleUntil(long uptime)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, uptime - SystemClock.uptimeMillis())));
	}

	/** Builds the activity an intent names, as the host does. */
	public static Activity build(Intent intent)
	{
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Texts of the text views with one of the ids (0: the news tab strip's tabs) that are on screen.
	 */
	public static List<String> shownTexts(Activity activity, int... ids)
	{
		List<String> texts = new ArrayList<String>();
		View root = ids[0] == 0 ? activity.findViewById(R.id.cms_fragment_tabs)
				: activity.getWindow().getDecorView();
		collect(root, ids, texts);
		return texts;
	}

	private static void collect(View view, int[] ids, List<String> texts)
	{
		if (view == null || !view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			for (int id : ids) {
				if (id == 0 || id == view.getId()) {
					texts.add(((TextView) view).getText().toString());
				}
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), ids, texts);
			}
		}
	}
}
