/*
 * Checks through Robolectric's application context that CompareBo keeps what it adds across
 * instances: a second add for id "7" leaves one entry holding the first image, and removing that
 * entry leaves a freshly built CompareBo with no keys.
 */
package com.lanvetor.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompareBoTest
{
	@Test
	public void addedWatchesPersistOnceAndRemovingTheLastEmptiesTheList()
	{
		Context context = RuntimeEnvironment.getApplication();
		CompareBo compareBo = new CompareBo(context);
		compareBo.addCompareItem("7", "a.jpg");
		compareBo.addCompareItem("7", "b.jpg");

		CompareBo reread = new CompareBo(context);
		assertEquals(1, reread.countCompares());
		assertEquals("a.jpg", reread.mCompareHash.get("7"));

		reread.removeCompareItem("7");
		assertTrue(new CompareBo(context).mCompareKeys.isEmpty());
	}
}
