/*
 * Runs GuideActivity under Robolectric and checks that its pager shows the guide strings plus one
 * extra page. It also checks that the start button opens LoginActivity and finishes the guide.
 */
package com.zendavia.smartpillow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.zendavia.smartpillow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	@Test
	public void pagesThenStartOpensLogin() {
		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		String[] texts = guide.getResources().getStringArray(R.array.guide);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// The adapter counts one page more than there are guide strings, and child 1 shows the
		// first string, so string i sits on page i + 1.
		assertEquals(texts.length + 1, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		assertEquals(texts[0], ((TextView) pager.getChildAt(1)).getText().toString());

		guide.findViewById(R.id.btn_start).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}
}
