package com.lanvetor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lanvetor.bo.UserBo;
import com.lanvetor.stub.BackendServer;
import com.lanvetor.utility.AsyncHttp;
import com.loopj.android.http.AsyncHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the job tests: the app runs under Robolectric with its own BiaoApplication, its requests
 * going through AsyncHttp to the backend stand-in, which is started once and reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase
{
	protected static BackendServer server;

	@BeforeClass
	public static void startBackend() throws Exception
	{
		if (server == null) {
			server = BackendServer.start(0);
		}
		// Set before the application starts, so that its own first request reaches the stand-in too.
		AsyncHttp.BASE_URL = server.apiUrl();
	}

	@Before
	public void resetBackend()
	{
		server.reset();
	}

	/** The one client through which AsyncHttp sends every request of the app. */
	public static AsyncHttpClient client()
	{
		try {
			Field client = AsyncHttp.class.getDeclaredField("client");
			client.setAccessible(true);
			return (AsyncHttpClient) client.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits until no request of the app is under way and each answer has been handled, so that no
	 * answer of one test reaches the next. Checked after a pause, before the looper runs again: a
	 * request that the last answers sent is under way by then.
	 */
	@After
	public void finishRequests()
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) client().getThreadPool();
		waitFor(() -> {
			Thread.sleep(20);
			return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
		});
	}

	/** Waits until no request of the app is under way, leaving their answers queued on the main looper. */
	public static void requestsAnswered()
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) client().getThreadPool();
		long end = System.currentTimeMillis() + 30000;
		try {
			for (int idle = 0; idle < 3 && System.currentTimeMillis() < end; ) {
				Thread.sleep(20);
				idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0;
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, while the app's requests are answered. */
	public static void waitFor(Callable<Boolean> condition)
	{
		long end = System.currentTimeMillis() + 30000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			}
			assertTrue("condition not reached in time; latest toast: " + ShadowToast.getTextOfLatestToast(),
					Boolean.TRUE.equals(condition.call()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets pending answers arrive when nothing visible is awaited. */
	public static void settle()
	{
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T start(Class<T> activityClass, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		return controller.setup().get();
	}

	public static UserBo userBo()
	{
		return new UserBo(RuntimeEnvironment.getApplication());
	}

	/** Logs in as the app does: LoginRegActivity's 登录 tab with user name and password. */
	public static void loginAs(String username, String password)
	{
		LoginRegActivity activity = start(LoginRegActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LoginRegActivity.class));
		((EditText) activity.findViewById(R.id.login_username)).setText(username);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_btn).performClick();
		waitFor(() -> userBo().isExists());
	}

	public static void click(Activity activity, int id)
	{
		View view = activity.findViewById(id);
		assertTrue("no view " + id, view != null);
		view.performClick();
	}
}
