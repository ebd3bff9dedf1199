/*
 * Keeps the app's settings, call history, contacts, instant messages and an in-memory event log,
 * backed by Android SharedPreferences files plus a few process-wide flags. All list and preference
 * handles are static, so any instance sees the same data once init has opened the files, and init
 * must run before any getter or list method. History, contacts and messages each live in a
 * LinkedList that UI adapters read by position; every change rewrites the whole backing file,
 * using indexed keys such as base_i_field. Backup and restore copy the raw preference XML files to
 * and from a subdirectory of the app's files directory, and restore then runs init again.
 */
package com.calmelio.beehd.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.BaseAdapter;

import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.calmelio.beehd.defs.RvV2oipClientNotifierSeverityType;
import com.calmelio.beehd.defs.RvV2oipClientWindowConfig;
import com.calmelio.beehd.defs.RvV2oipCompileTimeCondition;
import com.draratro.mobile.ep.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

public class GlobalStorage
{
	private final String LOG_TAG = this.getClass().getName();

	/**
	 * These handles are static and set only by init or restoreAllBackupData, so every
	 * GlobalStorage instance reads and writes the same files, and any accessor called before init
	 * dereferences null.
	 */
	public static SharedPreferences mPrefs = null;
	public static SharedPreferences mHistory = null;
	private static SharedPreferences mContacts = null;
	public static SharedPreferences  mMessages = null;

	private static Context           mContext;

	/**
	 * getAppVersion reads this without a null check, so it must be assigned before that method is
	 * called.
	 */
	public static RvV2oipCompileTimeCondition  sCompileTimeCondition;

	/**
	 * Computed once per process by init and used by the SIP and H.323 username getters whenever no
	 * non-empty name is stored.
	 */
	private static String            defaultUserName = null;

	public static boolean            bRegisteredToSip = false;
	public static boolean            bRegisteredToH323 = false;
	public static boolean            bSipError = false;
	public static boolean            bH323Error = false;

	public static boolean            bVideoActUseVideo = true;

	public static String             strLastInCallerName = null;

	public static boolean            bGotRoot = false;

	public static boolean            bConfigurationChanged = false;

	public static RvV2oipClientWindowConfig    remoteWindowConfig = new RvV2oipClientWindowConfig();
	public static RvV2oipClientWindowConfig    previewWindowConfig = new RvV2oipClientWindowConfig();


	public final static boolean      bEnableRoot = false;

	/**
	 * Only the first init in a process that opens the main preferences resets the stored service
	 * state to STARTED; a later reopen, for example after restoreAllBackupData, leaves the state
	 * as stored.
	 */
	private static boolean           bFirstInit = true;

	private static boolean           bVideoTestMode = false;

	private static boolean           bIsClosing = false;
	private static boolean           bIsRestarting = false;
	private static boolean           bIsRefreshing = false;

	public  static String            strStunResolvedAddress = "";

	private static String            sPresenceState = "";

	/**
	 * Keyed by the exact URI string with no case folding, unlike the session map, which uses
	 * lower-cased addresses.
	 */
	private static Map<String, Date> imActivityLastOpenedTime = new HashMap<String, Date>();

	private static boolean           bIsPresentationChannelActive = false;
	private static boolean           bIsEventsLogDisplayed = false;

	public GlobalStorage()
	{
	}

	/**
	 * Each file is opened only while its handle is null, so repeated calls reuse the handles;
	 * restoreAllBackupData nulls them first to force a reopen. History and messages are cleared
	 * and reloaded from disk on every call, contacts are merged in without duplicates, and the
	 * event log stays in memory. The return value is always 0.
	 */
	public int init(Context c)
	{
		mContext = c;
		if (mPrefs == null)
		{
			// mPrefs must be assigned before setServiceState runs, because that method does
			// nothing while mPrefs is null. With readAgain false, setDefaultValues fills in XML
			// defaults only once, not on every launch.
			mPrefs = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_MULTI_PROCESS);
			PreferenceManager.setDefaultValues(c, R.xml.general_settings_pref, false);
			bRegisteredToSip = false;
			bRegisteredToH323 = false;
			
			if (bFirstInit)
			{
			   setServiceState(SERVICE_STATE_STARTED);
			   bFirstInit = false;
			}
		}

		if (mHistory == null)
		{
			mHistory = c.getSharedPreferences(HISTORY_FILE_NAME, Context.MODE_MULTI_PROCESS);
		}

		if (null == getContactsSharedPref())
		{
			setContactsSharedPref(c.getSharedPreferences(CONTACTS_FILE_NAME, Context.MODE_MULTI_PROCESS));
		}

		if (mMessages == null)
		{
			// Unlike the other three files, the messages file is opened with MODE_PRIVATE.
			mMessages = c.getSharedPreferences(MESSAGES_FILE_NAME, Context.MODE_PRIVATE);
		}

		// The loaders read the handles opened just above; imListInit uses mMessages without a null
		// check, so it must come after that file is opened.
		historyListInit();
		contactListInit();
		imListInit();
		eventsListInit();

		if (defaultUserName == null)
		{
			/* we didn't initialize default user name yet */
			WifiManager wm =
				(WifiManager)c.getSystemService(Context.WIFI_SERVICE);

			String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
			if (m_szWLANMAC != null)
			{
				// Takes the last two octets of the Wi-Fi MAC without separators; for
				// "00:11:22:33:44:55", characters 12–13 are "44" and 15–16 are "55", giving
				// "user-4455".
				defaultUserName = "user-" +
				    m_szWLANMAC.substring(12, 14) +
				    m_szWLANMAC.substring(15, 17);
			}
			else
			{
				defaultUserName = "user";
			}
		}

		return 0;
	}

	public static String getLocalIpAddressPref()
	{
		return mPrefs.getString(PREF_LOCAL_IP_ADDRESS, LOCAL_IP_TYPE);
	}

	/**
	 * Numeric settings are stored as strings and parsed on each read; a non-numeric stored value
	 * makes Integer.parseInt throw NumberFormatException, which this and the other port getters do
	 * not catch.
	 */
	public int getMaxTotalBandwidth()
	{
		String strTotalBandwidth = mPrefs.getString("maxTotalBandwidth", MAX_TOTAL_BANDWIDTH);
		int nTotalBandwidth = Integer.parseInt(strTotalBandwidth);
		 
		return nTotalBandwidth;
	}
	   
	public enum availablityStatus
	{
		AVAILABLE,
		NONAVAILABLE,
		UNKNOWN
	}
	
	/**
	 * Uses reflection so the check also runs where the effect class is absent. A missing class, a
	 * missing isAvailable method or any invocation failure all map to UNKNOWN, never to
	 * NONAVAILABLE.
	 */
	public availablityStatus getAudioAlgorithmsAvailability(String className) 
	{
		availablityStatus available = availablityStatus.UNKNOWN;
		
		Class<?> cls = null;
		try
		{
			cls = Class.forName(className);    
		} 
		catch (ClassNotFoundException e) 
		{
			return availablityStatus.UNKNOWN;
		}		
				
	    Method method = null;
		try 
		{
			method = cls.getMethod("isAvailable");
		} 
		catch (NoSuchMethodException e) 
		{
		    return availablityStatus.UNKNOWN;
		}
			
		try
		{
			// Method.invoke ignores the receiver argument for a static method, so passing the
			// class name string does not affect the call to isAvailable.
			if ((Boolean)method.invoke(className))
			{
				available = availablityStatus.AVAILABLE;
			}
			else 
			{
				available = availablityStatus.NONAVAILABLE;
			}
		}		
		catch(IllegalArgumentException e)
		{
			available = availablityStatus.UNKNOWN;		
		} 
		catch (IllegalAccessException e)
		{
			available = availablityStatus.UNKNOWN;		
		}
		catch(InvocationTargetException e)
		{
			available = availablityStatus.UNKNOWN;			
		}
		
		return available;
	}
	
	public availablityStatus getHwAECavailability() 
	{
		String className = "android.media.audiofx.AcousticEchoCanceler";
		return getAudioAlgorithmsAvailability(className);
	}
	
	public availablityStatus getHwAGCavailability() 
	{
		String className = "android.media.audiofx.AutomaticGainControl";		
		return getAudioAlgorithmsAvailability(className);
	}
	
	public availablityStatus getHwNSavailability() 
	{
		String className = "android.media.audiofx.NoiseSuppressor";
		return getAudioAlgorithmsAvailability(className);
	}
	
	/**
	 * Only the exact value "TLS" counts as secure; the default "UDP" and any other transport
	 * return false.
	 */
	public boolean getUseSecureTransport()
	{
		String strTransport = mPrefs.getString("sip_transportType", "UDP");
		return strTransport.contentEquals("TLS");
	}

	public String getRegistrarIp()
	{
		return new String(mPrefs.getString("sip_registrarIpDomain", "0.0.0.0"));
	}

	public int getRegistrarPort()
	{
		String strCtrlPortOrig = mPrefs.getString("sip_registrarPort", REGISTRAR_PORT_DEFAULT);
		int nCtrlPortOrig = Integer.parseInt(strCtrlPortOrig);

		return nCtrlPortOrig;
	}

	public String getOutboundProxyName()
	{
		return new String(mPrefs.getString("sip_outboundProxyAddress",
		                  "0.0.0.0"));
	}

	public int getOutboundProxyPort()
	{
		String strOutProxyPort = mPrefs.getString("sip_outboundProxyPort",
		                         OUTBOUND_PROXY_PORT_DEFAULT);
		int nOutProxyPort = Integer.parseInt(strOutProxyPort);

		return nOutProxyPort;
	}
	
	/**
	 * Falls back to the MAC-derived default both when the key is absent and when it holds an empty
	 * string.
	 */
	public String getUsername()
	{
		String username = mPrefs.getString(SIP_USER_NAME, defaultUserName);

		if (username == null || username.length() == 0)
			username = defaultUserName;

		return new String(username);
	}

	public void setUsername(String username)
	{
		Editor ed = mPrefs.edit();
		ed.putString(SIP_USER_NAME, username);
		ed.commit();
	}

	public String getUsernameAuth()
	{
		return new String(mPrefs.getString("sip_usernameAuth", AUTH_USERNAME_DEFAULT));
	}

	public String getPassword()
	{
		return new String(mPrefs.getString("sip_password", AUTH_PASSWORD_DEFAULT));
	}

	public boolean isUseVideo()
	{
		return mPrefs.getBoolean("useVideo", true);
	}

	public boolean getIsPresenceEnabled()
	{
		return mPrefs.getBoolean("presenceEnabled", true);
	}

	public String getXDMAddr()
	{
		return new String(mPrefs.getString("aggregationProxy", ""));
	}

	public int getXDMPort()
	{
		String strXDMPort = mPrefs.getString("asf_XDMServerPort", XDM_SERVER_PORT_DEFAULT);

		int nXDMPort = Integer.parseInt(strXDMPort);

		return nXDMPort;
	}
	
	public String getPresenceAddr()
	{
		return new String(mPrefs.getString("presenceServerAddress", "0.0.0.0"));
	}

	public int getPresencePort()
	{
		String strPresPort = mPrefs.getString("presenceServerPort", PRESENCE_SERVER_PORT_DEFAULT);

		int nPresPort = Integer.parseInt(strPresPort);

		return nPresPort;
	}
	
	public String getXDMRootDir()
	{
		return new String(mPrefs.getString("xcapRoot", ""));
	}

	public String getXDMPassword()
	{
		return new String(mPrefs.getString("XDMPassword", XDM_PASSWORD_DEFAULT));
	}
	
	public String getH323Username()
	{
		String username = mPrefs.getString(H323_USER_NAME, defaultUserName);

		if (username == null || username.length() == 0)
			username = defaultUserName;

		return new String(username);
	}

	public void setH323Username(String username)
	{
		Editor ed = mPrefs.edit();
		ed.putString(H323_USER_NAME, username);
		ed.commit();
	}

	public String getH323UsernameAuth()
	{
		return new String(mPrefs.getString("h323_usernameAuth", AUTH_USERNAME_DEFAULT));
	}

	public String getH323Password()
	{
		return new String(mPrefs.getString("h323_password", AUTH_PASSWORD_DEFAULT));
	}

	public String getE164PhoneNumber()
	{
		return mPrefs.getString("h323_e164PhoneNumber", E164_PHONE_NUMBER_DEFAULT);
	}

	public static void setE164PhoneNumber(String e164)
	{
		Editor ed = mPrefs.edit();
		ed.putString("h323_e164PhoneNumber", e164);
		ed.commit();
	}

	public int getLocalSignalingPort()
	{
		String strLocalSignalingPort = mPrefs.getString("h323_localSignalingPort", LOCAL_SIGNALING_PORT_DEFAULT);

		int nLocalSignalingPort = Integer.parseInt(strLocalSignalingPort);

		return nLocalSignalingPort;
	}

	public String getGatekeeperIpAddress()
	{
		return mPrefs.getString("h323_gatekeeperIpAddress", "0.0.0.0");
	}

	public int getGatekeeperPort()
	{
		String strGKPort = mPrefs.getString("h323_gatekeeperPort", GATEKEEPER_PORT_DEFAULT);

		int nGKPort = Integer.parseInt(strGKPort);

		return nGKPort;
	}
	
	public String getStunServerAddress()
	{
		return mPrefs.getString("sip_stunServerAddress", "0.0.0.0");
	}
	
	public int getStunServerPort()
	{
		String strStunPort = mPrefs.getString("sip_stunServerPort", STUN_PORT_DEFAULT);

		int nStunPort = Integer.parseInt(strStunPort);

		return nStunPort;
	}
	
	public String getStunUsername()
	{
		return mPrefs.getString("sip_stunUsername", STUN_USERNAME_DEFAULT);
	}

	public String getStunPassword()
	{
		return new String(mPrefs.getString("sip_stunPassword", STUN_PASSWORD_DEFAULT));
	}
	
	public String getTurnServerAddress()
	{
		return mPrefs.getString("sip_iceTurnServerAddress", "0.0.0.0");
	}
	
	public String getTurnUsername()
	{
		return mPrefs.getString("sip_iceTurnServerUserName", TURN_USERNAME_DEFAULT);
	}
	
	public String getTurnPassword()
	{
		return new String(mPrefs.getString("sip_iceTurnServerPassword", TURN_PASSWORD_DEFAULT));
	}

	/**
	 * These codes are stored as an int under the "service key" preference; getServiceState returns
	 * STARTED when nothing has been written yet.
	 */
	public static final int SERVICE_STATE_FAILED  = -1;
	public static final int SERVICE_STATE_STARTED = 0;
	public static final int SERVICE_STATE_RUNNING = 1;
	public static final int SERVICE_STATE_STOPPED = 2;

	public int getServiceState()
	{
		return mPrefs.getInt("service key", SERVICE_STATE_STARTED);
	}
	/**
	 * Unknown codes come back as their decimal text, so 7 yields "7".
	 */
	public static String getStateName(int state)
	{
	   String s = "";
	   
	   switch (state)
	   {
	      case SERVICE_STATE_FAILED: s = "FAILED"  ; break;
	      case SERVICE_STATE_STARTED: s = "STARTED" ; break;
	      case SERVICE_STATE_RUNNING: s = "RUNNING" ; break;
	      case SERVICE_STATE_STOPPED: s = "STOPPED" ; break;
	      default: s = "" + state; break; 
	   } 	   
	   
	   return s;
	}
	
	/**
	 * Logs the stored state and the new one before overwriting; before init opens mPrefs, the call
	 * is silently skipped.
	 */
	public void setServiceState(int state)
	{
		if (mPrefs != null)
		{
			Log.d(LOG_TAG, "setServiceState " + getStateName(getServiceState()) + " -> " + getStateName(state));
			
			Editor ed = mPrefs.edit();
			ed.putInt("service key", state);
			ed.commit();
		}
	}

	public String getLocalIp()
	{
		return new String(mPrefs.getString("local ip", "0.0.0.0"));
	}

	public void setLocalIp(String localIp)
	{
		Editor ed = mPrefs.edit();
		ed.putString("local ip", localIp);
		ed.commit();
	}

	/**
	 * The stored int is turned into a protocol value by RvV2oipCallProtocol.set, and 1 is used
	 * when no protocol has been saved.
	 */
	public RvV2oipCallProtocol getLastProtocol()
	{
		int p = mPrefs.getInt(LAST_PROTOCOL_KEY, LAST_PROTOCOL_DEFAULT);
		return RvV2oipCallProtocol.set(p);
	}

	public void setLastProtocol(RvV2oipCallProtocol p)
	{
		Editor ed = mPrefs.edit();
		ed.putInt(LAST_PROTOCOL_KEY, p.get());
		ed.commit();
	}

	public boolean getLastSecureCall()
	{
		return mPrefs.getBoolean(LAST_SECURE_CALL_KEY, false);
	}

	public void setLastSecureCall(boolean secure)
	{
		Editor ed = mPrefs.edit();
		ed.putBoolean(LAST_SECURE_CALL_KEY, secure);
		ed.commit();
	}

	public String getDialNumber()
	{
		return new String(mPrefs.getString(DIAL_NUMBER_KEY, DIAL_NUMBER_DEFAULT));
	}

	public void setDialNumber(String dialNumber)
	{
		Editor ed = mPrefs.edit();
		ed.putString(DIAL_NUMBER_KEY, dialNumber);
		ed.commit();
	}

	public int getLastSelectedTab()
	{
		return mPrefs.getInt(LAST_SELECTED_TAB_KEY, 0);
	}

	public void setLastSelectedTab(int lastSel)
	{
		Editor ed = mPrefs.edit();
		ed.putInt(LAST_SELECTED_TAB_KEY, lastSel);
		ed.commit();
	}

	public static final String      PREF_LOCAL_IP_ADDRESS         = "listAddresses";
	/**
	 * The same name serves for getSharedPreferences and for the backup helpers, which look for it
	 * with ".xml" appended under shared_prefs.
	 */
	public final String      PREF_FILE_NAME             = "Preferences.pref";

	private final static String      LOCAL_IP_TYPE                 = "auto";

	private final String      LAST_SELECTED_TAB_KEY         = "last selected tab";
	private final String      DIAL_NUMBER_KEY               = "dial number";
	private final String      DIAL_NUMBER_DEFAULT           = "";

	private final String      LAST_PROTOCOL_KEY             = "last protocol";
	private final int         LAST_PROTOCOL_DEFAULT         = 1;

	private final String      LAST_SECURE_CALL_KEY          = "last secure call";

	/**
	 * This constant and SERVICE_STATE_KEY hold the same strings that getLocalIp, setLocalIp and
	 * the service-state methods spell out as literals, so renaming only the constant would not
	 * move the stored data.
	 */
	private final String      LOCAL_IP_KEY                  = "local ip";
	private final static String      LOCAL_IP_DEFAULT              = "0.0.0.0";

	private final String      SIP_USER_NAME                 = "sip_username";
	private final String      H323_USER_NAME                = "h323_username";

	private final String      SERVICE_STATE_KEY             = "service key";


	// General Settings
	public final String      MAX_TOTAL_BANDWIDTH           = "1024000";


	///////////////////////////////////////////////////
	// SIP

	// Server Settings
	public final String      REGISTRAR_PORT_DEFAULT        = "5060";
	public final String      OUTBOUND_PROXY_PORT_DEFAULT   = "5060";

	// Authentication Settings
	public final String      AUTH_USERNAME_DEFAULT         = "user1";
	public final String      AUTH_PASSWORD_DEFAULT         = "";

	///////////////////////////////////////////////////
	// H323

	private final String      E164_PHONE_NUMBER_DEFAULT     = "12345";

	// Server Settings
	public final String      LOCAL_SIGNALING_PORT_DEFAULT  = "1720";
	public final String      GATEKEEPER_PORT_DEFAULT       = "1719";

	///////////////////////////////////////////////////
	// ICE - STUN
	public final String      STUN_PORT_DEFAULT             = "3478";
	
	public final String      STUN_USERNAME_DEFAULT         = "";
	public final String      STUN_PASSWORD_DEFAULT         = "";

	public final String      TURN_USERNAME_DEFAULT         = "";
	public final String      TURN_PASSWORD_DEFAULT         = "";	
	
	///////////////////////////////////////////////////
	// Aggregator
	public final String      XDM_SERVER_PORT_DEFAULT         = "8080";
	public final String      PRESENCE_SERVER_PORT_DEFAULT    = "5060";
	
	public final String      XDM_PASSWORD_DEFAULT          = "";
	

	//////////////////////////////////////////////////
	//History
	private final String	HISTORY_BASE_KEY = "historyList";
	public final String HISTORY_FILE_NAME = "History.pref";

	//////////////////////////////////////////////////
	//Contacts
	private final String	CONTACTS_BASE_KEY = "contactsList";
	public final String CONTACTS_FILE_NAME = "Contacts.pref";

	//////////////////////////////////////////////////
	//Messages
	private final String	MESSAGES_BASE_KEY = "messagesList";
	public final String MESSAGES_FILE_NAME = "Messages.pref";

	/////////////////////////////////////////////
	// Events List
	public class EventsListEntry
	{
		public Date date;
		public int code;
		public RvV2oipClientNotifierSeverityType severity;
		public String data;
		public String additionalData;

		public EventsListEntry(Date date, int code, RvV2oipClientNotifierSeverityType severity, String data, String additionalData)
		{
			this.date = date;
			this.code = code;
			this.severity = severity;
			this.data = data;
			this.additionalData = additionalData;
		}
	}
	/**
	 * Caps the event log at 100 entries: eventsListNewEntry trims to 99 before adding.
	 */
	private final int         m_maxEventsLen = 100;
	private static LinkedList<EventsListEntry>  m_EventsList = null;

	/**
	 * Static, so one adapter is notified for all instances; the messages and contacts adapters
	 * below are instance fields instead.
	 */
	static BaseAdapter      attachedEventsAdapter = null;

	/**
	 * Shared by history entry parsing and history saving, so stored dates must keep this pattern;
	 * the 'Z' is a quoted literal, and the time is written and read in the formatter's default
	 * zone.
	 */
	SimpleDateFormat dateFormat            = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	void eventsListInit()
	{
		if (m_EventsList == null)
		{
			m_EventsList = new LinkedList<EventsListEntry>();
		}
	}

	void eventsListAttachAdapter(BaseAdapter adap)
	{
		attachedEventsAdapter = adap;
	}

	public int eventsListGetCount()
	{
		return m_EventsList.size();
	}

	public void eventsListNewEntry(Date date, int code, RvV2oipClientNotifierSeverityType severity, String msg, String additionalMsg)
	{
		Log.d(LOG_TAG, "eventsListNewEntry()");
		// With 100 entries present, one is removed from the tail, leaving 99; the new one is then
		// added at the head, giving 100 again.
		while (m_EventsList.size() >= m_maxEventsLen)
			m_EventsList.removeLast();

		m_EventsList.addFirst(new EventsListEntry(date, code, severity, msg, additionalMsg));

		if (attachedEventsAdapter != null)
			attachedEventsAdapter.notifyDataSetChanged();
	}

	public void eventsListClear()
	{
		m_EventsList.clear();
	}

	public EventsListEntry eventsListGetEntry(int position)
	{
		return m_EventsList.get(position);
	}

	/////////////////////////////////////////////
	// History List
	public enum CallType
	{
		Incoming, Outgoing, Missed
	};

	/**
	 * A null or empty date string means the entry is new and gets the current time; a string that
	 * does not parse also falls back to the current time rather than failing.
	 */
	public class HistoryListEntry
	{
		public CallType type;
		public Date date;

		public String dialString;
		public String name;

		public HistoryListEntry(String ds, String nm, CallType t, String sDate)
		{
			dialString = ds;
			name = nm;
			type = t;

			if (null == sDate || sDate.contentEquals(""))
			   date = new Date(); // now
			else
			{
			   try
			   {
			      date = dateFormat.parse(sDate);
			   } 
			   catch (ParseException e)
			   {
			      date = new Date(); // now
			   }
			}
		}
	}
	private final int         m_maxHistLen = 20;
	private static LinkedList<HistoryListEntry>  m_historyList = null;

	static BaseAdapter      attachedHistAdapter = null;

	/**
	 * Rebuilds the list from slots 0 to 19, in slot order, which is newest first as saved. A slot
	 * without a _type key is skipped, and a stored type that is not a CallType name makes valueOf
	 * throw IllegalArgumentException.
	 */
	void historyListInit()
	{
		if (m_historyList == null)
		{
			m_historyList = new LinkedList<HistoryListEntry>();
		}

		m_historyList.clear();

		if (mHistory != null)
		{
			// updates m_historyList with the existing data
			for (int i = 0; i < m_maxHistLen; ++i)
			{
				if (mHistory.contains(HISTORY_BASE_KEY + "_" + i + "_type"))
				{
					String type = mHistory.getString(HISTORY_BASE_KEY + "_" + i + "_type", "");
					String dial = mHistory.getString(HISTORY_BASE_KEY + "_" + i + "_dial", "");
					String name = mHistory.getString(HISTORY_BASE_KEY + "_" + i + "_name", "");
					String date = mHistory.getString(HISTORY_BASE_KEY + "_" + i + "_date", "");
					m_historyList.add(new HistoryListEntry(dial, name, CallType.valueOf(type), date));
				}
			}
		}
	}

	void historyListAttachAdapter(BaseAdapter adap)
	{
		attachedHistAdapter = adap;
	}

	public int historyListGetCount()
	{
		return m_historyList.size();
	}
	
	private static String getIpAddress(String string)
	{
		String result;
		if (string.contains("@"))
		{
			String[] stringArray = string.split("@");
			result = stringArray[1];
		}
		else
		{
		   if (string.contains(":"))
		   {
			  result = string.replaceFirst("^(sips?:|H323:)?(TA:|TEL:|NAME:)?", "");
		   }
		   else
		   {
			   result = string;
		   }
		}
		
		if (result.contains(";"))
		{
			 String[] stringArray = result.split(";");
			 result = stringArray[0];
		}
		return result;
	}
	
	/**
	 * Adds the call at the head, trimming the list to 19 first so it never exceeds 20, stores the
	 * host part of the URI, and prefers the contact name when that host matches a contact URI
	 * exactly. It then rewrites the whole history file so that slot i always matches list position
	 * i.
	 */
	public void historyListNewEntry(String uri, String name,
	                                CallType t)
	{
		Log.d(LOG_TAG, "historyListNewEntry()");
		while (m_historyList.size() >= m_maxHistLen)
			m_historyList.removeLast();

		String ipAddress = getIpAddress(uri);
		String nameInContacts = getNameInContacts(ipAddress, name);
		m_historyList.addFirst(new HistoryListEntry(ipAddress, nameInContacts, t, null));

		if (attachedHistAdapter != null)
			attachedHistAdapter.notifyDataSetChanged();

		// updates mHistory with the new data
		Editor ed = mHistory.edit();

		// Clearing before rewriting ensures no slot from an earlier save survives beside the new
		// ones.
		ed.clear();

		for (int i = 0; i < m_historyList.size(); ++i)
		{
			ed.putString(HISTORY_BASE_KEY + "_" + i + "_type", m_historyList.get(i).type.name());
			ed.putString(HISTORY_BASE_KEY + "_" + i + "_dial", m_historyList.get(i).dialString);
			ed.putString(HISTORY_BASE_KEY + "_" + i + "_name", m_historyList.get(i).name);
			ed.putString(HISTORY_BASE_KEY + "_" + i + "_date", dateFormat.format(m_historyList.get(i).date));
		}

		ed.commit();
	}

	public void historyListClear()
	{
		m_historyList.clear();

		// clears mHistory
		Editor ed = mHistory.edit();

		ed.clear();

		ed.commit();
	}

	public HistoryListEntry historyListGetEntry(int position)
	{
		return m_historyList.get(position);
	}

	public static int historyListNewContactIndex = -1;
	/////////////////////////////////////////////
	// Messages List
	public class IMListEntry implements Comparator<IMListEntry>
	{
		public String text;
		public String uri;
		public boolean isRemote;
		public boolean isError;
		public Date time;

		public IMListEntry(String uri, String text, Boolean isRemote,Boolean isError, Date time)
		{
 			this.uri = uri;
			this.text = text;
			this.isRemote = isRemote;
			this.isError = isError;
			this.time = time;
		}

		@Override
		public int compare(IMListEntry object1, IMListEntry object2) 
		{
		    return (object1.time).compareTo(object2.time);
		}
	}

	/**
	 * Holds all conversations together in arrival order, and getMessages filters them per URI. The
	 * session map is keyed by lower-cased remote address and holds the session id.
	 */
	private static LinkedList<IMListEntry>  m_imList = null;
	private static Map<String, String>	m_imSessionList = null;
	/**
	 * An instance field, so only the instance that attached the adapter notifies it, unlike the
	 * static history and event adapters.
	 */
	BaseAdapter      attachedMessagesAdapter = null;

	void imListInit()
	{
		if (m_imSessionList == null)
		{
			m_imSessionList = new HashMap<String, String>();
		}
		
		if (m_imList == null)
		{
			m_imList = new LinkedList<IMListEntry>();
		}

		if (m_imList != null)
		{
			m_imList.clear();

			// updates m_imList with the existing data
			for (int i = 0; mMessages.contains(CONTACTS_BASE_KEY + "_" + i + "_uri"); ++i)
			{
				String uri = mMessages.getString(CONTACTS_BASE_KEY + "_" + i + "_uri", "");
				String text = mMessages.getString(CONTACTS_BASE_KEY + "_" + i + "_text", "");
				Boolean isRemote = mMessages.getBoolean(CONTACTS_BASE_KEY + "_" + i + "_isRemote", false);
				Boolean isError = mMessages.getBoolean(CONTACTS_BASE_KEY + "_" + i + "_isError", false);
				String dateString = mMessages.getString(CONTACTS_BASE_KEY + "_" + i + "_time", "");
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				Date time = new Date();
				try{
					time = dateFormat.parse(dateString);
				}
				catch (Exception e) {
					Log.i(LOG_TAG, "imListInit dateFormat.parse exception=" + e.getMessage());
				}
				Log.i(LOG_TAG, "imListInit loading message uri=" + uri + " text="+text);
				IMListEntry newEntry = new IMListEntry(uri, text, isRemote,isError, time);
				m_imList.add(newEntry);
			}
			if (attachedMessagesAdapter != null)
				attachedMessagesAdapter.notifyDataSetChanged();
		}
	}

	void messagesListAttachAdapter(BaseAdapter adap)
	{
		attachedMessagesAdapter = adap;
	}

	/**
	 * Rewrites the whole messages file from m_imList after clearing it, so slot indexes always
	 * match list positions.
	 */
	private void saveMessageList()
	{
		// updates mMessages with the new data
		Editor ed = mMessages.edit();

		ed.clear();

		for (int i = 0; i < m_imList.size(); ++i)
		{
			
			String uri = m_imList.get(i).uri;
			String text = m_imList.get(i).text;
			Boolean isRemote = m_imList.get(i).isRemote;
			Boolean isError = m_imList.get(i).isError;
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String sTime = dateFormat.format(m_imList.get(i).time);
			Log.i(LOG_TAG, "saveContactList uri=" + uri + " text="+text);
			ed.putString(CONTACTS_BASE_KEY + "_" + i + "_uri", uri);
			ed.putString(CONTACTS_BASE_KEY + "_" + i + "_text", text);
			ed.putBoolean(CONTACTS_BASE_KEY + "_" + i + "_isRemote", isRemote);
			ed.putBoolean(CONTACTS_BASE_KEY + "_" + i + "_isError", isError);
			ed.putString(CONTACTS_BASE_KEY + "_" + i + "_time", sTime);
		}
		ed.commit();
	}

	/**
	 * Stamps the message with the current time and appends it, then saves every message again, so
	 * the cost grows with the total number of messages stored.
	 */
	public void IMListNewEntry(String uri, String text, Boolean isRemote, Boolean isError)
	{
		IMListEntry newEntry = new IMListEntry(uri, text, isRemote,isError, new Date());
		m_imList.add(newEntry);

		if (attachedMessagesAdapter != null)
			attachedMessagesAdapter.notifyDataSetChanged();
		saveMessageList();
	}

	/**
	 * Matches the URI case-insensitively and returns a new list sorted oldest first.
	 * Collections.sort is stable, so messages with equal reloaded second-precision times keep
	 * their arrival order. A null uri argument or a null stored uri throws NullPointerException.
	 */
	public LinkedList<IMListEntry> getMessages (String uri)
	{		
		LinkedList<IMListEntry>  ret = new LinkedList<IMListEntry>();
		for (IMListEntry entry: m_imList)
		{
			if (entry.uri.toLowerCase().equals(uri.toLowerCase()))
			{
				ret.add(entry);
			}
		}
		if (!ret.isEmpty())
	    {
	        Collections.sort(ret, new IMListEntry("", "", false, false, new Date()));
	    }
		return ret;
	}

	/**
	 * Keeps at most one session per address: any existing mapping is dropped before the new id is
	 * stored under the lower-cased address.
	 */
	public void addMessagesSession (String sessionId, String remoteAddress)
	{		
		removeMessagesSession(sessionId, remoteAddress);
		m_imSessionList.put(remoteAddress.toLowerCase(), sessionId);
	}
	
	/**
	 * Removal is keyed by the lower-cased address alone; a null address becomes a null key, which
	 * HashMap accepts, so it only removes an entry stored under null.
	 */
	public void removeMessagesSession (String sessionId, String remoteAddress)
	{
		// sessions are stored under the lower-case address
		String key = (remoteAddress != null) ? remoteAddress.toLowerCase() : null;
		if (m_imSessionList.containsKey(key))
		{
			m_imSessionList.remove(key);
		}
	}
	
	public String getSessionId (String remoteAddress)
	{
		return m_imSessionList.get(remoteAddress.toLowerCase());
	}
	
	/**
	 * Scans the map linearly and returns the first address whose session id equals the argument,
	 * in lower case as stored, or null if none matches.
	 */
	public String getRemoteAddress (String sessionId)
	{
		Iterator<String> iterator = m_imSessionList.keySet().iterator();
		
		while(iterator.hasNext())
		{
			String remoteAddress = iterator.next();
			
			if (m_imSessionList.get(remoteAddress).equals(sessionId))
			{
				return remoteAddress;
			}
		}
		
		return null;
	}
	
	/////////////////////////////////////////////
	//Methods for identifying specific contacts given the uri in the linked list
	public int isInContacts(String uri)
	{
		ListIterator<ContactListEntry> itr = m_contactList.listIterator();
		
		while (itr.hasNext()) 
		{
		    ContactListEntry contact = itr.next();
		    int cel = itr.previousIndex();
		    if (contact.uri.equals(uri))
		    {
		    	Log.i(LOG_TAG, "isInContacts == true  uri=" + uri);
			    return cel;
		   }
		}
		Log.i(LOG_TAG, "isInContacts == false uri=" + uri);
		return -1;
	}
	
	/**
	 * Same search, but it skips the entry at oldPosition, so it reports only another contact with
	 * this URI; with oldPosition 2 and a match only at index 2, the result is -1.
	 */
	public int isInContacts(String uri, int oldPosition)
	{
		ListIterator<ContactListEntry> itr = m_contactList.listIterator();
		
		while (itr.hasNext()) 
		{
		    ContactListEntry contact = itr.next();
		    int cel = itr.previousIndex();

		    if (oldPosition != cel)
		    {
		        if (contact.uri.equals(uri))
		        {
		        	Log.i(LOG_TAG, "isInContacts == true  uri=" + uri);
		    	    return cel;
		        }
		    }
		}
		Log.i(LOG_TAG, "isInContacts == false uri=" + uri);
		return -1;
	}
	
	/**
	 * Returns the stored name of the first contact whose URI matches exactly; otherwise it returns
	 * the caller's name unchanged.
	 */
	public String getNameInContacts(String uri, String name)
	{
		ListIterator<ContactListEntry> itr = m_contactList.listIterator();
		
		while (itr.hasNext()) 
		{
		    ContactListEntry contact = itr.next();

		    if (contact.uri.equals(uri))
		    {
			   Log.i(LOG_TAG,"The name in Contacts is name ="+contact.name);
               name = contact.name; 
               return name;
		     }
		}
		Log.i(LOG_TAG,"The name is not in Contacts" +uri);
		return name;
	}
	
	/////////////////////////////////////////////
	//Contact List
	public class ContactListEntry implements Comparator<ContactListEntry> 
	{
		public String uri;
		public String name;
		public int presenceStatus;

		public ContactListEntry(String ds, String nm)
		{
			uri = ds;
			name = nm;
			presenceStatus = -1;
		}

		@Override
		public int compare(ContactListEntry object1, ContactListEntry object2) 
		{
		    return ((object1.uri).toUpperCase()).compareTo((object2.uri).toUpperCase());
		}
	}
	/**
	 * Kept sorted by the case-insensitive URI comparator after every insert, which
	 * contactListPosition's binary search depends on.
	 */
	private static LinkedList<ContactListEntry>  m_contactList = null;
	public static int contactListEditContactIndex = -1;
	BaseAdapter      attachedContAdapter = null;

	/**
	 * Merges stored contacts into the list without clearing it first, skipping any URI already
	 * present, so calling init again adds no duplicates. Loading stops at the first index with no
	 * _name key.
	 */
	void contactListInit()
	{
		Log.i(LOG_TAG, "contactListInit() Enter");

		if (m_contactList == null)
		{
			m_contactList = new LinkedList<ContactListEntry>();
		}

		if (getContactsSharedPref() != null)
		{
			// updates m_contactList with the existing data
			for (int i = 0; getContactsSharedPref().contains(CONTACTS_BASE_KEY + "_" + i + "_name"); ++i)
			{
				String uri = getContactsSharedPref().getString(CONTACTS_BASE_KEY + "_" + i + "_uri", "");
				String name = getContactsSharedPref().getString(CONTACTS_BASE_KEY + "_" + i + "_name", "");
				Log.i(LOG_TAG, "contactListInit loading contact uri=" + uri + " name="+name);
				if (isInContacts(uri) == -1)
				{
					ContactListEntry newEntry = new ContactListEntry(uri, name);
					m_contactList.add(newEntry);
					Log.i(LOG_TAG, "contactListInit adding uri=" + uri + " name="+name);
				}
			}
			// Sorting restores the order that contactListPosition's binary search needs after the
			// appends above.
			Collections.sort(m_contactList, new ContactListEntry(null, null));
			if (attachedContAdapter != null)	attachedContAdapter.notifyDataSetChanged();
		}
		Log.i(LOG_TAG, "contactListInit() Leave");
	}

	void contactListAttachAdapter(BaseAdapter adap)
	{
		attachedContAdapter = adap;
	}

	public int contactListGetCount()
	{
		return m_contactList.size();
	}

	/**
	 * The first commit empties the contacts file; the same editor then writes each contact in
	 * sorted list order, and a second commit stores them.
	 */
	private void saveContactList()
	{
		Log.d(LOG_TAG, "saveContactList() Enter");
		// updates mContacts with the new data
		Editor ed = getContactsSharedPref().edit();
		ed.clear();
		ed.commit();
		for (int i = 0; i < m_contactList.size(); ++i)
		{
			
			String uri = m_contactList.get(i).uri;
			String name = m_contactList.get(i).name;
			Log.i(LOG_TAG, "saveContactList uri=" + uri + " name="+name);
			ed.putString(CONTACTS_BASE_KEY + "_" + i + "_uri", uri);
			ed.putString(CONTACTS_BASE_KEY + "_" + i + "_name", name);
		}
		Boolean isSaved = ed.commit();
		Log.d(LOG_TAG, "saveContactList() Leave isSaved="+isSaved);
	}

	public void contactListNewEntry(String uri,
	                                String name)
	{
		Log.d(LOG_TAG, "contactListNewEntry() Enter name=" + name + " uri=" + uri);
		if (isInContacts(uri) <= -1)
		{
			Log.d(LOG_TAG, "contactListNewEntry() not in contact name=" + name + " uri=" + uri);
			ContactListEntry newEntry = new ContactListEntry(uri, name);
			m_contactList.add(newEntry);
			Collections.sort(m_contactList, new ContactListEntry(null, null));

			if (attachedContAdapter != null)
				attachedContAdapter.notifyDataSetChanged();
			saveContactList();
		}
	}
	/**
	 * Removing an entry keeps the rest sorted, so the list can be saved without another sort. An
	 * out-of-range position throws IndexOutOfBoundsException.
	 */
	public void contactListDeleteEntry(int position)
	{
		Log.d(LOG_TAG, "contactListDeleteEntry() position="+position);
		m_contactList.remove(position);
		saveContactList();
	}

	/**
	 * Also deletes the contacts backup copy, so a later restore cannot bring the cleared contacts
	 * back.
	 */
	public void contactListClear()
	{
		Log.d(LOG_TAG, "contactListClear()");
		m_contactList.clear();

		// clears mContacts
		Editor ed = getContactsSharedPref().edit();

		ed.clear();

		ed.commit();
		deleteBackupData(CONTACTS_FILE_NAME);
	}

	public ContactListEntry contactListGetEntry(int position)
	{
		return m_contactList.get(position);
	}

	/**
	 * Binary search by upper-cased URI only; the name plays no part. A match returns its index,
	 * and a miss returns -(insertion point)-1, which is always negative. For example, with URIs
	 * "A" and "C", searching "b" returns -2.
	 */
	public int contactListPosition(String uri, String name)
	{
          ContactListEntry newEntry = new ContactListEntry(uri, name);
	      return Collections.binarySearch(m_contactList, newEntry, new ContactListEntry(null, null));
	}

	/**
	 * Sets every contact to 0, which differs from the -1 that a new entry starts with.
	 */
	public void clearPresenceStatus()
	{
		int size = m_contactList.size();

		for(int i = 0; i < size; ++i)
		{
			ContactListEntry entry = contactListGetEntry(i);
			if (entry != null)
			{
			    entry.presenceStatus = 0;
			}
		}
	}
	
	/**
	 * Unlike isInContacts, the lookup here ignores case, and an unknown URI changes nothing.
	 */
	public void setPresenceStatus(String uri, String name, int status)
	{
		int position = contactListPosition(uri, name);

		if (position >= 0)
		{
			ContactListEntry entry = contactListGetEntry(position);
			if (entry != null)
			{
			     entry.presenceStatus = status;
			}
		}
	}

	/**
	 * Reading clears the flag: the first call ever returns true and writes false, so every later
	 * call returns false.
	 */
	public boolean getFirstRun()
	{
		boolean bFirst = mPrefs.getBoolean("firstRun", true);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean("firstRun", false);
		edit.commit();

		return bFirst;
	}
	
	/**
	 * Copies the settings, history and contacts files; the messages file is not included.
	 */
	public void backupAllData() 
	{
		backupData(PREF_FILE_NAME);
		backupData(HISTORY_FILE_NAME);
		backupData(CONTACTS_FILE_NAME);
	}

	public void BackupConfigData() 
	{
		backupData(PREF_FILE_NAME);
	}

	/**
	 * Copies dataDir/shared_prefs/<name>.xml to a fixed subdirectory of the files directory under
	 * the bare name. A missing source, an unwritable folder or any I/O exception is only logged,
	 * so callers cannot tell whether a backup succeeded.
	 */
	private void backupData(String fileName) 
	{
		Log.d(LOG_TAG, "backupData(" + fileName + ")");
		try 
		{
			File sd = mContext.getFilesDir();
			File data = new File(mContext.getApplicationInfo().dataDir);

			if (sd.canWrite())
			{
				String currentDBPath = "shared_prefs/" + fileName + ".xml";
				String backupDBPath  = "data/com.draratro.mobile.ep/";
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				if (currentDB.exists())
				{
					backupDB.mkdirs();
					File backupFile = new File(backupDB, fileName);

					// try-with-resources closes both channels even when the transfer throws, and
					// the backup file is truncated and overwritten on each run.
					try (FileChannel src = new FileInputStream(currentDB).getChannel();
					     FileChannel dst = new FileOutputStream(backupFile).getChannel()) {
						dst.transferFrom(src, 0, src.size());
					}
					Log.d(LOG_TAG, "backupData() - ok");
				} 
				else 
				{
					Log.e(LOG_TAG, "backupData() - could not open file");
				}
			} 
			else 
			{
				Log.e(LOG_TAG, "backupData() - backup folder not writeable");
			}
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "backupData() - exception " + e.toString());
		}
	}

	/**
	 * True if any one of the three backup files exists, even when the others are missing.
	 */
	public boolean anyBackupExists()
	{
		return (backupDataExists(PREF_FILE_NAME) || 
			    backupDataExists(HISTORY_FILE_NAME) ||
			    backupDataExists(CONTACTS_FILE_NAME));
	}
	
	private boolean backupDataExists(String fileName) 
	{
		File sd = mContext.getFilesDir();
		String backupDBPath  = "data/com.draratro.mobile.ep/" + fileName;
		File backupDB = new File(sd, backupDBPath);
		return backupDB.exists();
	}	
	
	public void deleteAllBackupData() 
	{
		deleteBackupData(PREF_FILE_NAME);
		deleteBackupData(HISTORY_FILE_NAME);
		deleteBackupData(CONTACTS_FILE_NAME);
	}

	private void deleteBackupData(String fileName) 
	{
		File sd = mContext.getFilesDir();
		String backupDBPath  = "data/com.draratro.mobile.ep/" + fileName;
		File backupDB = new File(sd, backupDBPath);

		if (backupDB.exists())
		{
			backupDB.delete();
		}
	}

	/**
	 * The handles are nulled so that init reopens the files after the copies overwrite them; the
	 * copies must finish before init runs. The messages handle is left open, and the contact merge
	 * in init does not drop in-memory contacts that the restored file lacks.
	 */
	public void restoreAllBackupData(Context c)
	{
		mPrefs = null;
		mHistory = null;
		setContactsSharedPref(null);
		restoreBackupData(c, PREF_FILE_NAME);
		restoreBackupData(c, HISTORY_FILE_NAME);
		restoreBackupData(c, CONTACTS_FILE_NAME);
		Log.d(LOG_TAG, "Start Storage init in Storage restoreAllBackupData");
		init(c);
	}

	/**
	 * Mirrors backupData, copying the bare-named backup over shared_prefs/<name>.xml. A missing
	 * backup, an unwritable folder or an exception is only logged, and that file is left as it
	 * was.
	 */
	private void restoreBackupData(Context c, String fileName) 
	{
		Log.d(LOG_TAG, "restoreBackupData(" + fileName + ")");
		try 
		{
			File sd = c.getFilesDir();
			File data = new File(c.getApplicationInfo().dataDir);

			String currentDBPath = "shared_prefs/";
			File currentDB = new File(data, currentDBPath);

			if (currentDB.canWrite())
			{
				String backupDBPath  = "data/com.draratro.mobile.ep/" + fileName;
				File backupDB = new File(sd, backupDBPath);

				if (backupDB.exists())
				{
					File currentFile = new File(currentDB, fileName + ".xml");
					try (FileChannel src = new FileInputStream(backupDB).getChannel();
					     FileChannel dst = new FileOutputStream(currentFile).getChannel()) {
						dst.transferFrom(src, 0, src.size());
					}
					Log.d(LOG_TAG, "restoreBackupData() - ok");
				} 
				else 
				{
					Log.e(LOG_TAG, "restoreBackupData() - could not open file");
				}
			} 
			else 
			{
				Log.e(LOG_TAG, "restoreBackupData() - data not writeable");
			}
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "restoreBackupDatas() - exception " + e.toString());
		}
	}

	/**
	 * Appends "-sw" when the build condition reports software video, for example turning "2.1"
	 * into "2.1-sw".
	 */
	public String getAppVersion()
	{
		String ver = mContext.getString(R.string.app_version);

		if (sCompileTimeCondition.isSoftwareVideo())
			ver = ver + "-sw";

		return ver;
	}


	public static void setVideoTestMode(boolean on)
	{
		bVideoTestMode = on;
	}

	public static boolean getVideoTestMode()
	{
		return bVideoTestMode;
	}

	public void setIsClosing(boolean value)
	{
		bIsClosing = value;
	}

	public boolean getIsClosing()
	{
		return bIsClosing;
	}

	/**
	 * Besides the flag, this writes the system auto-rotate setting: 0 while restarting, which
	 * turns auto-rotation off, and 1 otherwise. setIsRefreshing does the same, so whichever of the
	 * two is called last decides the setting.
	 */
	public void setIsRestarting(boolean value) 
	{
		bIsRestarting = value;
		Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, (bIsRestarting ? 0 : 1));
	}

	public boolean getIsRestarting()
	{
		return bIsRestarting;
	}
	
	public void setIsRefreshing(boolean value) 
	{
		bIsRefreshing = value;
		Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, (bIsRefreshing ? 0 : 1));
	}

	public boolean getIsRefreshing()
	{
		return bIsRefreshing;
	}
	
	public SharedPreferences getContactsSharedPref() 
	{
		return mContacts;
	}

	public void setContactsSharedPref(SharedPreferences mContacts) 
	{
		GlobalStorage.mContacts = mContacts;
	}
	
	public String getStunResolvedAddress() 
	{	
		return strStunResolvedAddress;
	}

	public void setStunResolvedAddress(String strStunResolvedAddress) 
	{	
		Log.d(LOG_TAG, "setStunResolvedAddress() " + strStunResolvedAddress);
		
		String[] seperated = strStunResolvedAddress.split("=");
		
		if (seperated.length == 2)
		{
		   GlobalStorage.strStunResolvedAddress = seperated[1];
		}
	}
		
	public String getPresenceState() 
	{	
		return sPresenceState;
	}
	
	public void setPresenceState(String pres_state) 
	{	
		sPresenceState = pres_state;
	}
	
	/**
	 * Returns null for a URI that has never been recorded; the lookup is exact and case-sensitive.
	 */
	public Date getLastTimeImActivityWasOpened(String remote_uri)
	{
		return imActivityLastOpenedTime.get(remote_uri);
	}
	
	public void setLastTimeImActivityWasOpened(String remote_uri)
	{
		imActivityLastOpenedTime.put(remote_uri, new Date());
	}
	
	public boolean getIsPresentationChannelActive() 
	{
		return bIsPresentationChannelActive;
	}

	public void setIsPresentationChannelActive(boolean bIsPresChannelActive) 
	{
		bIsPresentationChannelActive = bIsPresChannelActive;
	}

	public boolean isEventsLogDisplayed() 
	{
		return bIsEventsLogDisplayed;
	}

	public void setIsEventsLogDisplayed(boolean bIsEventsLogDisplayed) 
	{
		GlobalStorage.bIsEventsLogDisplayed = bIsEventsLogDisplayed;
	}
}
