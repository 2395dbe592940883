/*
 * Exercises LoginRegActivity against the test backend: password login from the 我的 tab, failed
 * logins, and Weibo and QQ logins. With Weibo or QQ, a known account logs in at once, and an
 * unknown one is sent to LoginThirdActivity with request code 11 to register and bind. The Weibo
 * and QQ identities come from static fields of SdkSettings; tests overwrite them, and
 * resetAccounts restores them after every test. Helpers type into fields, wait for toasts and for
 * started-for-result intents, and assertLoggedInAs checks the result the login screen closes with
 * together with the stored user.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import standin.SdkSettings;

/** The login screen's password, Weibo and QQ logins, the bound register screen, the 注册 tab. */
public class LoginTest extends BackendTestCase
{
	/**
	 * The values SdkSettings holds when the class loads, kept so that each test's changes to the
	 * reported accounts can be undone.
	 */
	private static final int WEIBO_ID = SdkSettings.weiboId;
	private static final String QQ_OPENID = SdkSettings.qqOpenId;

	/**
	 * Runs after every test, even one whose assertion failed, so a changed account never carries
	 * into the next test.
	 */
	@After
	public void resetAccounts()
	{
		SdkSettings.weiboId = WEIBO_ID;
		SdkSettings.qqOpenId = QQ_OPENID;
	}

	static LoginRegActivity openLogin()
	{
		return start(LoginRegActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginRegActivity.class));
	}

	static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void waitForToast(String text)
	{
		// Polls until the latest toast carries the text; a later toast with other text keeps it
		// waiting.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The next activity the given one starts for a result, as the host would report it. */
	static IntentForResult started(Activity activity)
	{
		// A one-element array, because the lambda cannot assign a local;
		// getNextStartedActivityForResult consumes the intent, so it is kept from the call that
		// finds it.
		IntentForResult[] next = new IntentForResult[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		return next[0];
	}

	/** The user logs in at once: the login screen closes with 12 and the user is stored. */
	static void assertLoggedInAs(LoginRegActivity login, String username)
	{
		// On login the screen finishes with code 12 and loginback "1", the user is stored under
		// the name, and no bind screen was started for a result.
		waitFor(login::isFinishing);
		assertEquals(12, shadowOf(login).getResultCode());
		assertEquals("1", shadowOf(login).getResultIntent().getStringExtra("loginback"));
		assertEquals(username, userBo().getUserInfo().get("username"));
		assertNull(shadowOf(login).getNextStartedActivityForResult());
	}

	@Test
	public void passwordLoginFromMeTabShowsUserThere()
	{
		Bundle tab = new Bundle();
		// Tab 3 opens MainActivity on 我的, whose login button starts the login screen for a result
		// with request code 3.
		tab.putInt("fragmentTab", 3);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(tab)).setup();
		click(main.get(), R.id.login_btn);
		IntentForResult next = started(main.get());
		assertEquals(3, next.requestCode);
		// Main is paused and stopped as when the login screen covers it, so the later restart and
		// resume replay the return to the tab, which must then show the stored user.
		main.pause().stop();

		// The login screen is built from the very intent main started.
		LoginRegActivity login = start(LoginRegActivity.class, next.intent);
		type(login, R.id.login_username, "zhangsan");
		type(login, R.id.login_password, "123456");
		click(login, R.id.login_btn);
		assertLoggedInAs(login, "zhangsan");
		assertTrue(userBo().isExists());

		main.restart().resume();
		View me = main.get().findViewById(R.id.login_user_info);
		assertEquals(View.VISIBLE, me.getVisibility());
		assertEquals("zhangsan", text(me, R.id.user_name));
		assertEquals("威望:120", text(me, R.id.user_credit));
	}

	@Test
	public void wrongOrEmptyPasswordShowsServerMessageAndStoresNothing()
	{
		LoginRegActivity login = openLogin();
		type(login, R.id.login_username, "zhangsan");
		type(login, R.id.login_password, "654321");
		click(login, R.id.login_btn);
		// The message comes from the server, not from the app.
		waitForToast("密码错误");
		// The code checks nothing itself: an empty field goes to the server as it is.
		type(login, R.id.login_password, "");
		click(login, R.id.login_btn);
		waitForToast("请输入用户名和密码");
		assertFalse(userBo().isExists());
		assertFalse(login.isFinishing());
	}

	@Test
	public void weiboLogsInKnownAccountAndSendsUnknownOneToRegister()
	{
		// Weibo id 1234567890 is known to the backend as zhangsan; 10002 is unknown and is handed
		// to the bind screen as the wb_uid string.
		SdkSettings.weiboId = 1234567890;
		LoginRegActivity login = openLogin();
		click(login, R.id.sinaweibo_login);
		assertLoggedInAs(login, "zhangsan");

		// Logging out first makes the second login start from a guest.
		userBo().logout();
		SdkSettings.weiboId = 10002;
		login = openLogin();
		click(login, R.id.sinaweibo_login);
		IntentForResult next = started(login);
		assertEquals(11, next.requestCode);
		assertEquals(LoginThirdActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals("weibo", next.intent.getStringExtra("api"));
		assertEquals("10002", next.intent.getStringExtra("wb_uid"));
		assertFalse(userBo().isExists());
	}

	@Test
	public void qqLogsInKnownAccountAndSendsUnknownOneToRegister()
	{
		// The same flow for QQ: a new openid also travels as wb_uid, with api "qq" and the QQ
		// nickname as wb_username.
		SdkSettings.qqOpenId = "QQ-OPENID-LISI";
		LoginRegActivity login = openLogin();
		click(login, R.id.qq_login);
		assertLoggedInAs(login, "lisi");

		userBo().logout();
		SdkSettings.qqOpenId = "QQ-OPENID-NEW";
		login = openLogin();
		click(login, R.id.qq_login);
		IntentForResult next = started(login);
		assertEquals(11, next.requestCode);
		assertEquals("qq", next.intent.getStringExtra("api"));
		assertEquals("QQ-OPENID-NEW", next.intent.getStringExtra("wb_uid"));
		assertEquals(SdkSettings.qqNickname, next.intent.getStringExtra("wb_username"));
	}

	@Test
	public void boundRegisterLogsInAndTheAccountThenLogsInAtOnce()
	{
		// Id 10003 is unknown; the bind screen fills the username with the Weibo screen name, and
		// registering with a password stores the user and finishes with 12.
		SdkSettings.weiboId = 10003;
		LoginRegActivity login = openLogin();
		click(login, R.id.sinaweibo_login);
		IntentForResult next = started(login);
		LoginThirdActivity third = start(LoginThirdActivity.class, next.intent);
		assertEquals(SdkSettings.weiboScreenName, ((EditText) third.findViewById(R.id.login_username)).getText().toString());
		type(third, R.id.login_password, "secret7");
		click(third, R.id.login_btn);
		waitFor(third::isFinishing);
		assertEquals(12, shadowOf(third).getResultCode());
		assertEquals(SdkSettings.weiboScreenName, userBo().getUserInfo().get("username"));
		// Hands the bind screen's result back as the host would; receiving 12 makes the login
		// screen finish with 12 as well.
		shadowOf(login).receiveResult(next.intent, 12, shadowOf(third).getResultIntent());
		assertTrue(login.isFinishing());
		assertEquals(12, shadowOf(login).getResultCode());

		// After logout the same Weibo id logs in at once, so the register bound the account.
		userBo().logout();
		login = openLogin();
		click(login, R.id.sinaweibo_login);
		assertLoggedInAs(login, SdkSettings.weiboScreenName);
	}

	@Test
	public void boundRegisterShowsServerErrorsInHintAndBackingOutKeepsLoginOpen()
	{
		SdkSettings.qqOpenId = "QQ-OPENID-NEW";
		LoginRegActivity login = openLogin();
		click(login, R.id.qq_login);
		IntentForResult next = started(login);
		LoginThirdActivity third = start(LoginThirdActivity.class, next.intent);
		TextView hint = (TextView) third.findViewById(R.id.register_hint);
		// An empty password gets the server's message in register_hint, not in a toast.
		click(third, R.id.login_btn);
		waitFor(() -> hint.getVisibility() == View.VISIBLE);
		assertEquals("密码至少6位", hint.getText().toString());

		// Focusing the password field hides the hint again.
		third.findViewById(R.id.login_password).requestFocus();
		assertEquals(View.GONE, hint.getVisibility());
		// A taken username gets 用户名已存在; nothing is stored and the bind screen stays open.
		type(third, R.id.login_username, "zhangsan");
		type(third, R.id.login_password, "not-his");
		click(third, R.id.login_btn);
		waitFor(() -> hint.getVisibility() == View.VISIBLE);
		assertEquals("用户名已存在", hint.getText().toString());
		assertFalse(userBo().isExists());
		assertFalse(third.isFinishing());

		// 返回 ends the bind screen with no result: nobody has logged in, so the login screen stays
		click(third, R.id.back_view);
		assertTrue(third.isFinishing());
		// Passes on whatever the bind screen left, here RESULT_CANCELED with no intent.
		shadowOf(login).receiveResult(next.intent, shadowOf(third).getResultCode(), shadowOf(third).getResultIntent());
		assertFalse(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertNull(shadowOf(login).getResultIntent());
		assertFalse(userBo().isExists());
	}

	@Test
	public void registerTabShowsItsForm()
	{
		LoginRegActivity login = openLogin();
		// The first child of the tab strip holds the tab views, and child 1 is 注册; settle lets the
		// pager move to page 1.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) login.findViewById(R.id.login_reg_tabs)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		settle();
		assertEquals(1, ((ViewPager) login.findViewById(R.id.login_reg_viewpager)).getCurrentItem());
		View form = null;
		// The view of the last LoginRegFragment found is taken as the form, and each of its three
		// fields must be on screen.
		for (android.support.v4.app.Fragment f : login.getSupportFragmentManager().getFragments()) {
			if (f instanceof LoginRegFragment) {
				form = f.getView();
			}
		}
		assertNotNull(form);
		for (int id : new int[] { R.id.login_username, R.id.login_password, R.id.login_btn }) {
			assertTrue(form.findViewById(id).isShown());
		}
	}
}
