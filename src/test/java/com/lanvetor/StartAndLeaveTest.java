/*
 * Launches the app as the launcher would, then checks the news tab and the image loader with its
 * disk cache set up at start. It also checks the two ways of leaving MainActivity by Back. A
 * second Back on the launched MainActivity calls System.exit. So the class runs under ExitTrap,
 * whose ExitInterceptor turns that call into a SecurityException the test can catch. MainActivity
 * is added to the instrumented classes so that its call is rewritten.
 */
package com.lanvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvetor.bo.AccessBo;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.Function;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Start from the launcher and leave by Back. */
@RunWith(StartAndLeaveTest.ExitTrap.class)
public class StartAndLeaveTest extends BackendTestCase
{
	@Test
	public void startOpensNewsTabWithLatestArticles()
	{
		Activity main = LaunchApp.launch();
		assertTrue(main instanceof MainActivity);
		assertTrue(ImageLoader.getInstance().isInited());
		// After a launch the first-access flag is already cleared.
		assertFalse(new AccessBo(main).getIsFirstAccess());
		waitFor(() -> LaunchApp.shownTexts(main, R.id.cmslist_subject).size() > 0);
		assertEquals(Arrays.asList("最新", "新闻", "评测", "行情", "专题"), LaunchApp.shownTexts(main, 0));
		// newest first without 行情: the slideshow starts with article 13, the rows with the sixth, 8
		assertEquals(Arrays.asList("选表指南", "奥朗旗舰店开业"),
				LaunchApp.shownTexts(main, R.id.viewpager_title, R.id.cmslist_subject).subList(0, 2));
		// the stand-in's version equals versionCode: no upgrade dialog
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backOnceWarnsBackTwiceExits()
	{
		Activity main = LaunchApp.launch();
		main.onBackPressed();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("再按一次退出"));
		assertFalse(main.isFinishing());
		// ExitTrap makes the exit throw "System.exit(0)" and the catch checks that status.
		// isFinishing being true afterwards shows the activity was finished before the exit call
		// was reached.
		try {
			main.onBackPressed();
			fail("the second Back did not end the process");
		} catch (SecurityException e) {
			assertEquals("System.exit(0)", e.getMessage());
		}
		assertTrue(main.isFinishing());
	}

	@Test
	public void mainOpenedFromCompareListClosesOnOneBack()
	{
		CompareListActivity list = start(CompareListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CompareListActivity.class));
		click(list, R.id.compare_add);
		// A MainActivity built from the intent of the compare list's add button closes on a single
		// Back, unlike a launch, where the first Back only warns.
		Activity main = LaunchApp.build(shadowOf(list).getNextStartedActivity());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void imageDiskCacheKeepsTo1000Files() throws Exception
	{
		// the application set the loader up as it started
		DiskCache cache = ImageLoader.getInstance().getDiskCache();
		cache.save("http://localhost/static/0.png", new ByteArrayInputStream(new byte[] { 1 }), null);
		// taken once: each get makes the entry the most recently used
		File first = cache.get("http://localhost/static/0.png");
		// Entry 0 plus 1000 more makes 1001 files, one over the limit, so the least recently used
		// entry, 0, has to be evicted.
		for (int i = 1; i <= 1000; i++) {
			cache.save("http://localhost/static/" + i + ".png", new ByteArrayInputStream(new byte[] { 1 }), null);
		}
		waitFor(() -> !first.exists());
	}

	/** Robolectric's runner, with System.exit in the app's code throwing instead of ending the test JVM. */
	public static class ExitTrap extends RobolectricTestRunner
	{
		public ExitTrap(Class<?> testClass) throws InitializationError
		{
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
		{
			// calls are intercepted only in instrumented classes
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.addInstrumentedClass(MainActivity.class.getName()).build();
		}

		@Override
		protected Collection<Interceptor> findInterceptors()
		{
			// Robolectric's own interceptors are kept and the exit one is added to them.
			List<Interceptor> interceptors = new ArrayList<Interceptor>(super.findInterceptors());
			interceptors.add(new ExitInterceptor());
			return interceptors;
		}
	}

	/** Makes System.exit throw; built again inside the sandbox, hence public with no arguments. */
	public static class ExitInterceptor extends Interceptor
	{
		public ExitInterceptor()
		{
			// Matches calls to java.lang.System.exit in instrumented classes.
			super(new MethodRef("java.lang.System", "exit"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature)
		{
			// The intercepted call's arguments arrive in params; params[0] is the exit status,
			// passed on so the exception message carries it.
			return (theClass, value, params) -> {
				exit((Integer) params[0]);
				return null;
			};
		}

		@Override
		public MethodHandle getMethodHandle(String name, MethodType type)
				throws NoSuchMethodException, IllegalAccessException
		{
			// The second hook gives the same behaviour: a handle to the private static exit below,
			// looked up with this class's own access, so both routes throw the same exception.
			return MethodHandles.lookup().findStatic(ExitInterceptor.class, "exit", type);
		}

		private static void exit(int status)
		{
			throw new SecurityException("System.exit(" + status + ")");
		}
	}
}
