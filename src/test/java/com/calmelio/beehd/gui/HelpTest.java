/*
 * Tests the help screen opened from the main menu: its three clickable rows, the swipeable guide,
 * the version row's log output and the agreement screen. Each test starts a fresh Host through
 * openHelp(), which every other helper relies on. next() checks which screen the app asked for,
 * then has Host start it. swipeThroughGuide() fake-drags the ViewPager one page at a time,
 * collecting the page on screen. texts(), strings() and image() turn a page into comparable
 * values: its text in view order, the expected strings in the current locale, and an image's
 * resource id. A zh-xlarge configuration yields one page fewer, since the two notes pages are
 * shown as one.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmelio.beehd.Host;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	/** The text of each guide page, in page order, on a normal screen. */
	private static final int[][] PAGES = {
			{ R.string.help_start_app, R.string.help_start_app_recom }, { R.string.help_starting }, { R.string.help_dial },
			{ R.string.help_contact }, { R.string.help_history }, { R.string.help_communication, R.string.help_communication_recom },
			{ R.string.help_communication_menu, R.string.help_menu_disconnect, R.string.help_menu_mic_on, R.string.help_menu_video_on,
					R.string.help_menu_switch_camera, R.string.help_menu_call_info },
			{ R.string.help_setting_call1 }, { R.string.help_setting_call2, R.string.help_setting_call3 },
			{ R.string.help_setting_h3231, R.string.help_setting_h3232, R.string.help_setting_h3233, R.string.help_setting_h3234,
					R.string.help_setting_h3235, R.string.help_setting_h3236 },
			{ R.string.help_setting_nats }, { R.string.help_setting_video1, R.string.help_setting_video2 }, { R.string.help_setting_events },
			{ R.string.note_title, R.string.note_number1, R.string.note_text1, R.string.note_number2, R.string.note_text2,
					R.string.note_number3, R.string.note_number4 },
			{ R.string.note_number5, R.string.note_number6, R.string.note_text3, R.string.note_number7, R.string.note_text4,
					R.string.note_number8, R.string.note_text5, R.string.note_text6 } };

	/**
	 * Set by openHelp(); next() and the tests' strings() calls read it, so openHelp() must run
	 * first.
	 */
	private Host host;

	/**
	 * peekNextStartedActivity only looks at the pending intent, leaving it for host.startNext to
	 * start; a different screen fails here before anything is started.
	 */
	private <T extends Activity> T next(Class<T> type) {
		assertEquals(type.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
		return host.startNext(type);
	}

	/** Starts the app and picks Help in the main menu. */
	private HelpAct openHelp() throws Exception {
		host = new Host();
		host.startService();
		Activity main = host.launch().get();
		shadowOf(main).clickMenuItem(R.id.help);
		return next(HelpAct.class);
	}

	/** Opens the guide and swipes through it: the page shown after each swipe, up to the last one. */
	private List<View> swipeThroughGuide() throws Exception {
		openHelp().findViewById(R.id.help_guide).performClick();
		ViewPager pager = next(ViewPagerHelpActivity.class).findViewById(R.id.helpviewpager);
		List<View> shown = new ArrayList<View>();
		while (true) {
			for (int i = 0; i < pager.getChildCount(); i++) {
				// The page on screen is the child whose left edge equals current item × pager
				// width. For example, on item 2 with a width of 480 that is the child at left 960;
				// cached neighbours at other offsets are skipped.
				if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
					shown.add(pager.getChildAt(i));
				}
			}
			int before = pager.getCurrentItem();
			pager.beginFakeDrag();
			// Dragging left by half the width is enough for the pager to settle on the next page;
			// on the last page there is no next, so the item stays put.
			pager.fakeDragBy(-pager.getWidth() / 2);
			pager.endFakeDrag();
			// the frames of the scroll animation, which Robolectric does not draw
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// With no drawing, nothing calls computeScroll, so it is called by hand after the
			// clock moved, letting the scroll reach its end and the current item settle.
			pager.computeScroll();
			pager.computeScroll();
			// An unchanged item means the last page was reached; the size check then requires
			// exactly one collected view per adapter page, so a page missed or matched twice
			// fails.
			if (pager.getCurrentItem() == before) {
				assertEquals(pager.getAdapter().getCount(), shown.size());
				return shown;
			}
		}
	}

	/**
	 * Walks the tree depth-first, adding each TextView's text (subclasses such as Button included)
	 * before its children's, so the order matches the layout order used in PAGES.
	 */
	private static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/**
	 * Resolves through the given context, so under a locale qualifier the expected strings are the
	 * translated ones.
	 */
	private static List<String> strings(Context c, int... ids) {
		List<String> out = new ArrayList<String>();
		for (int id : ids) {
			out.add(c.getString(id));
		}
		return out;
	}

	/**
	 * Reads the resource id the ImageView's drawable was created from, via its Robolectric shadow.
	 */
	private static int image(View page, int id) {
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void helpInTheMainMenuOpensTheHelpScreen() throws Exception {
		HelpAct help = openHelp();
		assertTrue(help.findViewById(R.id.help_guide).isClickable());
		assertTrue(help.findViewById(R.id.help_version).isClickable());
		assertTrue(help.findViewById(R.id.help_agreement).isClickable());
	}

	@Test
	public void theGuideSwipesThroughItsPagesInOrder() throws Exception {
		List<View> pages = swipeThroughGuide();
		// Fifteen pages, one per row of PAGES, on a default screen.
		assertEquals(15, pages.size());
		for (int i = 0; i < PAGES.length; i++) {
			assertEquals("page " + i, strings(host.app, PAGES[i]), texts(pages.get(i), new ArrayList<String>()));
		}
		// Pages 4 and 6 (history and communication menu) show the English image variants by
		// default.
		assertEquals(R.drawable.help_history_en, image(pages.get(4), R.id.help_history_img));
		assertEquals(R.drawable.help_communication_menu_en, image(pages.get(6), R.id.help_communication_img));
	}

	@Test
	@Config(qualifiers = "zh-xlarge")
	public void aChineseExtraLargeGuideHasChineseImagesAndOneNotesPage() throws Exception {
		List<View> pages = swipeThroughGuide();
		// Fourteen pages: the last one, index 13, holds the texts of both PAGES[13] and PAGES[14]
		// in order.
		assertEquals(14, pages.size());
		assertEquals(R.drawable.help_history_zh, image(pages.get(4), R.id.help_history_img));
		assertEquals(R.drawable.help_communication_menu_zh, image(pages.get(6), R.id.help_communication_img));
		List<String> notes = strings(host.app, PAGES[13]);
		notes.addAll(strings(host.app, PAGES[14]));
		assertEquals(notes, texts(pages.get(13), new ArrayList<String>()));
	}

	@Test
	public void theVersionRowLogsTheVersionCodeAndName() throws Exception {
		HelpAct help = openHelp();
		// Clears earlier output so only the messages from this click are compared.
		ShadowLog.clear();
		help.findViewById(R.id.help_version).performClick();
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HelpAct.class.getName())) {
			logged.add(item.msg);
		}
		// The three messages must appear in this order, spacing included.
		assertEquals(Arrays.asList("Click the  HelpAct  help_version", "version code is 1", "version name is 1.0"), logged);
	}

	@Test
	public void theAgreementShowsItsTextAndItsButtonClosesIt() throws Exception {
		openHelp().findViewById(R.id.help_agreement).performClick();
		AgreementActivity agreement = next(AgreementActivity.class);
		WebView web = agreement.findViewById(R.id.webview);
		// The agreement text reaches the WebView as the data of loadDataWithBaseURL.
		assertEquals(agreement.getString(R.string.agreement), shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(agreement.getString(R.string.agreement).contains("licence agreement"));
		agreement.findViewById(R.id.agreement_bt).performClick();
		// Being in finishing state after the click shows the button closes the agreement screen.
		assertTrue(agreement.isFinishing());
	}
}
