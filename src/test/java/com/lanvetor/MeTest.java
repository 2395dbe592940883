/*
 * Checks the 我的 tab of MainActivity, reusing openMeTab and answer from MyCollectTest. It covers
 * logout with its confirm dialog, three rows that only toast 此功能暂未开放, and a guest's taps on my
 * collections and my comments, which must start LoginRegActivity for a result with request code 3.
 */
package com.lanvetor;

import static com.lanvetor.MyCollectTest.answer;
import static com.lanvetor.MyCollectTest.openMeTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging out, the rows not open yet, and the guest's way into my collections and comments, on the 我的 tab. */
public class MeTest extends BackendTestCase
{
	@Test
	public void logoutAfterConfirmShowsGuestAgain()
	{
		loginAs("zhangsan", "123456");
		MainActivity main = openMeTab();
		click(main, R.id.logout);
		assertEquals("确定要注销登录吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative button keeps the user and the logged-in panel.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(userBo().isExists());
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_user_info).getVisibility());

		click(main, R.id.logout);
		// The positive button logs out, toasts 退出成功, shows the guest panel and hides both the user
		// panel and the logout row.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(userBo().isExists());
		assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.unlogin_user_info).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.login_user_info).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.logout_wrap).getVisibility());
	}

	@Test
	public void accountLinkClearCacheAndFeedbackAreNotOpenYet()
	{
		loginAs("zhangsan", "123456");
		MainActivity main = openMeTab();
		for (int row : new int[] { R.id.account_link, R.id.clear_cache, R.id.feedback }) {
			// Clears toasts so each row's toast is checked on its own and not left over from the
			// row before.
			ShadowToast.reset();
			click(main, row);
			assertEquals("此功能暂未开放", ShadowToast.getTextOfLatestToast());
		}
		// None of the three rows starts an activity.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void guestIsSentToLoginForCollectionsAndComments()
	{
		MainActivity main = openMeTab();
		for (int row : new int[] { R.id.my_collect, R.id.my_comment }) {
			click(main, row);
			// Each call consumes the intent it returns, so the second row's check sees only its
			// own tap.
			IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(LoginRegActivity.class.getName(), next.intent.getComponent().getClassName());
			assertEquals(3, next.requestCode);
		}
		// Reached some other way, both screens close at once for a guest.
		assertTrue(start(MyCollectActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyCollectActivity.class)).isFinishing());
		assertTrue(start(MyCommentActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyCommentActivity.class)).isFinishing());
	}
}
