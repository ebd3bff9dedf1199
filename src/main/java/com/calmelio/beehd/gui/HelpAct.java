/*
 * Help menu with three tappable rows, each registered in onCreate with the activity as its click
 * listener. onClick dispatches on the view id: the guide row opens ViewPagerHelpActivity, the
 * agreement row opens AgreementActivity, and the version row only logs the version code and name
 * read from the package manager.
 */
package com.calmelio.beehd.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.draratro.mobile.ep.R;

public class HelpAct extends Activity implements View.OnClickListener
{
	private final String		LOG_TAG	= this.getClass().getName();
	
	/**
	 * These rows are kept only to attach the click listener.
	 */
	private LinearLayout guideLayout;
	private LinearLayout versionLayout;
	private LinearLayout agreementLayout;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_act);
		
		guideLayout = (LinearLayout)findViewById(R.id.help_guide);
		versionLayout = (LinearLayout)findViewById(R.id.help_version);
		agreementLayout = (LinearLayout)findViewById(R.id.help_agreement);
		
		guideLayout.setOnClickListener(HelpAct.this);
		versionLayout.setOnClickListener(HelpAct.this);
		agreementLayout.setOnClickListener(HelpAct.this);

	} 

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{			

			case R.id.help_guide:
				Log.d(LOG_TAG, "Click the HelpAct  help_guide");
				if (true)
				{
					Intent helpIntent = new Intent(this, ViewPagerHelpActivity.class);
			        startActivity(helpIntent);
				}

				break;

			case R.id.help_version:
				Log.d(LOG_TAG, "Click the  HelpAct  help_version");
				if (true)
				{
					try {
						// The version is looked up by a fixed package name and only logged. If the
						// package is not found, the stack trace is printed, and nothing is shown
						// on screen in either case.
						Log.d(LOG_TAG, "version code is " + getPackageManager().getPackageInfo("com.draratro.mobile.ep", 0).versionCode);
						Log.d(LOG_TAG, "version name is " + getPackageManager().getPackageInfo("com.draratro.mobile.ep", 0).versionName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}

				break;
			
			case R.id.help_agreement:
				Log.d(LOG_TAG, "Click the HelpAct  EULA");
				if (true)
				{
					Intent agreementIntent  = new Intent(this, AgreementActivity.class);
					startActivity(agreementIntent);
				}

				break;

			// Clicks from any other view are ignored.
			default:
				break;
		}

	}
}
