/*
 * onCreate loads the layout, fills the web view from a string resource and registers this activity
 * as the button's click listener; onClick then finishes the activity.
 */
package com.calmelio.beehd.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.draratro.mobile.ep.R;

/**
 * Licence agreement screen opened from HelpAct: the agreement text in a web view and a button
 * that closes the screen.
 */
public class AgreementActivity extends Activity implements View.OnClickListener
{
	private WebView webView;
	private Button agreementButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls, which search this layout.
		setContentView(R.layout.activity_agreement);

		webView = (WebView)findViewById(R.id.webview);
		agreementButton = (Button)findViewById(R.id.agreement_bt);

		// The agreement string holds HTML.
		webView.loadDataWithBaseURL(null, getString(R.string.agreement), "text/html", "utf-8", null);

		agreementButton.setOnClickListener(AgreementActivity.this);
	}

	@Override
	public void onClick(View v) {
		// Does not check which view was clicked; the button is the only view given this listener.
		finish();
	}
}
