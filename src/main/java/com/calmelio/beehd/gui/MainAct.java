/*
 * Runs the app's main screen: a splash while the bound background service starts, then a dialpad,
 * a contact list and a call-history list, shown one at a time or together on extra-large screens.
 * It talks to the service only through SendMessageToService and the inherited messageHandler
 * callback, so calls, restarts, config changes, presence and instant messages all go out and come
 * back as numbered messages. GlobalStorage is the shared store that everything reads and writes:
 * service state, dial string, last protocol, selected tab, contacts, history and the
 * restart/closing flags. A connectivity broadcast receiver re-checks the local IP address on every
 * network change and restarts the service when that address moves. onCreate must run
 * GlobalStorage.init before anything else reads storage, and onDestroy nulls mStorage, which the
 * message handler checks for.
 */
package com.calmelio.beehd.gui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.calmelio.beehd.utils.CriticalOpScheduler;
import com.calmelio.beehd.utils.NetworkUtils;
import com.draratro.mobile.ep.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainAct extends ClientActivity implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener
{	
	/**
	 * Message code handled by mHandler; onResume posts it 500 ms late so both list adapters are
	 * invalidated after the screen is rebuilt.
	 */
	final static int UPDATE_LIST= 0x1000;
	
	private final String LOG_TAG = this.getClass().getName();
	private final String LOCAL_IP_DEFAULT = "0.0.0.0";
    // The digit field
	private final int NUM_OF_BUTTONS=11;
	/**
	 * Holds digits 0 to 9 at indexes 0 to 9 and the dot button at index 10; startDialerInt fills
	 * all 11 before the loop that attaches listeners, so a layout without one of these ids fails
	 * there.
	 */
	private ImageButton[] mBtnDigits = new ImageButton[NUM_OF_BUTTONS];
	
    private EditText mEtDialPadInput = null;
    private ImageButton mBtnDial;

    /**
     * Plays DTMF feedback for the pad keys on the system stream at volume 100; onDestroy releases
     * it and sets it to null.
     */
    private ToneGenerator mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
    private boolean mDTMFToneEnabled = true;
    private boolean mFirstRun = false;
    private final int TONE_LENGTH_MS = 150;

    // Buttons in dialpad screen
    private ImageButton mBtnDialer;
    private ImageButton mBtnHistory;
    private ImageButton mBtnContacts;
    private ImageButton mBtnAsterisk;
    private ImageButton mBtnPound;
    private ImageButton mBtnBackspace;
    private ImageButton mProtocolButton;
    
    
    /**
     * Protocol for the next call; startDialerInt restores it from storage and dial() changes it
     * from the destination's scheme prefix before sending.
     */
    private RvV2oipCallProtocol callProt = RvV2oipCallProtocol.H323_CALL;
    private boolean mSecureCall = false;
    
    /**
     * 0 is the dialer, 1 contacts, 2 history; on extra-large screens 0 shows the dialer plus both
     * lists together.
     */
    private int mSelectedTab = 0;
    /**
     * True until a tab layout replaces the splash; checkLocalIpAddress and the touch-delay message
     * use it to tell whether startup is still on screen.
     */
    private boolean mSplashVisible = true;
    
    private boolean mXLarge = false;
	/**
	 * Set while the restore-backup dialog is open so startSelectedTab does not swap the layout
	 * underneath it.
	 */
	private boolean m_bDlg = false;
    
	private AlertDialog mNetworkAlertDialog = null;

	private Timer  flashTimer=null;
	
	/**
	 * Replaced by a new instance in onResume if onDestroy has already cleared it.
	 */
	GlobalStorage mStorage = new GlobalStorage();
	
	// context menu
	protected final int HIST_CM_ADD = 0;
	/**
	 * History items use ids 0 and 1 and contact items 10 to 13, so one onContextItemSelected
	 * switch can tell the two menus apart.
	 */
	protected final int HIST_CM_CLEAR = 1;
	protected final int CONT_CM_EDIT = 10;
	protected final int CONT_CM_DEL = 11;
	protected final int CONT_CM_CLEAR = 12;
	protected final int CONT_CM_MESSAGE = 13;
	
	ContactsDataAdapter m_contactListAdapter;
	HistoryListAdapter m_historyListAdapter;
	
	/**
	 * Runs on the main thread, so the delayed UPDATE_LIST message can touch the adapters directly;
	 * a null adapter means that list has not been shown yet.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case UPDATE_LIST:
				if(m_historyListAdapter != null){
					Log.d(LOG_TAG, "onResume: m_historyListAdapter.notifyDataSetInvalidated");
					m_historyListAdapter.notifyDataSetInvalidated();  // We want to force ListView refresh
				}
				if(m_contactListAdapter != null){
					Log.d(LOG_TAG, "onResume: m_contactListAdapter.notifyDataSetInvalidated");
					m_contactListAdapter.notifyDataSetInvalidated();  // We want to force ListView refresh
				}
				break;
			}
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Log.d(LOG_TAG, "Start Storage init in MainAct.onCreate");
        // Must run before any getter below; the closing flag, service state, first-run flag and
        // last tab are all read from this storage.
        mStorage.init(getApplicationContext());
        if(mStorage.getIsClosing())
		{
			Toast.makeText(this, R.string.application_in_shutdown_state_message, Toast.LENGTH_LONG).show();
			finish();
		}
		
        
        try{
	        // A bind failure is only logged, so the activity stays up and keeps waiting for
	        // service messages.
	        doBindService();
        }
        catch(Exception e){
        	Log.e(LOG_TAG, "service creation problem", e);
        }
        
        CriticalOpScheduler.newScheduler(this);
        
        // service not initialized yet (1) - show the splash screen
        if(mStorage.getServiceState() != GlobalStorage.SERVICE_STATE_RUNNING)
        {
        	// The splash stays up until MSG_SERVICE_INIT_COMPLETED_ACTIVITY reaches
        	// messageHandler.
        	setContentView(R.layout.splash); 
        	// service init failed
        	if(mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_FAILED)
        	{
        		// A failed service shows the failure text and returns at once, so the connectivity
        		// receiver is not registered and no tab is built.
        		splashFailed();
        		return;
        	}
        	
        	TextView ldMsg = (TextView) findViewById(R.id.SplashStatus);
    	    if(ldMsg != null)
    	    	ldMsg.setText(R.string.initializing); 	
    	    Log.i(LOG_TAG, "BUILD MODEL:" + Build.MODEL);
    	  
    	    setDevPermissions();
        }
        
		// Every network change calls myBroadcastReceiver, which re-checks the local IP; the flag
		// lets onDestroy unregister it only when this line was reached.
		registerReceiver(mConnReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		bConnReceiverRegistered = true;
		
		// Compares only the screen-size bits of screenLayout; extra-large screens get the combined
		// single-layout mode in startSelectedTab.
		if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			mXLarge = true;
		}
        
	    mFirstRun = mStorage.getFirstRun();

	    // On first run firstRunPrepare may open a dialog, and while it is open m_bDlg makes the
	    // startSelectedTab call below do nothing.
	    if(mFirstRun)
	    	firstRunPrepare();
	    
        mSelectedTab = mStorage.getLastSelectedTab();
        // While the service is still starting, the tab is built later, from the init-completed
        // message.
        if(mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_RUNNING)
        	startSelectedTab();
   }

	/**
	 * Asks for a user name; a blank or whitespace-only entry changes nothing, otherwise the name
	 * is stored as both the SIP and the H.323 user name and the service is restarted so it takes
	 * effect.
	 */
	private void firstRunGetUserName()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(R.string.enterUserNameFirstRun);

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);

		input.setSingleLine(true);
		alert.setView(input);
		
		
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				String userName = input.getText().toString();
				if(userName.trim().length() >0)
				{
					mStorage.setUsername(userName);
					mStorage.setH323Username(userName);
					ServiceRestart();
				}
			}
		});
		
		alert.show();

	}
	
	
	private void firstRunPrepare()
	{
		//check if any of the backups exists
		if(mStorage.anyBackupExists())
		{
			// Shown only when a backup exists; Yes restores and restarts the service, No deletes
			// the backups and cancels the dialog, and cancelling (including after No) builds the
			// selected tab if the service is already running.
			m_bDlg = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(R.string.ifrestore_dialog_title)
		           .setCancelable(true)
		           .setPositiveButton(R.string.ifrestore_dialog_yes, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   m_bDlg = false;
		            	   mStorage.restoreAllBackupData(MainAct.this);
		            	   ServiceRestart();
		               }
		           })
		           .setNegativeButton(R.string.ifrestore_dialog_no, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   m_bDlg = false;
		            	   mStorage.deleteAllBackupData();
		            	   dialog.cancel();
		               }
		           }).setOnCancelListener(new DialogInterface.OnCancelListener()
		           {
		        	   public void onCancel(DialogInterface dialog)
		        	   {
		        		   m_bDlg = false;
		        		   if(mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_RUNNING)
		        		   		startSelectedTab();
		        	   }
		           });
		    AlertDialog alert = builder.create();
		    Log.d(LOG_TAG, "alert.show");
		    alert.show();
		}
	}
	
	/**
	 * Rebuilds the whole content view for mSelectedTab, so any view field bound earlier refers to
	 * the discarded layout until the matching start method binds it again.
	 */
	public void startSelectedTab()
	{
		// a dialog is shown - no redraw
		if(m_bDlg)
			return;
		
    	// Saves the typed number before setContentView throws the old EditText away;
    	// startDialerInt reads it back from storage.
    	if(mEtDialPadInput != null)
    		mStorage.setDialNumber(mEtDialPadInput.getText().toString());
		if(mXLarge)
		{
			mSplashVisible = false;
			// The extra-large layout holds the dialer and both lists at once, so the dialer is
			// always bound and the tab only sets how the two list tables share the space.
			setContentView(R.layout.main);
			startMainScreen();
			startDialerInt();
			
			boolean bLandscape;
            int orientation;
            WindowManager windowManager;
            windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // bLandscape is true at rotations 0 and 180, and it decides whether the lists share
            // the height or the width.
            orientation = display.getRotation();
            if(orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)
                bLandscape = true;
            else
                bLandscape = false;
            
			TableLayout tableLayoutHistList = (TableLayout)findViewById(R.id.TableLayoutHistList);
			LinearLayout.LayoutParams histParams = (LinearLayout.LayoutParams)tableLayoutHistList.getLayoutParams();
			
			TableLayout tableLayoutContList = (TableLayout)findViewById(R.id.TableLayoutContactList);
			LinearLayout.LayoutParams contParams = (LinearLayout.LayoutParams)tableLayoutContList.getLayoutParams();
			// a size of 1 lets the weight decide the size
			if(mSelectedTab == 0)
			{
					// Tab 0 gives each list half the space; a size of 1 with weight 0.5 lets the
					// LinearLayout split the room evenly along that axis.
					startContactsInt();
					startHistoryInt();
					histParams.weight = 0.5f;
					contParams.weight = 0.5f;
                    if(bLandscape)
                    {
                        histParams.height = 1;
                        contParams.height = 1;
                    }
                    else
                    {
                        histParams.width = 1;
                        contParams.width = 1;
                    }
			}
			else if(mSelectedTab == 1)
			{
				// Tab 1 gives the contacts table all of the weighted space and shrinks history to
				// wrap its content; the history adapter is not bound here.
				contParams.weight = 0.5f;
				histParams.weight = 0;
                if(bLandscape)
                {
                    contParams.height = 1;
                    histParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                else
                {
                    contParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    histParams.width = 1;
                }
				startContactsInt();
			}
			else if (mSelectedTab == 2)
			{
				// Tab 2 is the mirror case: history gets weight 1 and contacts wrap their content.
				contParams.weight = 0;
				histParams.weight = 1f;
                if(bLandscape)
                {
                    contParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    histParams.height = 1;
                }
                else
                {
                    contParams.width = 1;
                    histParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                startHistoryInt();
			}
			
			// Layout params are assigned back so the changed weights and sizes are applied.
			tableLayoutHistList.setLayoutParams(histParams);
			tableLayoutContList.setLayoutParams(contParams);
		}
		else if(mSelectedTab == 0)
        {
        	startDialer();
        }
        else if(mSelectedTab == 1)
        	startContacts();
        else if(mSelectedTab == 2)
        	startHistory();
	}
	
    /**
     * Binds the tab buttons, IP label and version text that every main layout shares; it always
     * returns 0, so the callers' >= 0 checks always pass.
     */
    public int startMainScreen()
    {
        mBtnDialer = (ImageButton)findViewById(R.id.ButtonDialer);
        mBtnHistory = (ImageButton)findViewById(R.id.ButtonHistory);
        mBtnContacts = (ImageButton)findViewById(R.id.ButtonContacts);
        if(mBtnDialer != null)
			mBtnDialer.setOnClickListener(this);
		if(mBtnHistory != null)
			mBtnHistory.setOnClickListener(this);
		if(mBtnContacts != null)
			mBtnContacts.setOnClickListener(this);
		
		String ipAddress = NetworkUtils.getFirstRealIpAddress();
		ShowIpAddress(ipAddress);
		// Initialize the layout version info
     	TextView verInfo = (TextView)findViewById(R.id.version);   
     	// Dereferenced with no null check, so every layout passed to startMainScreen must contain
     	// R.id.version.
     	verInfo.setText(mStorage.getAppVersion());
     	
     	return 0;
    
    }
    
    /**
     * Chooses the address label to show: first an interface whose label contains the stored
     * address-type preference, then a VPN interface, then the given fallback address.
     */
    private void ShowIpAddress(String address)
    {
    	TextView ipInfo = (TextView)findViewById(R.id.ipinfo);
    	if(ipInfo != null)
    	{
    		String storedAddressType = GlobalStorage.getLocalIpAddressPref();
    		ArrayList<String> names = new ArrayList<String>();
    		// names and entries are parallel: names.get(i) is the interface behind entries[i], and
    		// prepareNetworkNames relies on that pairing.
    		CharSequence [] entries = NetworkUtils.getLocalIpAddresses(names);
    		
			prepareNetworkNames(names, entries);
			
			// try to match between address type preference and local IPs
    		int index = 0;
    		// No break, so the last matching interface wins, and index stays 0 both when nothing
    		// matches and when only entry 0 matches; either way the VPN search below runs.
    		for (int i = 0; i < names.size(); i++)
    		{
				String name = names.get(i).toLowerCase();
				if (name.contains(storedAddressType.toLowerCase()))
				{
					index = i;
				}
			}
    		
    		if (index == 0)
    		{
        		// no match - prefer VPN
				int vpnIndex = -1;
        		// Matches against the translated VPN label that prepareNetworkNames inserted, so
        		// this search only works after those names have been rewritten.
        		for (int i = 0; i < names.size(); i++)
        		{
    				String name = names.get(i).toLowerCase();
    				if (name.contains(getString(R.string.networkVPN).toLowerCase()))
    				{
    					vpnIndex = i;
    				}
    			}
    			if (vpnIndex > -1)
    			{
    				ipInfo.setText(entries[vpnIndex]);
    				return;
    			}
    			else
    			{
    				// No VPN found, so the caller's address is shown as it is.
    				ipInfo.setText(address);
    				return;
    			}
    		}
    		else
    		{
    			ipInfo.setText(entries[index]);
    			return;
    		}
    	}	
    }
    
    /**
     * Turns raw interface names into "address (label)" strings in place; for example an entry
     * named wlan0 becomes its address followed by the Wi-Fi label in parentheses.
     */
    private void prepareNetworkNames(ArrayList<String> names, CharSequence[] addresses)
    {
		for (int i = 0; i < names.size(); i++)
		{
			String name = names.get(i);
			// Checked in order: the exact name auto, then the prefixes wlan, rmnet, tun or ppp;
			// anything else gets a fixed English "(Other)" suffix.
			if (name.equals("auto"))
				names.set(i, formatNetworkAddress(addresses[i], R.string.networkTypeAuto));
			else if (name.startsWith("wlan"))
				names.set(i, formatNetworkAddress(addresses[i], R.string.networkWifi));
			else if (name.startsWith("rmnet"))
				names.set(i, formatNetworkAddress(addresses[i], R.string.networkSim));
			else if (name.startsWith("tun") || name.startsWith("ppp"))
				names.set(i, formatNetworkAddress(addresses[i], R.string.networkVPN));
			else
				names.set(i, addresses[i].toString() + " (Other)");
		}
    }
    
    private String formatNetworkAddress(CharSequence address, int stringId)
    {
    	return address + " (" + getString(stringId) + ")";
    }

    /**
     * Used on normal-size screens, where each tab has its own layout; the dialer button is
     * highlighted before the pad is bound.
     */
    public void startDialer()
    {
    	mSplashVisible = false;
        setContentView(R.layout.main);
        
        if(startMainScreen() >= 0)
        {
	        if(mBtnDialer != null)	
	        	mBtnDialer.setBackgroundResource(R.drawable.menu_btn_bg_sel); // Set Highlight
	        startDialerInt();
        }
    }
    
    /**
     * Binds the dialpad of the current layout and restores its state from storage: dial string,
     * last protocol (only H.323 changes the protocol icon here) and a secure flag that stays on
     * only while secure transport is configured.
     */
    private void startDialerInt()
    {
    	
    	mProtocolButton = (ImageButton)findViewById(R.id.ProtocolButton);

        // Initialize the buttons' onclick handler
        
    	mBtnDigits[0] = (ImageButton) findViewById(R.id.Button00);
    	mBtnDigits[1] = (ImageButton) findViewById(R.id.Button01);
    	mBtnDigits[2] = (ImageButton) findViewById(R.id.Button02);
    	mBtnDigits[3] = (ImageButton) findViewById(R.id.Button03);
    	mBtnDigits[4] = (ImageButton) findViewById(R.id.Button04);
    	mBtnDigits[5] = (ImageButton) findViewById(R.id.Button05);
    	mBtnDigits[6] = (ImageButton) findViewById(R.id.Button06);
    	mBtnDigits[7] = (ImageButton) findViewById(R.id.Button07);
    	mBtnDigits[8] = (ImageButton) findViewById(R.id.Button08);
    	mBtnDigits[9] = (ImageButton) findViewById(R.id.Button09);
    	mBtnDigits[10] = (ImageButton) findViewById(R.id.ButtonDot);
    	
    	// Every slot 0 to 10 must have been found, because none is null-checked before the
    	// listener is set.
    	for(int i=0; i<NUM_OF_BUTTONS; i++)
    		mBtnDigits[i].setOnClickListener(this);
    	mProtocolButton.setOnClickListener(this);
        
        mBtnAsterisk = (ImageButton) findViewById(R.id.ButtonAsterisk);
        mBtnAsterisk.setOnClickListener(this);
        mBtnPound = (ImageButton) findViewById(R.id.ButtonPound);
        mBtnPound.setOnClickListener(this);
        
        mBtnDial = (ImageButton) findViewById(R.id.ButtonDial);
        mBtnDial.setOnClickListener(this);
        
        // Set button apperance as a function of running state
  	  	if(mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_RUNNING)
  	  	{
  	  		// Green and clickable only when the service runs; otherwise the layout's default look
  	  		// stays until the init-completed message turns it green.
  	  		mBtnDial.setBackgroundResource(R.drawable.dialer_btn_bg_green);
  	  		mBtnDial.setClickable(true);
  	  	}
  	  	
        mBtnBackspace = (ImageButton) findViewById(R.id.ButtonBackspace);
        mBtnBackspace.setOnClickListener(this);
        mBtnBackspace.setOnLongClickListener(this);
        
        mEtDialPadInput = (EditText)findViewById(R.id.edittext);
        mEtDialPadInput.setSingleLine();
		// TYPE_NULL keeps the soft keyboard away, so the pad buttons and backspace are the only
		// way to edit the number.
		mEtDialPadInput.setInputType(InputType.TYPE_NULL);  //We don't want a real editing
		
		//Restore Number from storage
		String dialString = mStorage.getDialNumber();
        // A null stored string leaves the field as the layout defined it.
        if (null != dialString) {
        	Log.i(LOG_TAG, "retrieved dial string = " + dialString + " dial string = " + mEtDialPadInput.getText().toString());
        	mEtDialPadInput.setText(dialString);
        }
        
        //Restore last protocol 
        callProt = mStorage.getLastProtocol();
       	// Any protocol other than H.323 keeps the icon the layout defines.
       	if(callProt == RvV2oipCallProtocol.H323_CALL) {
       		mProtocolButton.setImageDrawable(getResources().getDrawable(R.drawable.inline_btn_h323));
       	}

        // secure call only when secure transport is configured
        mSecureCall = mStorage.getLastSecureCall() && mStorage.getUseSecureTransport();
        
        setRegistrationLeds();
    }
    
    /**
     * Dials the tapped history or contact row, except while the service restarts or refreshes, or
     * when no local IP exists.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
		if(mStorage.getIsRestarting() || mStorage.getIsRefreshing())
		{
			Log.d(LOG_TAG, "onItemClick " + getString(R.string.call_not_allowed_while_restarting));
			Toast.makeText(MainAct.this, getString(R.string.call_not_allowed_while_restarting), Toast.LENGTH_LONG).show();
		}
		else 
		{
			// getFirstRealIpAddress reports no usable interface with a string containing "cannot";
			// the same test guards the dial button and checkLocalIpAddress.
			if (NetworkUtils.getFirstRealIpAddress().contains("cannot") )
			{
				Log.e(LOG_TAG, "Network disconnected,Can not dial from history or contact , cannot access local IP");	
				Toast.makeText(MainAct.this, R.string.network_disconnected, Toast.LENGTH_LONG).show();
		   		return;
			}
			else
			{
	    		 // Positions index straight into storage, so the list order must match the
	    		 // adapters, which read by position from the same storage.
	    		 if(parent.getId() == R.id.historyListView)
	    		 {
	    			 Log.d(LOG_TAG,"onItemClick HistoryList");
	    			 dial(mStorage.historyListGetEntry(position).dialString);
	    			 Log.d(LOG_TAG,"onItemClick HistoryList End");
	    		 }
	    		 if(parent.getId() == R.id.contactListView)
	    		 {
	    			 	Log.d(LOG_TAG,"onItemClick ContactList");
	    			 	GlobalStorage.ContactListEntry entry = mStorage.contactListGetEntry(position);
	    			 	dial(entry.uri);
	    			 	Log.d(LOG_TAG,"onItemClick ContactList End");
	    		 }
			}
		}
    }

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
    	if(v.getId() == R.id.historyListView)
    	{
	    	//add items to history context menu
	    	menu.add(0, HIST_CM_ADD, 0, R.string.contextmenu_add_to_contacts);
	    	menu.add(0, HIST_CM_CLEAR, 0, R.string.contextmenu_clear_list);
    	}
    	if(v.getId() == R.id.contactListView)
    	{
    		//add items to contacts context menu
	    	menu.add(0, CONT_CM_EDIT, 0, R.string.contextmenu_edit_contact);
	    	menu.add(0, CONT_CM_DEL, 0, R.string.contextmenu_delete_contact);
	    	menu.add(0, CONT_CM_CLEAR, 0, R.string.contextmenu_clear_list);
	    	// The messages item depends on the IMsgEnabled preference, which is false when it has
	    	// never been set.
	    	if(GlobalStorage.mPrefs.getBoolean("IMsgEnabled",false))
	    		menu.add(0, CONT_CM_MESSAGE, 0, R.string.messages);	
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem aItem) 
    {
        // Items on these menus come from list rows, so getMenuInfo holds the long-pressed row
        // position.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
    	boolean bRetVal=true;
    	
    	switch(aItem.getItemId()) 
    	{	
    		case HIST_CM_ADD:
    			
    			// Contacts are capped at 100; the same limit disables the New Contact menu item in
    			// onPrepareOptionsMenu.
    			if(mStorage.contactListGetCount() < 100)
    			{
	    			// The row index goes through a static GlobalStorage field before UserInfoAct
	    			// starts, because the Intent carries no extras.
	    			GlobalStorage.historyListNewContactIndex = menuInfo.position;
	    			openNewContactActivity();
    			}
    		   	else
    		   		Toast.makeText(MainAct.this, R.string.contact_full, Toast.LENGTH_SHORT).show();
	    		break;
    	
    		case HIST_CM_CLEAR:
    			//empty history list
    			mStorage.historyListClear();
    			// Invalidation makes the list re-query its count, which is now zero.
    			m_historyListAdapter.notifyDataSetInvalidated();
    			break;
    		
    		case CONT_CM_EDIT:
    			GlobalStorage.contactListEditContactIndex = menuInfo.position;
    			openNewContactActivity();
	    		break;
    			
    		case CONT_CM_DEL:
    			// The entry is read before deleting it, so the service can drop presence for that
    			// uri and name.
    			GlobalStorage.ContactListEntry contact = mStorage.contactListGetEntry(menuInfo.position);
    			
				Bundle temp = new Bundle();
	    		temp.putString("uri", contact.uri);
	    		temp.putString("name", contact.name);
	    		SendMessageToService(AppService.MSG_CONTACT_REMOVED_PRESENCE,0,0,temp);
	    		
	    		mStorage.contactListDeleteEntry(menuInfo.position);
    			m_contactListAdapter.notifyDataSetInvalidated();
    			break;
    			
    		case CONT_CM_CLEAR:
    			//empty contact list
    			mStorage.contactListClear();
    			m_contactListAdapter.notifyDataSetInvalidated();
    			break;
    	
    		case CONT_CM_MESSAGE:
    			// Same static handoff as editing, but the index picks the contact for IMActivity.
    			GlobalStorage.contactListEditContactIndex = menuInfo.position;
    			openIMActivity();
	    		break;
    			
    		default:
    			bRetVal=false;
    	} 	
    	
    	return bRetVal;
    }
    
    public void openIMActivity()
    {
		Intent ImActInt = new Intent(this, IMActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is added on every Intent this class starts.
		ImActInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(ImActInt);
		
		Log.i(LOG_TAG, "Called to start IMActivity");
    }
    
    public void openNewContactActivity()
    {
		Intent userInfoActInt = new Intent(this, UserInfoAct.class);
		userInfoActInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(userInfoActInt);
		
		Log.i(LOG_TAG, "Called to start userInfoAct");
    }
     
    public void startHistory()
    {
    	mSplashVisible = false;
        setContentView(R.layout.main_hist);
        
        if(startMainScreen() >= 0)
        {
	        mBtnHistory.setBackgroundResource(R.drawable.menu_btn_bg_sel); // Highlight this button (history)
	        startHistoryInt();
        }
    }
    /**
     * The adapter is created once and kept, so switching tabs or layouts rebinds the same instance
     * to the new ListView and to storage.
     */
    private void startHistoryInt()
    {
    	if(m_historyListAdapter == null)
    		m_historyListAdapter =  new HistoryListAdapter(this);
        ListView lv = (ListView)findViewById(R.id.historyListView);
	    lv.setAdapter(m_historyListAdapter);
	    mStorage.historyListAttachAdapter(m_historyListAdapter);
	    lv.setOnItemClickListener(this);
	    registerForContextMenu(lv);
	    lv.setOnCreateContextMenuListener(this); 
        
	    setRegistrationLeds();
    }
    
    public void startContacts()
    {
   	mSplashVisible = false;
       	setContentView(R.layout.main_cont);
       	if(startMainScreen() >= 0)
       	{
       		mBtnContacts.setBackgroundResource(R.drawable.menu_btn_bg_sel);//highlight
       		startContactsInt();
       	}
    }
    /**
     * Mirrors startHistoryInt for the contact list, with one adapter kept across layout swaps.
     */
    private void startContactsInt()
    {
    	if(m_contactListAdapter == null)
       		m_contactListAdapter = new ContactsDataAdapter(this);
	    ListView lv = (ListView)findViewById(R.id.contactListView);
	    lv.setAdapter(m_contactListAdapter);
	    mStorage.contactListAttachAdapter(m_contactListAdapter);
	    lv.setOnItemClickListener(this);
	    registerForContextMenu(lv);
	    lv.setOnCreateContextMenuListener(this); 
       	
	    setRegistrationLeds();
    }
    
    @Override
    protected void onPause(){
    	
     	super.onPause();
     	
     	// Saves the typed number before the activity may be destroyed; startDialerInt restores it.
     	if(mEtDialPadInput != null)
     	{
     		Log.d(LOG_TAG,"onPause: retrieved dial string = " + mEtDialPadInput.getText().toString());
     		mStorage.setDialNumber(mEtDialPadInput.getText().toString());	
     	}
     	
     	// Drops the LED views of this layout; setRegistrationLeds looks status_gk up again.
     	status_sip = null;
     	status_gk = null;
     	
     	// Stops any pending flash task so it does not run while the activity is paused.
     	if(flashTimer != null)
     	{
     		flashTimer.cancel();
     		flashTimer.purge();
     		flashTimer = null;
     	}

     	mStorage.setLastSelectedTab(mSelectedTab);
    }  	
     
    /**
     * The dial button stays gray and unclickable until message 109 reports the service initialized
     * again. Message 118 asks the service to restart.
     */
    private void ServiceRestart()
    {
	 	// Set button apperance as a function of running state - just until service_stopped will arrive..
	    if(mBtnDial != null)
	    {
	    	// Gray and not clickable until the init-completed message turns the dial button green
	    	// again.
	    	mBtnDial.setBackgroundResource(R.drawable.dialer_btn_bg_gray_small);
	    	mBtnDial.setClickable(false);
	    }
	    
	 	SendMessageToService(AppService.MSG_SERVICE_RESTART,0,0, null);
    }
    /**
     * Backs up the configuration first, then disables dialing and tells the service to apply the
     * changed settings.
     */
    private void ServiceConfigApply()
    {
	 	mStorage.BackupConfigData();
	 	
	 	// Set button apperance as a function of running state - just until service_stopped will arrive..
	    if(mBtnDial != null)
	    {
	    	mBtnDial.setBackgroundResource(R.drawable.dialer_btn_bg_gray_small);
	    	mBtnDial.setClickable(false);
	    }
	    
	 	SendMessageToService(AppService.MSG_CONFIG_APPLY_CHANGES, 0,0, null); // configuration changed, restart required
    }
	 
     @Override
     protected void onResume() 
     {
     	Log.d(LOG_TAG, "onResume");
     	super.onResume();
     	
     	if(mStorage == null)
     	{
     		mStorage = new GlobalStorage();
     	}
     	
     	
     	// The flag is static and is cleared before applying, so a change made in the settings
     	// screen triggers exactly one apply when this activity returns.
     	if(GlobalStorage.bConfigurationChanged)
     	{
     		GlobalStorage.bConfigurationChanged =false;
     		Log.d(LOG_TAG, "configuration changed, restart required");

     		ServiceConfigApply();
     	}
     	
     	// Half a second later mHandler invalidates both lists, so edits made in other activities
     	// show up.
     	Message message = new Message();
     	message.what = UPDATE_LIST;
        mHandler.sendMessageDelayed(message,500); // delayed list update
    }
     
    @Override
    public void onDestroy()    
    {
    	Log.d(LOG_TAG, "onDestroy");
    	// Saves the tab here as well as in onPause so the next launch reopens it.
    	mStorage.setLastSelectedTab(mSelectedTab);
    	if(bConnReceiverRegistered) {
    		bConnReceiverRegistered = false;
    		unregisterReceiver(mConnReceiver);
    	}
    	
    	// After this, messageHandler drops any late service message through its null check.
    	mStorage = null;
      	mConnReceiver = null;
 	   	
      	// Release frees the tone generator's native resources; it is nulled so a second destroy
      	// pass skips it.
      	if (mToneGenerator != null) {
      		mToneGenerator.release();
      		mToneGenerator =null;
      	}
      	
      	doUnbindService();
      	
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	MenuItem newContactState = menu.findItem(R.id.newCont);
    	// The 100-contact cap again, applied each time the menu opens.
    	if(mStorage.contactListGetCount() < 100)
    		newContactState.setEnabled(true);
    	else
    		newContactState.setEnabled(false);
    	
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean bRetVal = true;
        switch (item.getItemId()) 
        {
        case R.id.close: 
        	// Marks closing first, so an onCreate during shutdown shows the shutdown toast and
        	// finishes.
        	mStorage.setIsClosing(true);
        	exit();
        	break;
        case R.id.setting:
        	settings();
            break;
        case R.id.help:
        	startHelp();
            break;
        case R.id.newCont:
        	openNewContactActivity();
        	break;
        default:
        	bRetVal = super.onOptionsItemSelected(item);
        }
        
        return bRetVal;
    }
    
    
    
    /**
     * Rebuilds the whole dial string: backspace drops the last character and does nothing on an
     * empty field, while any other button appends its view tag; for example "12" plus a button
     * tagged 3 becomes "123".
     */
    public void UpdateDialString(ImageButton btn, Boolean isBackspace)
    {
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append(mEtDialPadInput.getText().toString());

	if (isBackspace) 
    {
		int length = stringBuilder.length();
		if(length != 0)
			stringBuilder.deleteCharAt(length -1);
	}
	else
		stringBuilder.append(btn.getTag());

	mEtDialPadInput.setText(stringBuilder);
	// Put cursor at the end
	mEtDialPadInput.setSelection(stringBuilder.length());
	
    }
    
    @Override
    public void onBackPressed()
    {
    	View v = findViewById(R.id.eventsWrapper);
    	
    	if(v != null)
    	{
    		int vis = v.getVisibility();
    		
    		//we are in log state - close it....
    		if(vis == View.VISIBLE)
    		{
    			// When the events log is open, Back only hides it and rebuilds the current tab;
    			// the activity closes only on a later Back.
    			Log.d(LOG_TAG, "onBackPressed events toggle Visibility to invisible");
        		v.setVisibility(View.INVISIBLE);
        		mStorage.setIsEventsLogDisplayed(false);
        		startSelectedTab();
        		return;
    		}
    	}
    	
    	//close self..
    	super.onBackPressed();
    }
    
    public boolean onLongClick(View view) 
    {
        boolean bRetVal = false;
        switch (view.getId()) {
        // A long press on backspace clears the whole number; returning true stops a normal click
        // from also firing.
        case R.id.ButtonBackspace:
        	// Clean the EditText
        	mEtDialPadInput.setText("");
        	// Put cursor at the start
        	mEtDialPadInput.setSelection(0);

        	bRetVal = true; // We have treated this long click event
        	break;
        }
        return bRetVal;
    }
    
    private void startHelp(){
    	
    	Intent helpActivity = new Intent(this, HelpAct.class);
		helpActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(helpActivity);
		Log.i(LOG_TAG, "Called to start helpActivity");
    }
    
    /**
     * Opens settings only when the service is running or has failed; during startup or a restart
     * it shows a toast instead, because settings would trigger another restart.
     */
    private void settings() {
    	// neither initialized (1) nor init failed (-1)
    	if(
    	   (mStorage.getServiceState() != GlobalStorage.SERVICE_STATE_RUNNING)
    	&& (mStorage.getServiceState() != GlobalStorage.SERVICE_STATE_FAILED)
    	)
    	{
    	    Log.d(LOG_TAG, "Called to start settingsActivity while already restarting, ignoring");
    	    Toast.makeText(MainAct.this, R.string.restarting_after_setting, Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
		    Intent settingsActivity = new Intent(this, AppPreferences.class);
		    settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(settingsActivity);
		    Log.i(LOG_TAG, "Called to start settingsActivity");
    	}
    }
    
    /**
     * Offers three fixed service names; the chosen one is sent to the service in a Bundle under
     * "service".
     */
    private void cloudSelect(){
    	Log.i(LOG_TAG, "Called to raise cloud sample selection");
    	final CharSequence[] items = {"Connect Me", "Busy", "Free"};

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.cloud_samples);
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) 
    	    {
    			Bundle temp = new Bundle();
    			temp.putString("service", (String)items[item]);
	 			SendMessageToService(AppService.MSG_CLOUD_SERVICE, 0,0, temp);
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }    
    
    
    /**
     * Only asks the service to close; this method never finishes the activity, which happens later
     * in messageHandler on MSG_CLOSE_MAIN_ACTIVITY.
     */
    private void exit(){
    	
    	Log.d(LOG_TAG, "ButtonExit start processing");
		
		//Ask service to terminate...
		Bundle temp = new Bundle();
  		temp.putString("exit", "exit");
  		SendMessageToService(AppService.MSG_CLOSE_APPLICATION,0,0,temp);
  		
		Log.d(LOG_TAG, "ButtonExit end processing");
    }    
    
    
    /**
     * Tab buttons change mSelectedTab and redraw; pad buttons only set a tone and a flag inside
     * the switch, then the shared code after the switch plays the tone and appends the digit.
     */
    public void onClick(View view) {

        boolean bDigitBut = false;
        int tone = 0;
    	
    	switch (view.getId()) {
        
        case R.id.ButtonHistory:
    		
    		if(mXLarge)
    		{
    			// On extra-large screens History toggles: from the combined view (0) it switches
    			// to history only, and from either list-only view it returns to 0.
    			if(mSelectedTab == 0)
    				mSelectedTab = 2;
    			else if (mSelectedTab == 1)
    				mSelectedTab = 0;
    			else if (mSelectedTab == 2)
    				mSelectedTab = 0;
    		}
    		else
    			mSelectedTab = 2;
    		startSelectedTab();
    		break;

        case R.id.ButtonContacts:
        	
        	if(mXLarge)
    		{
    			// Same toggle for contacts: 0 becomes 1, and 1 or 2 goes back to the combined
    			// view.
    			if(mSelectedTab == 0)
    				mSelectedTab = 1;
    			else if (mSelectedTab == 1)
    				mSelectedTab = 0;
    			else if (mSelectedTab == 2)
    				mSelectedTab = 0;
    		}
    		else
    			mSelectedTab = 1;
    		startSelectedTab();
    		break;
        
        case R.id.ButtonDialer:
            
        	mSelectedTab = 0;
        	startSelectedTab();
        	break;
        
        // Numeric buttons
        
        case R.id.Button01:
        	// Each digit sets its DTMF tone and the flag handled after the switch; the text
        	// appended comes from the button's tag, not from the tone.
        	tone = ToneGenerator.TONE_DTMF_1;
        	bDigitBut = true;
        	break;
        
        case R.id.Button02:
        	tone = ToneGenerator.TONE_DTMF_2;
        	bDigitBut = true;
        	break;
        
        case R.id.Button03:
        	tone = ToneGenerator.TONE_DTMF_3;
        	bDigitBut = true;
        	break;
        
        case R.id.Button04:
        	tone = ToneGenerator.TONE_DTMF_4;
        	bDigitBut = true;
        	break;
        
        case R.id.Button05:
        	tone = ToneGenerator.TONE_DTMF_5;
        	bDigitBut = true;
        	break;
        
        case R.id.Button06:
        	tone = ToneGenerator.TONE_DTMF_6;
        	bDigitBut = true;
        	break;
        
        case R.id.Button07:
        	tone = ToneGenerator.TONE_DTMF_7;
        	bDigitBut = true;
        	break;
        
        case R.id.Button08:
        	tone = ToneGenerator.TONE_DTMF_8;
        	bDigitBut = true;
        	break;
        
        case R.id.Button09:
        	tone = ToneGenerator.TONE_DTMF_9;
        	bDigitBut = true;
           	break;
           	
        case R.id.ButtonAsterisk:
        	// The dot button reuses the star tone.
        	tone = ToneGenerator.TONE_DTMF_S;
        	bDigitBut = true;
           	break;
           	
        case R.id.Button00:
        	tone = ToneGenerator.TONE_DTMF_0;
        	bDigitBut = true;
           	break;
           	
        case R.id.ButtonPound:
        	tone = ToneGenerator.TONE_DTMF_P;
        	bDigitBut = true;
           	break;
         	
        case R.id.ButtonDot:
        	tone = ToneGenerator.TONE_DTMF_S;
        	bDigitBut = true;
           	break;
           	
        case R.id.ButtonDial:
        {
        	// Same restart and network guards as onItemClick, so the pad cannot dial while the
        	// service is busy or offline.
        	if(mStorage.getIsRestarting() || mStorage.getIsRefreshing())
    		{
        		Log.d(LOG_TAG, "ButtonDial " + getString(R.string.call_not_allowed_while_restarting));
    			Toast.makeText(MainAct.this, getString(R.string.call_not_allowed_while_restarting), Toast.LENGTH_LONG).show();
    			return;
    		}
        	
        	if (NetworkUtils.getFirstRealIpAddress().contains("cannot") )
        	{
    			Log.e(LOG_TAG, "Network disconnected,Can not dial, cannot access local IP");	
    			Toast.makeText(MainAct.this, R.string.network_disconnected, Toast.LENGTH_LONG).show();
        		return;
        	}
        	Log.d(LOG_TAG,"R.id.ButtonDial Start");
           	// dial() reads any sip:, sips: or H323: prefix typed here; a plain number keeps the
           	// protocol restored in startDialerInt.
           	dial(mEtDialPadInput.getText().toString());
           	Log.d(LOG_TAG,"R.id.ButtonDial End");
           	break;
        }
        case R.id.ButtonBackspace:
        	UpdateDialString((ImageButton)view, true);
           	break;
        }
        
        // Played before the text changes, with each key's tone lasting TONE_LENGTH_MS (150 ms).
        if(bDigitBut)
        {
	        playTone(tone);
	        UpdateDialString((ImageButton)view, false);
        }
    }
    
    void playTone(int tone) {
        if (mDTMFToneEnabled) {
            mToneGenerator.startTone(tone, TONE_LENGTH_MS);
        }
    }
    
    ImageView status_sip = null;
    ImageView status_gk = null;
    /**
     * Sets the gatekeeper registration LED for the current layout: on when registered to H.323,
     * flashing on an H.323 error, and off otherwise.
     */
    void setRegistrationLeds()
    {
    	status_gk = (ImageView)findViewById(R.id.status_gk);
	    	
	    // Cancels any earlier flash timer first, so at most one FlashTask is pending.
	    if(flashTimer != null)
     	{
     		flashTimer.cancel();
     		flashTimer.purge();
     		flashTimer =null;
     	}
	    
    	if(null != status_gk)
    	{
    		// When H.323 is built out, the LED and its label are removed from the status row
    		// instead of being updated.
    		if ( !GlobalStorage.sCompileTimeCondition.isEnableH323() )
    		{
    			TableRow status_row = (TableRow)findViewById(R.id.status_row);
    			
    			if (status_gk != null) {
    				status_row.removeView(status_gk);
    			}
    			
    			View text_gk = findViewById(R.id.text_gk);
    			if (text_gk != null) {
    				status_row.removeView(text_gk);
    			}
    		}
    		else {
    			if(GlobalStorage.bRegisteredToH323)
    				status_gk.setImageResource(R.drawable.led_small_on);
    			else if (GlobalStorage.bH323Error)
    			{
    				// The LED's background becomes the error animation, and FlashTask starts it 1
    				// ms later on the timer thread.
    				status_gk.setBackgroundResource(R.anim.error_led);	
    				if(flashTimer == null)
    				{
    					flashTimer = new Timer();
    					Log.d(LOG_TAG, "schedule FlashTask");
    					flashTimer.schedule(new FlashTask(), 1);
       				
    				}
    			}
    			else  
    				status_gk.setImageResource(R.drawable.led_small_off);
    		}
    	}
    }
    
    @Override
    void messageHandler(android.os.Message msg)
    {
    	// mStorage is null after onDestroy, so service messages that arrive late are ignored.
    	if (null == mStorage) {
    		Log.i(LOG_TAG, "ERROR call messageHandler while mStorage== null");
    		return;
    	}
    	
		switch (msg.what)
		{
			case AppService.MSG_SET_VALUE:
				Log.i(LOG_TAG, "IncomingHandler: MSG_SET_VALUE");
				break;
				
			case AppService.MSG_SEND_DIAL_STRING:
				Log.i(LOG_TAG, "IncomingHandler: MSG_SEND_DIAL_STRING " + msg.arg1);
				break;
				
			case AppService.MSG_CLOSE_MAIN_ACTIVITY:
				Log.i(LOG_TAG, "IncomingHandler: MSG_CLOSE_MAIN_ACTIVITY");
				// The only place this activity finishes itself when the service closes the
				// application.
				finish();
				break;

			case AppService.MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY:
				Log.i(LOG_TAG, "IncomingHandler: MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY");
	
				//filter - only while splash is shown and service is initialized
				if((!mSplashVisible) || (mStorage.getServiceState() != GlobalStorage.SERVICE_STATE_RUNNING)) return;
			// The touch-delay case above falls into this case when its filter passes, so it runs
			// the same splash-to-tab transition as init completion.
			case AppService.MSG_SERVICE_INIT_COMPLETED_ACTIVITY:
				Log.i(LOG_TAG, "IncomingHandler: MSG_SERVICE_INIT_COMPLETED_ACTIVITY");
				boolean ok = mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_RUNNING;
				// The SplashStatus view exists only while the splash layout is shown, so the
				// failure text is applied only on the splash.
				TextView ldMsg = (TextView) findViewById(R.id.SplashStatus);
				if(ldMsg != null)
				{
					if(!ok)
					{
						splashFailed();
						break;
					}
					
					ldMsg.setText(R.string.initialized_successfully);
					
				}
				// mBtnDial is set only after a dialer layout has been bound; if it is, the
				// orientation is handed back to the sensor and the dial button turns green.
				if (ok) {
					startSelectedTab();
					if(mBtnDial != null)	{  // Set button apperance as a function of running state
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						mBtnDial.setBackgroundResource(R.drawable.dialer_btn_bg_green);
						mBtnDial.setClickable(true);
					}
				}
				
				break;
						
			case AppService.MSG_SERVICE_REG_STATE_CHANGED:
				setRegistrationLeds();
				break;

			case AppService.MSG_CONTACT_ADDED:
				Log.i(LOG_TAG, "IncomingHandler: MSG_CONTACT_ADDED");
				String uri = ((Bundle)msg.obj).getString("uri");
				String disp = ((Bundle)msg.obj).getString("name");

				// A leading "SIP:" becomes "sip:", so "SIP:1234" is stored as "sip:1234"; any
				// other prefix is stored unchanged.
				if(uri.startsWith( "SIP:" ))
				{
					uri = uri.substring(4);
					uri = "sip:" + uri;
				}
			
				// Add entry to list.
				mStorage.contactListNewEntry(uri, disp);
				break;

			case AppService.MSG_CONTACT_REMOVED:
				Log.i(LOG_TAG, "IncomingHandler: MSG_CONTACT_REMOVED");
		
				// The removed contact is found by both uri and display name before it is deleted
				// by position.
				uri = ((Bundle)msg.obj).getString("uri");
				disp = ((Bundle)msg.obj).getString("name");
				
				// find the removed contact in the contactlist
				int position = mStorage.contactListPosition(uri,disp);
				// Delete entry from list.
				mStorage.contactListDeleteEntry(position);
				break;

			case AppService.MSG_PRESENCE_UPDATED:
				Log.i(LOG_TAG, "IncomingHandler: MSG_PRESENCE_UPDATED");
				uri = ((Bundle)msg.obj).getString("uri");
				String name = ((Bundle)msg.obj).getString("name");
				// The status integer is stored for the matching uri and name, then the contact
				// list redraws.
				int status = ((Bundle)msg.obj).getInt("status");
				
				// Set status of contact from contacts list
				mStorage.setPresenceStatus(uri, name, status);
				
				if (m_contactListAdapter != null) {
					m_contactListAdapter.notifyDataSetInvalidated();  // We want to force ListView refresh
				}
				
				break;
				
			case AppService.MSG_PRESENCE_CLEARED: // presence resolve needed
				if (mStorage == null) {
					Log.i(LOG_TAG, "ERROR mStorage== null");
					break;
				}
				
				// Clear exist resolve requsets (resolve_requested, resolve_success, resolve_failed)
				mStorage.clearPresenceStatus();
				
				if (m_contactListAdapter != null) {
					m_contactListAdapter.notifyDataSetInvalidated();  // We want to force ListView refresh
				}
				
				break;
				
			case AppService.MSG_MESSAGE_RECIEVED:
				Log.i(LOG_TAG, "IncomingHandler: MSG_MESSAGE_RECIEVED");
				
				// Received messages are stored, shown as a toast and mark the contact list for
				// redraw; send errors below use the same call with the last flag set to true.
				String remoteAddress = ((Bundle)msg.obj).getString("remoteAddress");
				String text = ((Bundle)msg.obj).getString("text");
				mStorage.IMListNewEntry(remoteAddress,  text, true, false);
				Toast.makeText(MainAct.this, text + '\n' + remoteAddress, Toast.LENGTH_LONG).show();
				if (m_contactListAdapter != null) {
					m_contactListAdapter.notifyDataSetInvalidated();  // We want to force ListView refresh
				}
				break;
			case AppService.MSG_MESSAGE_SEND_ERROR:
				Log.i(LOG_TAG, "IncomingHandler: MSG_MESSAGE_RECIEVED");
				
				remoteAddress = ((Bundle)msg.obj).getString("remoteAddress");
				text = ((Bundle)msg.obj).getString("text");
				mStorage.IMListNewEntry(remoteAddress,  text, true, true);
				Toast.makeText(MainAct.this, text + '\n' + remoteAddress, Toast.LENGTH_SHORT).show();
				break;
			case AppService.MSG_MESSAGE_SESSION_CREATED:
				Log.i(LOG_TAG, "IncomingHandler: MSG_MESSAGE_SESSION_CREATED");
				String sessionId = ((Bundle)msg.obj).getString("sessionId");
				remoteAddress = ((Bundle)msg.obj).getString("remoteAddress");
				Log.i(LOG_TAG, "IncomingHandler: MSG_MESSAGE_SESSION_CREATED Before mStorage.addMessagesSession() remoteAddress " + remoteAddress + " sessionId " + sessionId);
				// Message sessions are keyed by the service's session id together with the remote
				// address, and removal below uses the same pair.
				mStorage.addMessagesSession(sessionId, remoteAddress);
				break;
			case AppService.MSG_MESSAGE_SESSION_DESTROYED:
				Log.i(LOG_TAG, "IncomingHandler: MSG_MESSAGE_SESSION_DESTROYED");
				sessionId = ((Bundle)msg.obj).getString("sessionId");
				remoteAddress = ((Bundle)msg.obj).getString("remoteAddress");
				Log.i(LOG_TAG, "IncomingHandler: MSG_MESSAGE_SESSION_CREATED Before mStorage.removeMessagesSession() remoteAddress " + remoteAddress + " sessionId " + sessionId);
				mStorage.removeMessagesSession(sessionId, remoteAddress);
				break;
				
			default:
				break;
		}
    }
    
    private void splashFailed()
    {
    	// Both views are null-checked because this also runs from messageHandler, when the splash
    	// may not be the current layout.
    	TextView ldMsg = (TextView) findViewById(R.id.SplashStatus);
	    if(ldMsg != null)
	    {
	    	ldMsg.setText(R.string.initialized_failed); 	
	    	ldMsg.setTextColor(Color.WHITE);
	    }
	    
	    ProgressBar prog = (ProgressBar) findViewById(R.id.SplashProgressBar);
		if(prog != null)
		{
			prog.clearAnimation(); 					// Stop Animation on Progress Bar 
			prog.setVisibility(View.GONE);   		// Change Progress Bar Visibility
		}
    }
 
    public void setDevPermissions()
    {
    	// Always resets the root flag to false.
    	GlobalStorage.bGotRoot = false;
    }
    
    /**
     * Called for every connectivity broadcast: with no address it clears the saved IP and ends the
     * activity if it is still on the splash; with an address that differs from the saved one it
     * restarts the service and saves the new one.
     */
    public void checkLocalIpAddress() {
    	String localIp = NetworkUtils.getFirstRealIpAddress();
    	if (localIp.contains("cannot")) {
    		Log.e(LOG_TAG, "Network disconnected, cannot access local IP");
    		
    		
    		// Clearing the saved IP makes the next real address count as a change and trigger a
    		// restart.
    		mStorage.setLocalIp("");
    	
    		// Still in splash screen, exit
			 if (mSplashVisible) {
				 // During startup, losing the network ends the activity; after startup it only
				 // logs.
				 Toast.makeText(MainAct.this, R.string.network_disconnected_toast, Toast.LENGTH_LONG).show();
				 Log.e(LOG_TAG, "Network disconnected, cannot start!");
				 this.finish();
   			 }
    	}
    	else {

    		//Close network disconnected alert dialog and restart service when the address changed

    		if(mNetworkAlertDialog != null)
				{
					mNetworkAlertDialog.dismiss();
					mNetworkAlertDialog = null;
				}
    		
    		 String savedLocalIp = mStorage.getLocalIp();
    		// contentEquals on the stored string; an unchanged address does nothing more.
    		if (!savedLocalIp.contentEquals(localIp)) {
    			Log.d(LOG_TAG, "Network address changed, restart required");
    			// initialized (1) or init failed (-1)
    			if (mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_RUNNING || mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_FAILED)
    			{
    				// No restart while the service is still starting, because that startup will
    				// use the current address anyway.
    				Log.w(LOG_TAG, "Network address changed,  do restart");
    				ServiceRestart();
    			}
    		// Saved even when no restart happened, so a later change is measured from this
    		// address.
    		mStorage.setLocalIp(localIp);
    		}	
    	}
    }

    /**
     * Reads SystemDelay as a string, with "0" when unset, and shows a notice dialog when it is
     * "0"; the OK button only dismisses.
     */
    public void checkSystemDelay() {

    	String delay = GlobalStorage.mPrefs.getString("SystemDelay", "0");

    	if (delay.contentEquals("0")) {
    		Log.e(LOG_TAG, "System Delay is 0, alerting");
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setCancelable(true);
    		builder.setIcon(R.drawable.menu_mic_mute);
    		builder.setTitle(R.string.calibrate_audio_system_delay);
    		builder.setMessage(R.string.calibrate_audio_system_delay_msg);
    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    			}
    		});
    		AlertDialog sysDelayAlertAlertDialog = builder.create();
    		// Touching outside the dialog does not close it; only OK or Back does.
    		sysDelayAlertAlertDialog.setCanceledOnTouchOutside(false);
    		// Set the owning activity of the alert dialog
    		sysDelayAlertAlertDialog.setOwnerActivity(this);
    		sysDelayAlertAlertDialog.show();
    	}
    }
    /**
     * Created with the activity; onCreate registers it and onDestroy unregisters it once, guarded
     * by the flag below.
     */
    private myBroadcastReceiver mConnReceiver = new myBroadcastReceiver();
	private boolean bConnReceiverRegistered = false;
    
	class myBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	Log.i(LOG_TAG, "myBroadcastReceiver onReceive");
        	// The extras are only logged; the decision comes entirely from checkLocalIpAddress.
        	boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        	Log.i(LOG_TAG, "noConnectivity = " + noConnectivity);
        	String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
        	Log.i(LOG_TAG, "reason = " + reason);
        	boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        	Log.i(LOG_TAG, "isFailover = " + isFailover);
        	NetworkInfo currentNetworkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        	Log.i(LOG_TAG, "currentNetworkInfo = " + currentNetworkInfo);
        	NetworkInfo otherNetworkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        	Log.i(LOG_TAG, "otherNetworkInfo = " + otherNetworkInfo);
        	
        	checkLocalIpAddress();
    		// The label is refreshed after the check, so it shows the current address preference
    		// match.
    		ShowIpAddress(NetworkUtils.getFirstRealIpAddress());
        }
    }

	/**
	 * One-shot task that starts the error-LED animation on the views stored in the LED fields,
	 * then cancels itself.
	 */
	class FlashTask extends TimerTask
   	{
   		public void run()
   		{
   			Log.d(LOG_TAG, "FlashTask.run()");
   			Log.d(LOG_TAG, "FlashTask: GlobalStorage.bSipError = " + GlobalStorage.bSipError);
   			if(null != status_sip && GlobalStorage.bSipError)
   			{
   				Log.d(LOG_TAG, "FlashTask: get anim");
   				// This cast needs the background to be an animation drawable, which
   				// setRegistrationLeds sets only for the gk LED in the error case.
   				AnimationDrawable flash = (AnimationDrawable) status_sip.getBackground();
   				Log.d(LOG_TAG, "FlashTask start sip");
   				flash.start();
   				
   			}
   			if(null != status_gk && GlobalStorage.bH323Error)
    		{
    			AnimationDrawable flash = (AnimationDrawable) status_gk.getBackground();
    			Log.d(LOG_TAG, "FlashTask start gk");
    			flash.start();
    		}
   			// Cancelling the task stops it from running again; setRegistrationLeds cancels the
   			// whole Timer separately.
   			cancel();
   		} 	
   	}
    
    /**
     * Caches the row's child views in the view's tag so recycled rows skip findViewById.
     */
    static class ViewHolder
	{
		TextView	name;			// Name field
		TextView 	address;		// Dial string field
		TextView 	date;
		TextView 	time;
		ImageView	type;
		/**
		 * Set only when the row is first inflated, so after recycling it can differ from the row
		 * being shown.
		 */
		int			position;		// Position in the list
	}

    /**
     * Shows history straight from storage: the count and each row are read by position from
     * mStorage on every call, so nothing is cached here.
     */
    private class HistoryListAdapter extends BaseAdapter 
    {
       	
        private Context mContext;
        public HistoryListAdapter(Context context) 
        {
            mContext = context;
        }
        public int getCount() 
        {
            return mStorage.historyListGetCount();
        }

        /**
         * Returns the position rather than an entry; callers look the entry up in storage.
         */
        public Object getItem(int position) 
        {
            return position;
        }

        public long getItemId(int position) 
        {
            return position;
        }

        public View getView(int position, View cv, ViewGroup parent) 
        {
        	ViewHolder viewHolder;
        	// Both formats come from string resources, so the date and time layout can differ by
        	// locale.
        	DateFormat dateFormat = new SimpleDateFormat(MainAct.this.getString(R.string.history_date_format));
        	DateFormat timeFormat = new SimpleDateFormat(MainAct.this.getString(R.string.history_time_format));
        	
        	// A null convertView means a new row is inflated; otherwise the cached holder is
        	// reused.
        	if(cv == null)
        	{
    			viewHolder = new ViewHolder();
    			// Inflate the list entry view
    			cv = LayoutInflater.from(mContext).inflate(R.layout.history_item, null);
    			viewHolder.name = (TextView)cv.findViewById(R.id.HistEntTextName);
    			viewHolder.address = (TextView)cv.findViewById(R.id.HistEntTextAddress);
    			viewHolder.date = (TextView)cv.findViewById(R.id.HistEntTextDate);
    			viewHolder.time = (TextView)cv.findViewById(R.id.HistEntTextTime);
    			viewHolder.type = (ImageView)cv.findViewById(R.id.HistEntImg);
    			viewHolder.position = position;
    			cv.setTag(viewHolder);
    		}
    		else
    			viewHolder = (ViewHolder)cv.getTag();
        	
        	
        	// A null or empty name shows the "unknown" string, while the address is always the
        	// dial string.
        	if((mStorage.historyListGetEntry(position).name != null) && (!mStorage.historyListGetEntry(position).name.contentEquals("")))
        	{
				viewHolder.name.setText(mStorage.historyListGetEntry(position).name);
          	}
        	else
        	{
        		viewHolder.name.setText(R.string.name_unknown);
        	}
        	
        	viewHolder.address.setText(mStorage.historyListGetEntry(position).dialString);
        	
        	
			viewHolder.date.setText(dateFormat.format(mStorage.historyListGetEntry(position).date));
			viewHolder.time.setText(timeFormat.format(mStorage.historyListGetEntry(position).date));
        	
        	// Incoming, outgoing and missed calls each get an icon; any other type sets none.
        	switch(mStorage.historyListGetEntry(position).type)
        	
        	{
        		case Incoming:
        			viewHolder.type.setImageDrawable(getResources().getDrawable(R.drawable.his_incoming));
        			break;
        		case Outgoing:
        			viewHolder.type.setImageDrawable(getResources().getDrawable(R.drawable.his_outgoingpng));
        			break;
        		case Missed:
        			viewHolder.type.setImageDrawable(getResources().getDrawable(R.drawable.hist_list_miss1));
        			break;
        		default:
        			break;
        	}
        	
        
            return cv;
        }
    }

    /**
     * Parses a scheme prefix to choose the protocol and the secure flag, then stores the number
     * and sends it to the service with the protocol as arg1 and the secure flag as arg2.
     */
    private void dial(String destination)
    {
		// Empty input and bare schemes are ignored; for example "sip:" alone sends nothing, while
		// "sip:1234" dials 1234 over SIP.
		String realDest = destination;
		//Perform necessary functions on string according to call type
		if (!destination.contentEquals("") && !destination.contentEquals("sip:") && !destination.contentEquals("sips:") && !destination.contentEquals("H323:")) // Not empty history entry
		{
			// sip: and sips: match in any case, but the H323 prefixes must be upper case; "sips:"
			// cannot match "sip:" because its fourth character differs.
			if(destination.toLowerCase().startsWith("sip:"))
			{
				callProt = RvV2oipCallProtocol.SIP_CALL;
				realDest = destination.substring(4);
				mSecureCall = false;
			}
			else if(destination.toLowerCase().startsWith("sips:"))
			{
				// sips: cuts 5 characters and turns on secure mode.
				callProt = RvV2oipCallProtocol.SIP_CALL;
				realDest = destination.substring(5);
				mSecureCall = true;
			}
			else if(destination.startsWith("H323:TA:"))
			{
				// "H323:TA:" cuts 8 characters and "H323:TEL:" below cuts 9; input without any
				// prefix keeps the current callProt and mSecureCall.
				callProt = RvV2oipCallProtocol.H323_CALL;
				realDest = destination.substring(8);
				mSecureCall = false;
			}
			else if(destination.startsWith("H323:TEL:"))
			{
				callProt = RvV2oipCallProtocol.H323_CALL;
				realDest = destination.substring(9);
				mSecureCall = false;
			}
			
			// in case of no mixed mode	
			if( (!GlobalStorage.sCompileTimeCondition.isEnableH323() && (callProt == RvV2oipCallProtocol.H323_CALL)))
			{
				// When H.323 is built out, H.323 becomes SIP, and the next check turns SIP into
				// H.323 when SIP is built out.
				callProt = RvV2oipCallProtocol.SIP_CALL;
			}
			if( (!GlobalStorage.sCompileTimeCondition.isEnableSip() && (callProt == RvV2oipCallProtocol.SIP_CALL)))
			{
				callProt = RvV2oipCallProtocol.H323_CALL;
			}
			
			// A secure call without secure transport configured is refused with a toast, and
			// nothing is stored or sent.
			if (mSecureCall && !mStorage.getUseSecureTransport())  {
				Toast.makeText(MainAct.this, "Can't make secure call, please configure TLS transport protocol first in SIP Settings", Toast.LENGTH_SHORT).show();
			}
			else {
				
				// The protocol icon shows the protocol actually used, with a separate icon for
				// secure SIP.
				if (mProtocolButton != null) {
					if(callProt == RvV2oipCallProtocol.SIP_CALL)  {
						if (mSecureCall)
							mProtocolButton.setImageDrawable(getResources().getDrawable(R.drawable.inline_btn_sips));
						else
							mProtocolButton.setImageDrawable(getResources().getDrawable(R.drawable.inline_btn_sip));
					}
					else if(callProt == RvV2oipCallProtocol.H323_CALL)  {
						mProtocolButton.setImageDrawable(getResources().getDrawable(R.drawable.inline_btn_h323));
					}
				}

				//Display number in input box, in case we came from history or contact list
				if (mEtDialPadInput != null)
				{
					// Shows the number without its prefix, for example when the call came from a
					// list row.
					mEtDialPadInput.setText(realDest);
				}

				//Store number
				mStorage.setDialNumber(realDest);
				// Protocol and secure flag are saved so startDialerInt restores them next time.
				mStorage.setLastSecureCall(mSecureCall);
				mStorage.setLastProtocol(callProt);

				Bundle temp = new Bundle();
				temp.putString("dial number", realDest);
				temp.putBoolean("bEncryption",false);
				temp.putBoolean("bForceNoIce",false);
				temp.putBoolean("bForceNoBfcp",false);
				temp.putBoolean("bForceBfcpOnTcp",false);
				temp.putBoolean("bUseTlsSipScheme", false);
				// The extra Bundle options are always false; only the number, protocol and secure
				// flag come from this call.
				SendMessageToService(AppService.MSG_SEND_DIAL_STRING, callProt.get() , mSecureCall ? 1 : 0 , temp);
			}
		}
    }
    
    /**
     * Asks a server for its clock: opens a connection to the URL in params[0], parses the HTTP
     * Date header and returns it in epoch milliseconds.
     */
    private class CheckServerTime extends AsyncTask<String,String,Long>
    {
    	// params[0] is the server url
    	@Override
    	protected Long doInBackground(String... params)
    	{   
    		Date start = new Date();
    		Long result;
    		try 
    		{
    			URL url = new URL(params[0]);
    			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    			connection.disconnect();
    			String getDate = connection.getHeaderField("Date");
    			Log.d("CheckServerTime", url + " " + getDate + " in " + (new Date().getTime() - start.getTime()));
    			// Date.parse reads the header text; a missing header or any other exception uses
    			// the catch branch.
    			result = Date.parse(getDate);
    		} catch (Exception e)
    		{
    			Log.e("CheckServerTime", params[0] + " failed: " + e.toString() + " in " + (new Date().getTime() - start.getTime()));
    			// On failure the local start time is returned, so onPostExecute always gets a
    			// value.
    			result = start.getTime();
    		}
    		return result;
    	}
    	
    	@Override
    	protected void onPostExecute(Long getDate)
    	{
    		long expireDate = Date.parse("2013/04/30");
           	
    		// State is kept in this activity's private preferences, where -1 means a key was never
    		// written.
    		SharedPreferences preferences = MainAct.this.getPreferences(MODE_PRIVATE);
			long installDate = preferences.getLong("InstallDate", -1);
			
    		// Checked only while ExpiredDate is unset, so an expiry, once recorded, is not
    		// overwritten.
    		if (preferences.getLong("ExpiredDate", -1) < 0)
    		{
        		// 1000*60*60*24 is 86,400,000 ms, one day: a server time up to one day past the
        		// expiry constant still counts as valid, and on first sight it records
        		// InstallDate.
        		if ((getDate - expireDate) <= 1000*60*60*24)
        		{
        			if (installDate == -1)
        			{
        				SharedPreferences.Editor editor = preferences.edit();
        				editor.putLong("InstallDate", getDate);
        				editor.commit();
        			}
        			
        			return;
        		}
        		
    			// Past that margin, the server time is saved as ExpiredDate.
    			SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("ExpiredDate", getDate);
				editor.commit();
    		}
    		
			preferences = null;
					
			installDate = preferences.getLong("InstallDate", -1);
			
    	}
     }

}
