/*
 * Shows a swipeable help tour. Each help page layout is inflated once in onCreate and collected in
 * mListViews in display order. The inner adapter hands those same View objects to a ViewPager,
 * adding them as pages appear and removing them as pages go. The number of note pages depends on
 * screen size, and two screenshots are swapped for Chinese or Japanese locales. The activity
 * registers itself as the pager's page-change listener.
 */
package com.calmelio.beehd.gui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.draratro.mobile.ep.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewPagerHelpActivity extends Activity implements
		ViewPager.OnPageChangeListener {
	
	private ViewPager myViewPager;
	private List<View> mListViews;
	
	private MyPagerAdapter myAdapter;
	private LayoutInflater mInflater;
	//主界面View
	private View layout_start;
	private View layout_starting;
	private View layout_dial;
	private View layout_contact;
	private View layout_history;
	private View layout_setting;
	private View layout_setting_calls;
	private View layout_setting_h323;
	private View layout_setting_nats;
	private View layout_setting_video;
	private View layout_setting_events;
	private View layout_communication;
	private View layout_communication_menu;
	private View layout_note_view1;
	private View layout_note_view2;

	private ImageView helpHistory;
	private ImageView helpCommunicationMenu;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_viewpage);
		
		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();
		
		// Each view is inflated with no parent; the pager attaches it later in instantiateItem.
		layout_start = mInflater.inflate(R.layout.help_start, null);
		layout_starting = mInflater.inflate(R.layout.help_starting, null);
		layout_dial = mInflater.inflate(R.layout.help_dial, null);
		layout_contact = mInflater.inflate(R.layout.help_contact, null);
		layout_history = mInflater.inflate(R.layout.help_history, null);
		layout_setting = mInflater.inflate(R.layout.help_setting, null);
		layout_setting_calls = mInflater.inflate(R.layout.help_setting_calls, null);
		layout_setting_h323 = mInflater.inflate(R.layout.help_setting_h323, null);
		layout_setting_nats = mInflater.inflate(R.layout.help_setting_nats, null);
		layout_setting_video = mInflater.inflate(R.layout.help_setting_video, null);
		layout_setting_events = mInflater.inflate(R.layout.help_setting_events, null);
		layout_communication = mInflater.inflate(R.layout.help_communication, null);
		layout_communication_menu = mInflater.inflate(R.layout.help_communication_menu, null);
		layout_note_view1 = mInflater.inflate(R.layout.note_view1, null);
		layout_note_view2 = mInflater.inflate(R.layout.note_view2, null);
		
		// The two screenshot views are looked up here so their images can be replaced for the
		// device language below.
		helpCommunicationMenu =  (ImageView)layout_communication_menu.findViewById(R.id.help_communication_img);
		helpHistory =  (ImageView)layout_history.findViewById(R.id.help_history_img);
		
		// The order of the adds is the page order: 13 fixed pages, then the note pages.
		mListViews.add(layout_start);
		mListViews.add(layout_starting);
		mListViews.add(layout_dial);
		mListViews.add(layout_contact);
		mListViews.add(layout_history);
		mListViews.add(layout_communication);
		mListViews.add(layout_communication_menu);
		mListViews.add(layout_setting);
		mListViews.add(layout_setting_calls);
		mListViews.add(layout_setting_h323);
		mListViews.add(layout_setting_nats);
		mListViews.add(layout_setting_video);
		mListViews.add(layout_setting_events);			
		
		// Extra-large screens get only note_view1, giving 14 pages; all other sizes get both note
		// pages, giving 15.
		final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			mListViews.add(layout_note_view1);
		} else {
			mListViews.add(layout_note_view1);
			mListViews.add(layout_note_view2);
		}
		
		String language = Locale.getDefault().getLanguage();
		Log.e("LLLLLLLLL", "language = " + language);
		// Chinese replaces both screenshots, Japanese replaces only the history one, and other
		// languages keep the layout images.
		if (language.equals("zh")) {
			helpHistory.setImageResource(R.drawable.help_history_zh);
			helpCommunicationMenu.setImageResource(R.drawable.help_communication_menu_zh);
		} else if (language.equals("ja")) {
			helpHistory.setImageResource(R.drawable.help_history_ja);
		}
		
		
		myAdapter = new MyPagerAdapter();
		myViewPager = (ViewPager) findViewById(R.id.helpviewpager);
		myViewPager.setAdapter(myAdapter);
		myViewPager.setOnPageChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Each page object is the prebuilt view itself, so isViewFromObject only needs an identity
	 * check.
	 */
	private class MyPagerAdapter extends PagerAdapter{

		/**
		 * Only detaches the view from the pager. The view stays in mListViews and is added back if
		 * the user swipes back to that page.
		 */
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));  
		}

		public int getCount() {
			return mListViews.size();//返回页面数量  
		}

		/**
		 * Adds the stored view for this position to the pager and returns that same view as the
		 * page key.
		 */
		public Object instantiateItem(View container, int position){  
			((ViewPager)container).addView(mListViews.get(position), 0);  
			return mListViews.get(position);  
		}
		
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		View view = mListViews.get(position);
	}
}
