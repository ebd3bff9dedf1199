/*
 * Connects the Android service layer to the calling engine it extends. It loads bundled and
 * external-storage configuration, writes user preferences into the engine, and reacts to engine
 * callbacks for registration, notifications and new calls. AutoStart constructs and starts the
 * engine; the started notification then runs regIdentities, registration results arrive in
 * registeredEv, and a SIP success starts the ASF presence and messaging client. Calls sit in three
 * slots (incoming, active and held), which the UI-facing methods read and move calls between.
 * Presence and instant messaging go through the first client of ASF provider 1, and nested
 * listener classes forward its events to AppService.
 */
package com.calmelio.beehd.appl;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.calmelio.beehd.api.RvV2oipCall;
import com.calmelio.beehd.api.RvV2oipClient;
import com.calmelio.beehd.api.RvV2oipClientCb;
import com.calmelio.beehd.asf.RvAsfClient;
import com.calmelio.beehd.asf.RvAsfContact;
import com.calmelio.beehd.asf.RvAsfIMPageModeFeature;
import com.calmelio.beehd.asf.RvAsfIMPageModeSession;
import com.calmelio.beehd.asf.RvAsfPresenceFeature;
import com.calmelio.beehd.asf.RvAsfPresenceInfo;
import com.calmelio.beehd.asf.RvAsfProvider;
import com.calmelio.beehd.defs.CallVideoDirection;
import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.calmelio.beehd.defs.RvV2oipCallRejectReason;
import com.calmelio.beehd.defs.RvV2oipCallSignalingInfo;
import com.calmelio.beehd.defs.RvV2oipCallType;
import com.calmelio.beehd.defs.RvV2oipCfgGroupType;
import com.calmelio.beehd.defs.RvV2oipCfgParamObj;
import com.calmelio.beehd.defs.RvV2oipClientNetworkInterfaceChangeType;
import com.calmelio.beehd.defs.RvV2oipClientNotifierData;
import com.calmelio.beehd.defs.RvV2oipClientPermissionType;
import com.calmelio.beehd.defs.RvV2oipClientWinType;
import com.calmelio.beehd.defs.RvV2oipClientWindowConfig;
import com.calmelio.beehd.defs.RvV2oipIncomingCallParams;
import com.calmelio.beehd.defs.RvV2oipMediaDirection;
import com.calmelio.beehd.defs.RvV2oipMediaType;
import com.calmelio.beehd.defs.RvV2oipRegType;
import com.calmelio.beehd.defs.RvV2oipTransferParty;
import com.calmelio.beehd.defs.RvV2oipTransferState;
import com.calmelio.beehd.gui.AppService;
import com.calmelio.beehd.gui.GlobalStorage;
import com.calmelio.beehd.utils.ILogger;
import com.calmelio.beehd.utils.NetworkUtils;
import com.calmelio.beehd.utils.RvHV2OIPCALL;
import com.calmelio.beehd.utils.RvHV2OIPCALLAPP;
import com.draratro.mobile.ep.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as both the engine client and its own callback sink: the constructor and AutoStart register
 * this instance through setCallbacks, so the Ev methods below run for engine events.
 */
public class BeehdServiceInt extends RvV2oipClient implements ILogger, RvV2oipClientCb
{
	/**
	 * Receives every status change this class reports, from registration state and call video
	 * changes to presence and messages; assigned once in the constructor.
	 */
	public AppService mAppService;
	/**
	 * Instance used for settings getters and the history, events and contact lists, while flags
	 * such as bRegisteredToSip and bVideoActUseVideo are read and written on the GlobalStorage
	 * class itself.
	 */
	public GlobalStorage mStorage = new GlobalStorage();

	private final String  LOG_TAG = getClass().getName();

	/**
	 * Refreshed from the sip_useRegistrar preference by updateConfig. regIdentities, register,
	 * isRegReady and unregisteredEv read it to decide whether SIP registration takes part, so
	 * updateConfig has to run before them.
	 */
	private boolean m_bUseRegistrar = false;
	/**
	 * One call per slot: callNewEv fills the incoming slot, callAnswer, callConstruct and
	 * newAutoOutgoingCall fill the active one, and holding moves the active call into the held
	 * slot; Clear empties whichever slot holds a given call.
	 */
	private BeehdCall m_incomingCall, m_activeCall, m_heldCall;
	/**
	 * Replaced by each TransferStart; TransferComplete dereferences it, so a TransferComplete must
	 * follow a TransferStart that found a call.
	 */
	private BeehdTransfer m_transfer;
	/**
	 * Set false when a transfer starts and set true here only by an automatic TransferComplete.
	 */
	public boolean m_isTransferComplete;
	/**
	 * Whether the call-info overlay is on. Whenever a call enters or leaves the active slot, the
	 * overlay is toggled on that call, so it follows the active call. Loaded from the showCallInfo
	 * preference in updateConfig and flipped by ToggleCallInfoTask.
	 */
	private boolean  m_showCallInfo = false;
	/**
	 * Assigned only in regIdentities, which runs after the engine reports it started. unregister,
	 * isRegReady, unregisteredEv and the restart path of AutoStart dereference them without
	 * checks.
	 */
	private BeehdIdentity h323Id, sipId;
	/**
	 * Both reloaded by updateConfig; presence gates asfStartPresence and asfStopPresence, and
	 * asfClientStart runs only when at least one of the two is on.
	 */
	private boolean m_bUsePresence = true;
	private boolean m_bUseIM = false;
	/**
	 * True between an ASF login callback with status 2 and onLogoff; unregister uses it to decide
	 * whether SIP unregistration waits for the ASF logoff.
	 */
	private boolean m_bAsfClientLoggedIn = false;

	/**
	 * Static, so registration flags saved when a network interface is removed are still there for
	 * the later interface-added event; lastRemovedAddress is written then and not read in this
	 * class.
	 */
	private static String lastRemovedAddress = "";
	private static boolean bRegisteredToSip = false;
	private static boolean bRegisteredToH323 = false;

	/**
	 * ILogger sink that writes at info level under the class-name tag.
	 */
	public void logLine(String message)
	{
		Log.i(LOG_TAG, message);
	}

	/**
	 * Registers callbacks before the engine is constructed; AutoStart registers them again right
	 * after construct(). Also stores this instance in BeehdTransfer's static client field, so the
	 * most recently created service is the one transfers refer to.
	 */
	public BeehdServiceInt(AppService appService)
	{
		super.setCallbacks(this);
		mAppService = appService; 
		BeehdTransfer.m_client = this;
	}

	/**
	 * Cold-start entry point; ReStart uses the same private body with bRestart set to true.
	 */
	public int AutoStart(Context ctx)
	{
		return AutoStart(false, ctx);
	}

	/**
	 * Reads a raw resource into a string: the buffer is sized from available(), filled by one
	 * read, and decoded with the platform default charset. On any exception it logs the resource
	 * id and returns null.
	 */
	private String rawFileToString(int id)
	{
		String str = null;

		// prepare to read the raw resource
		try (InputStream sInFile  = mAppService.getApplicationContext().getResources().openRawResource(id)) {
			// read it into the buffer
			int sInFileSize = sInFile.available();
			byte[] cfgBuffer = new byte[sInFileSize];

			sInFile.read(cfgBuffer, 0, sInFileSize);
			str = new String(cfgBuffer);
		} catch (Exception e) {
			Log.e(LOG_TAG, "rawFileToString(" + id + ") failed: " + e.getMessage());
		}

		return str;
	}

	/**
	 * Copies a raw resource into a private app file of the given name, replacing earlier content.
	 * Failures are only logged, so callers cannot tell whether the copy happened.
	 */
	private void rawFileToFile(int id, String fname)
	{
		// copy raw resource to a private file
		// prepare to read the raw resource
		try (InputStream sInFile = mAppService.getApplicationContext().getResources().openRawResource(id)) {
			// read it into the buffer
			int sInFileSize = sInFile.available();
			byte[] buffer = new byte[sInFileSize];
			sInFile.read(buffer, 0, sInFileSize);

			try (FileOutputStream fOutFile = mAppService.getApplicationContext().openFileOutput(fname, Context.MODE_PRIVATE)) {
				// write buffer to the output file
				fOutFile.write(buffer, 0, sInFileSize);
				fOutFile.flush();
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "rawFileToFile(" + id + ", \"" + fname + "\" failed: " + e.getMessage());
		}
	}

	/**
	 * Builds the name matched against the AEC section headers. When the model already starts with
	 * the manufacturer, only the capitalized model is used; otherwise the capitalized manufacturer
	 * is prefixed, e.g. manufacturer "abc" and model "x1" give "Abc x1".
	 */
	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Uppercases only the first character and keeps the rest. Null or empty input gives an empty
	 * string, and a string that already starts with an uppercase letter is returned unchanged.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Shared start and restart body. First it rewrites files the engine reads from the app files
	 * directory: aec.ini cut from the matching device section, sbacp.cfg and ringback.wav. It then
	 * loads the bundled config and license; rvbeehd.ini on external storage is applied in
	 * addition, and license.lic replaces the bundled license. Returns the last engine result code
	 * reached, or 0 if an exception comes before any assignment.
	 */
	private int AutoStart(boolean bRestart, Context ctx)
	{
		Log.d(LOG_TAG, "AutoStart() - bRestart = " + bRestart);
		int i = 0;
		String aecIniBuffer = null;
		String sdcIniBuffer = null;
		String devName = getDeviceName();
		// Matches a bracketed section header such as [name] and captures the text between the
		// brackets.
		String regxStr = "\\[([^\\]]+)\\]";
		Pattern ptrn = Pattern.compile(regxStr);
		Log.d(LOG_TAG, "Device name=" + devName);
		String aecCfgBuffer = rawFileToString(R.raw.aec_model_cfg);
		Matcher match = ptrn.matcher(aecCfgBuffer);
		int devIdx = 0;
		// The loop stops at the first header whose text is contained in the device name, because
		// devIdx then becomes positive. For a header "[x1]" starting at offset 8, match.end() is
		// 12 and devIdx is 13, which skips the single character after the closing bracket.
		while(match.find() && devIdx <= 0)
		{
			// start + 1 and end - 1 drop the brackets, giving the same text as the capture group.
			Log.d(LOG_TAG, "Device pattern=" + aecCfgBuffer.substring(match.start() + 1, match.end() - 1));
			if (devName.contains(aecCfgBuffer.substring(match.start() + 1, match.end() - 1)))
			{
				devIdx = match.end() + 1;
			}
		}

		Log.d(LOG_TAG, "Device index=" + devIdx);

		if (devIdx > 0)
		{
			// The last section runs to the end of the file.
			int devEnd = aecCfgBuffer.indexOf('[', devIdx + 1);
			// The section body runs from devIdx up to, but not including, the next '[' searched
			// from devIdx + 1.
			aecIniBuffer = aecCfgBuffer.substring(devIdx, devEnd < 0 ? aecCfgBuffer.length() : devEnd);
		}

		// aec.ini is rewritten from the matched section on every start and every restart.
		try (FileOutputStream fOutFile = mAppService.getApplicationContext().openFileOutput("aec.ini", Context.MODE_PRIVATE)) {
			// write buffer to the output file
			fOutFile.write(aecIniBuffer.getBytes());
			fOutFile.flush();
		} catch (Exception e) {
			Log.e(LOG_TAG, "write aec.ini failed: " + e.getMessage());
		}
		File path = mAppService.getApplicationContext().getFilesDir();
		Log.d(LOG_TAG, "Files dir=" + path.getAbsolutePath());

		// Both files are copied again from resources on each call, overwriting earlier copies.
		rawFileToFile(R.raw.sbacp, "sbacp.cfg");
		rawFileToFile(R.raw.ringback, "ringback.wav");

		String  cfgBuffer = rawFileToString(R.raw.rvbeehd);

		String joveBuffer = rawFileToString(R.raw.license);

		// External files are looked for only when storage is mounted; read-only mounts count,
		// since the files are only read.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			File extDir = Environment.getExternalStorageDirectory();
			File file = new File(extDir, "rvbeehd.ini");
			// A readable rvbeehd.ini becomes an extra config buffer applied after the bundled one;
			// a read error is logged and leaves sdcIniBuffer null, so nothing extra is applied.
			if (file.exists()) {
				try (FileInputStream is = new FileInputStream(file)) {
					int size = is.available();

					byte[] buf = new byte[size];
					is.read(buf, 0, size);

					sdcIniBuffer = new String(buf);
					Log.e(LOG_TAG, "AutoStart(" + bRestart + ") read from SD'" +
						 file.getAbsolutePath());
				} catch (Exception e) {
					Log.e(LOG_TAG, "AutoStart(" + bRestart + ") failed to read '" + file.getAbsolutePath() +
							"': " + e.getMessage());
				}
			}
			file = new File(extDir, "license.lic");
			// license.lic replaces the bundled license buffer only after a full read; if reading
			// throws, the bundled license is kept.
			if (file.exists()) {
				try {
					FileInputStream is = new FileInputStream(file);
					int size = is.available();

					byte[] buf = new byte[size];
					is.read(buf, 0, size);

					joveBuffer = new String(buf);
					Log.e(LOG_TAG, "AutoStart(" + bRestart + ") read from SD'" +
						 file.getAbsolutePath());
				} catch (Exception e) {
					Log.e(LOG_TAG, "AutoStart(" + bRestart + ") failed to read '" + file.getAbsolutePath() +
							"': " + e.getMessage());
				}
			}
		}

		try {
			// Restart path: updateConfig runs before restart, so the engine restarts with current
			// preferences. It dereferences h323Id and sipId, so it needs an earlier cold start
			// whose started notification ran regIdentities.
			if (bRestart)
			{
				int timeToWait = 1;

				updateConfig(ctx);

				Log.d(LOG_TAG, "calling restart()");
				i = restart(timeToWait);
				Log.d(LOG_TAG, "restart() returned: " + Integer.toString(i));
				// isRegReady reads these identity flags, so after a restart it reports not ready
				// until they are set again.
				h323Id.bAdded = false;
				h323Id.bReady = false;
				h323Id.bRegistered = false;

				sipId.bAdded = false;
				sipId.bReady = false;
				sipId.bRegistered = false;
			}
			else
			{
				// Order on cold start: construct, callbacks, license, bundled config, optional
				// external config, then updateConfig. This makes the preference values the last
				// ones written before start().
				i = super.construct();
				Log.d(LOG_TAG, "construct() returned: " + Integer.toString(i));
				this.setCallbacks(this);

				i = setLicenseBuffer(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, joveBuffer);
				Log.d(LOG_TAG, "veClient.setConfigParam(LicenseBuffer) returned: " + Integer.toString(i));
				i = setConfig(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, cfgBuffer);
				Log.d(LOG_TAG, "veClient.setConfig() returned: " + Integer.toString(i));
				if (sdcIniBuffer != null) {
					i = setConfig(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper, sdcIniBuffer);
					Log.d(LOG_TAG, "veClient.setConfig() returned: " + Integer.toString(i));
				}
				updateConfig(ctx);

				// Identities are not registered here; troubleNotifierEv calls regIdentities when
				// the started notification, code 2001, arrives.
				i = start();
				Log.d(LOG_TAG, "veClient.start() returned: " + Integer.toString(i));
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "AutoStart(" + bRestart + ") failed: " + e.getMessage());
		}

		return i;
	}

	/**
	 * Creates fresh H.323 and SIP identities and registers those in use: H.323 when compiled in,
	 * SIP only when a registrar is configured. If isRegReady already holds, the service is
	 * reported initialized at once; otherwise registeredEv or readyEv report it later. Returns the
	 * last register() result, or 0 after an exception.
	 */
	private int regIdentities()
	{
		int i = 0;

		try { 
			
			 // if given valid identity, try to register to the appropriate gatekeeper/server.
			h323Id = new	BeehdIdentity(this, RvV2oipRegType.H323);
			sipId  = new	BeehdIdentity(this, RvV2oipRegType.Sip);

			if (GlobalStorage.sCompileTimeCondition.isEnableH323()) {
				i = h323Id.register();
				Log.d(LOG_TAG, "h323Id.register() returned: " + Integer.toString(i));
			}
			if (m_bUseRegistrar)
			{
				i = sipId.register();
				Log.d(LOG_TAG, "sipId.register() returned: " + Integer.toString(i));

			}
			if (isRegReady())
			{
				mAppService.ServiceInitCompleted();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "regIdentities() failed: " + e.getMessage());
			i = 0;
		}

		return i;
	}

	/**
	 * Starts unregistering both identities. Termination is reported at once only when neither was
	 * registered; otherwise it is left to unregisteredEv. SIP unregistration is deferred when
	 * presence is on, the ASF client is logged in and asfStopPresence issues a logoff:
	 * AsfClntListener.onLogoff then clears m_bAsfClientLoggedIn and calls unregister again, and on
	 * that pass the SIP identity is unregistered. Returns the last unregister result.
	 */
	public int unregister()
	{
		Log.d(LOG_TAG, "unregister() started");
		boolean bWaitForUnreg = false;

		int i = 0;
		Log.d(LOG_TAG, "unregister() h32bR3Id.bRegistered=" + h323Id.bRegistered + " sipId.bRegistered= " + sipId.bRegistered + " m_bUseRegistrar=" + m_bUseRegistrar);
		if (h323Id.bRegistered)
		{
			bWaitForUnreg = true;
		}
		i = h323Id.unregister();
		Log.d(LOG_TAG, "h323Id.unregister() returned: " + Integer.toString(i));

		if (sipId.bRegistered)
		{
			bWaitForUnreg = true;
		}
		// Short-circuit order: asfStopPresence, which publishes OFFLINE and logs off, runs only
		// when presence is on and the ASF client is logged in.
		if (!m_bUsePresence || !m_bAsfClientLoggedIn || !asfStopPresence())
		{
			i = sipId.unregister();
			Log.d(LOG_TAG, "sipId.unregister() returned: " + Integer.toString(i));
		}

		if (!bWaitForUnreg) {
			mAppService.ServiceTermCompleted();
		}

		return i;
	}

	/**
	 * Removes the identities that are compiled in and were created, then destructs the engine. The
	 * null checks cover a destruct before the started notification ever ran regIdentities.
	 */
	public int destruct()
	{
		Log.d(LOG_TAG, "destruct() started");
		if (GlobalStorage.sCompileTimeCondition.isEnableH323() && h323Id != null) {
			int i = h323Id.remove();
			Log.d(LOG_TAG, "h323Id.remove() returned: " + Integer.toString(i));
		}
		if (GlobalStorage.sCompileTimeCondition.isEnableSip() && sipId != null) {
			int i = sipId.remove();
			Log.d(LOG_TAG, "sipId.remove() returned: " + Integer.toString(i));
		}
		return super.destruct();
	}

	public int ReStart(Context ctx)
	{
		return AutoStart(true, ctx);
	}

	/**
	 * Writes current preferences and stored account settings into engine configuration, one
	 * setConfigParam per key, for the system, network, security, audio, video, identity, NAT
	 * traversal and ASF groups. It also refreshes m_bUseRegistrar, m_bUsePresence, m_bUseIM and
	 * m_showCallInfo, which the registration, presence and call code read afterwards.
	 * setConfigParam results are ignored, and the method always returns 0.
	 */
	public int updateConfig(Context ctx) {
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeSystem,
				   "",
				   "applicationVersion",
				   mStorage.getAppVersion());

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeSystem,
				   "",
				   "deviceName",
				   Build.MODEL);

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeSystem,
				   "",
				   "ClientCloudId",
				   "Android_" + mStorage.getUsername());

		// The same chosen interface address is used for signaling and for RTP.
		String localAddr = GetLocalIpAddressForConfigureEngine();
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNetwork,
				   "",
				   "localAddress",
				   localAddr);

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNetwork,
				   "",
				   "localRtpAddress",
				   localAddr);

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeSecurity,
				   "",
				   "sip_tlsLocalAddresses",
				   LOCAL_IP_DEFAULT + ":5061");
		
		// Read here but written later as sAudSysDelay, with admin rather than developer
		// permission.
		String sAudSysDelay = GlobalStorage.mPrefs.getString("SystemDelay", "0");
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio,
				   "",
				   "bUseG722",
				   "1");

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio,
				   "",
				   "bUseG722p1",
				   "0");
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio,
				   "",
				   "bUseAMRNB",
				   "0");

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio,
				   "",
				   "bUseG729",
				   "0");
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeAdmin,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio,
				   "",
				   "sAudSysDelay",
				   ""+sAudSysDelay);
		
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio,
				   "",
				   "bUseAMRWB",
				   "0");

		String dtmfMode = GlobalStorage.mPrefs.getString("dtmfMode", "0");
		boolean bHearDtmf = GlobalStorage.mPrefs.getBoolean("hearDtmf", false);

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeAudio,
				   "",
				   "eDtmfMode",
				   dtmfMode);

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypePreferences,
				   "",
				   "bHearDtmf",
				   bHearDtmf ? "1" : "0");

		boolean bfcp = GlobalStorage.mPrefs.getBoolean("bfcpEnabled", true);
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypePreferences,
				   "",
				   "bfcpEnabled",
				   bfcp ? "1" : "0");

		boolean bfcpOnTcp = GlobalStorage.mPrefs.getBoolean("bfcpUseTcp", false);
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypePreferences,
				   "",
				   "bfcpUseTcp",
				   bfcpOnTcp ? "1" : "0");

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo,
				   "",
				   "bUseH263",
				   "0");

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo,
				   "",
				   "bUseH264",
				   "1");

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo,
				   "",
				   "bForceVfuInSignaling",
				   "1");

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo,
				   "",
				   "bForceVfuInMediaChannel",
				   "0");

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo,
				   "",
				   "maxTotalBandwidth",
				   "" + mStorage.getMaxTotalBandwidth());

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo,
				   "",
				   "videoMode",
				   "1");
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo,
				   "",
				   "eFecSupport",
				   "AUTO");

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo,
				   "",
				   "bEnableNetSense",
				   "0");
		boolean bEnableVideo = GlobalStorage.mPrefs.getBoolean("useVideo", true);
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo,
				   "",
				   "bEnableVideo",
				   bEnableVideo ? "1" : "0");
        
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo ,
				   "" ,
				   "bStopIncomingVideoOnMinBitrate" ,
				   "0");

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper ,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeVideo ,
				   "" ,
				   "bPerformBwScan" ,
				   "0");


		// H.323 identity and gatekeeper settings are written only when H.323 is compiled in;
		// otherwise earlier values stay in the engine.
		if (GlobalStorage.sCompileTimeCondition.isEnableH323()) {

			setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
					   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
					   "Identity-H323",
					   "identityUsername",
					   "" + mStorage.getH323Username());

			setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
					   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
					   "Identity-H323",
					   "phoneNumber",
					   mStorage.getE164PhoneNumber());

			setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
					   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNetwork,
					   "Identity-H323",
					   "h323_localSignalingPort",
					   "" + mStorage.getLocalSignalingPort());

			String gkIp = "";
			String gkPort = "" + 0;

			// The gatekeeper is cleared to an empty address and port 0 either when h323_useGK is
			// off or when the stored address equals LOCAL_IP_DEFAULT's value.
			boolean bUseGk = GlobalStorage.mPrefs.getBoolean("h323_useGK", true);
			if (bUseGk) {
				gkIp = mStorage.getGatekeeperIpAddress();
				gkPort = "" + mStorage.getGatekeeperPort();
			}	

			if (gkIp.contentEquals("0.0.0.0")) {
				gkIp = "";
				gkPort = "" + 0;
			}

			setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
					   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
					   "Identity-H323",
					   "usernameForAuth",
					   "" + mStorage.getH323UsernameAuth());

			setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
					   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
					   "Identity-H323",
					   "passwordForAuth",
					   "" + mStorage.getH323Password());

			setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
					   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
					   "Identity-H323",
					   "h323_gatekeeperAddress",
					   gkIp);

			setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
					   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
					   "Identity-H323",
					   "h323_gatekeeperPort",
					   gkPort);
		}

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
				   "Identity-Sip",
				   "identityUsername",
				   "" + mStorage.getUsername());

		boolean bUseTLS = mStorage.getUseSecureTransport();
		// The transport preference is written only without TLS; with TLS the earlier
		// sip_transportType value stays in the engine.
		if (!bUseTLS)
		{
			setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
					   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
					   "Identity-Sip",
					   "sip_transportType",
					   GlobalStorage.mPrefs.getString("sip_transportType", "UDP"));
		}

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
				   "Identity-Sip",
				   "sip_tlsRegisterMode",
				   bUseTLS ? "1" : "0");

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeSystem,
				   "",
				   "sip_sessionTimerExpires",
				   GlobalStorage.mPrefs.getString("sip_sessionTimerExpires", "1800"));

		String registrarIp = "";
		String registrarPort = "" + 0;

		// Refreshed here, so a restart picks up a changed preference before regIdentities or
		// register reads it.
		m_bUseRegistrar = GlobalStorage.mPrefs.getBoolean("sip_useRegistrar", false);
		if (m_bUseRegistrar)
		{
			registrarIp = mStorage.getRegistrarIp();
			registrarPort = "" + mStorage.getRegistrarPort();
		}

		Log.d(LOG_TAG, "updateConfig: m_bUseRegistrar=" + m_bUseRegistrar + " registrar: " + registrarIp + ":" + registrarPort);

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
				   "Identity-Sip",
				   "usernameForAuth",
				   "" + mStorage.getUsernameAuth());

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
				   "Identity-Sip",
				   "passwordForAuth",
				   "" + mStorage.getPassword());
				   
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
				   "Identity-Sip",
				   "sip_registrarAddress",
				   registrarIp);

		// The registrar port goes to the TLS key or the plain key depending on bUseTLS; the other
		// key is left untouched.
		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
				"Identity-Sip",
				bUseTLS ? "sip_registrarTlsPort" : "sip_registrarPort",
				registrarPort);

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
				   "Identity-Sip",
				   "sip_tlsRegisterMode",
				   bUseTLS ? "1" : "0");

		String outboundProxyIp = "";
		String outboundProxyPort = "" + 0;

		// With the proxy off, an empty address and port 0 are written, clearing any earlier proxy;
		// STUN below follows the same pattern.
		boolean bUseOutboundProxy = GlobalStorage.mPrefs.getBoolean("sip_useOutboundProxy", false);
		if (bUseOutboundProxy)
		{
			outboundProxyIp = mStorage.getOutboundProxyName();
			outboundProxyPort = "" + mStorage.getOutboundProxyPort();
			System.out.println("outboundProxyIp : " +outboundProxyIp +  ", " +  outboundProxyPort);
		}

		Log.d(LOG_TAG, "updateConfig: bUseOutboundProxy=" + bUseOutboundProxy + " proxy: " + outboundProxyIp + ":" + outboundProxyPort);

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
				   "Identity-Sip",
				   "sip_outboundProxyAddress",
				   outboundProxyIp);

		setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				   RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity,
				   "Identity-Sip",
				   "sip_outBoundProxyPort",
				   outboundProxyPort);
		
		String stunAddress = "";
		String stunPort = "" + 0;
		String stunUsername = "";
		String stunPassword = "";

		boolean bUseSTUN = GlobalStorage.mPrefs.getBoolean("sip_useStun", false);
		if (bUseSTUN)
		{
			stunAddress =  mStorage.getStunServerAddress();
			stunPort = ""+ mStorage.getStunServerPort();
			stunUsername = mStorage.getStunUsername();
			stunPassword = mStorage.getStunPassword();

			System.out.println("STUN server: " + stunAddress + ":" + stunPort + ", username: <" + stunUsername + ">");
		}

		Log.d(LOG_TAG, "updateConfig: bUseSTUN=" + bUseSTUN + " STUN server: " + stunAddress + ":" + stunPort + ", username: <" + stunUsername + ">");

		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal,
			"",
			"sip_stunServerAddress",
			stunAddress);
		
		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal,
			"",
			"sip_stunServerPort",
			stunPort);
		
		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal,
			"",
			"sip_stunUserName",
			stunUsername);

		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal,
			"",
			"sip_stunPassword",
			stunPassword);

		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal,
			"",
			"h323_natTraversalMode",
			GlobalStorage.mPrefs.getBoolean("h323_natTraversalMode", false) ? "1" : "0");

		String turnAddress = mStorage.getTurnServerAddress();
		String turnUsername = mStorage.getTurnUsername();
		String turnPassword = mStorage.getTurnPassword();

		boolean bUseTurn = GlobalStorage.mPrefs.getBoolean("sip_useTurn", false);
		boolean bUseICE = GlobalStorage.mPrefs.getBoolean("sip_iceEnabled", false);
		boolean bForceICE = GlobalStorage.mPrefs.getBoolean("sip_forceIce", false);

		Log.d(LOG_TAG, "updateConfig: bUseICE=" + bUseICE + " bForceICE=" + bForceICE + " TURN server: " + turnAddress + ", username: <" + turnUsername + ">");

		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal,
			"",
			"sip_iceEnabled",
			bUseICE ? "1" : "0");

		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal,
			"",
			"sip_forceIce",
			bForceICE ? "1" : "0");

		// Three TURN cases. Enabled with a real address writes the address and credentials.
		// Disabled clears only the address. Enabled with LOCAL_IP_DEFAULT's value writes nothing,
		// so earlier TURN values stay in place.
		if (bUseTurn && !turnAddress.contentEquals("0.0.0.0")) {

			setConfigParam(
				RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal,
				"",
				"sip_iceTurnServerAddress",
				turnAddress);
			
			setConfigParam(
				RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal,
				"",
				"sip_iceTurnServerUserName",
				turnUsername);

			setConfigParam(
				RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
				RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal,
				"",
				"sip_iceTurnServerPassword",
				turnPassword);
		}

		else if (!bUseTurn) {

			setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNatTraversal,
			"",
			"sip_iceTurnServerAddress",
			"");
		}

		m_bUsePresence = GlobalStorage.mPrefs.getBoolean("presenceEnabled", true);

		m_bUseIM = GlobalStorage.mPrefs.getBoolean("IMsgEnabled", false);

		boolean automat = GlobalStorage.mPrefs.getBoolean("automatic", true);

		Log.d(LOG_TAG, "updateConfig: IMsgEnabled=" + m_bUseIM + " presenceEnabled: " + m_bUsePresence);
		
		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeASF,
			"",
			"IMsgEnabled",
			m_bUseIM ? "1" : "0");

		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeASF,
			"",
			"presenceEnabled",
			m_bUsePresence ? "1" : "0");

		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeASF,
			"",
			"automatic",
			automat ? "1" : "0");

		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeASF,
			"",
			"presenceServerAddress",
			mStorage.getPresenceAddr());

		// aggregationProxy is "address:port" only when the XDM address is non-empty and not
		// LOCAL_IP_DEFAULT's value, otherwise empty; e.g. address "xdm" with port 8080 gives
		// "xdm:8080".
		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeASF,
			"",
			"aggregationProxy",
			( mStorage.getXDMAddr().length() > 0 && !mStorage.getXDMAddr().equals("0.0.0.0")) ? (mStorage.getXDMAddr()+":"+ String.valueOf(mStorage.getXDMPort())) : "");

		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeASF,
			"",
			"presenceServerPort",
			String.valueOf(mStorage.getPresencePort()));

		setConfigParam(
			RvV2oipClientPermissionType.RvV2oipPermissionTypeDeveloper,
			RvV2oipCfgGroupType.RvV2oipCfgGroupTypeASF,
			"",
			"xcapRoot",
			mStorage.getXDMRootDir());

		m_showCallInfo = GlobalStorage.mPrefs.getBoolean("showCallInfo", false);

		return 0;
	}

	
	/**
	 * Returns true only for a literal address: four dot-separated groups of one to three digits,
	 * or a bracketed form of letters, digits and colons, either one optionally followed by :port.
	 * Host names, whether or not they fit the name pattern, return false, as does anything else.
	 */
	public static boolean checkIp(String sip) 
	{
		if(sip.matches("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(:(\\d+))?") ||
			sip.matches("\\[([a-zA-Z0-9:]+)\\](:(\\d+))?"))
		{
			return true;
		}
		else if(sip.matches("([\\w\\.\\-]+)(:(\\d+))?")) 
		{
			return false;
		}
		else 
		{
			return false;
		}
	}
	
	/**
	 * Sends both stored window configurations to the engine again, preview first, and only while
	 * the video activity is using video.
	 */
	public void UpdateSurfaces()
	{
		if (GlobalStorage.bVideoActUseVideo)
		{
			Log.d(LOG_TAG, "UpdateSurfaces GlobalStorage.remoteWindowConfig ");
			setWindowConfig(GlobalStorage.previewWindowConfig);
			setWindowConfig(GlobalStorage.remoteWindowConfig);
		}
	}

	/**
	 * Null when no call is active, for instance after HoldRetrieve moved the only call into the
	 * held slot.
	 */
	public BeehdCall GetActiveCall()
	{
		return m_activeCall;
	}

	public BeehdCall GetIncomingCall()
	{
		return m_incomingCall;
	}

	public BeehdCall GetHeldCall()
	{
		return m_heldCall;
	}

	/**
	 * Handles an outgoing call started by the engine. Any current active call moves to the held
	 * slot without hold() being called on it, and a new SIP-bound BeehdCall takes the active slot.
	 * The call's app handle is linked back to the BeehdCall and returned to the engine. With the
	 * overlay on, it is toggled on the old call before the move and on the new call afterwards.
	 */
	@Override
	public RvHV2OIPCALLAPP newAutoOutgoingCall(RvHV2OIPCALL hCall, String destinationURI) {
		Log.d(LOG_TAG,"newAutoOutgoingCall start");
		if (m_activeCall != null) {
			if (m_showCallInfo)
				m_activeCall.ToggleCallInfoTask();
			m_heldCall = m_activeCall;
		}
		m_activeCall = new BeehdCall(mAppService, sipId);

		m_activeCall.setHandle(hCall);
		m_activeCall.getAppHandle().SetObject(m_activeCall);

		// The destination URI fills in the remote party only when the call does not already have
		// one.
		if(m_activeCall.remotePartyURI == null || m_activeCall.remotePartyURI == "")
			m_activeCall.remotePartyURI = destinationURI;
		
		if (m_showCallInfo)
			m_activeCall.ToggleCallInfoTask();

		Log.d(LOG_TAG,"newAutoOutgoingCall finish. ");
		
		return (m_activeCall.getAppHandle());
	}

	/**
	 * Creates the active call for an outgoing dial and picks the identity by URI scheme: "H323:"
	 * (case-sensitive) uses the H.323 identity, "SIP:" or "SIPS:" (any case) the SIP identity,
	 * each only when that protocol is compiled in. Returns 0 and replaces m_activeCall only when
	 * the call exists and construct() is non-null; otherwise returns -1 with the slot unchanged.
	 * An existing active call is only warned about, not held.
	 */
	public int callConstruct(String destinationURI) {
		int res = -1;

		Log.d(LOG_TAG, "callConstruct(" + destinationURI + ")");

		if (m_activeCall != null) {
			Log.w(LOG_TAG, "callConstruct(): activeCall != null");
		}

		BeehdCall call = null;
		try {
			if (destinationURI.startsWith(("H323:")) && GlobalStorage.sCompileTimeCondition.isEnableH323()) {
				call = new BeehdCall(mAppService, h323Id);
			}
			// Any exception here, including one from a null URI or one shorter than five
			// characters, is caught and leaves call null, so the result is -1.
			if ((destinationURI.substring(0, 4).equalsIgnoreCase("SIP:") || destinationURI.substring(0, 5).equalsIgnoreCase("SIPS:")) && GlobalStorage.sCompileTimeCondition.isEnableSip()) {
				call = new BeehdCall(mAppService, sipId);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "callConstruct(" + destinationURI + "): exception while trying to create activeCall object: " + e);
		}

		if (call == null) {
			Log.w(LOG_TAG, "callConstruct(" + destinationURI + "): failed to create activeCall object");
		} else if (call.construct() == null) {
			Log.w(LOG_TAG, "callConstruct(" + destinationURI + "): failed to construct() activeCall object");
		} else {
			m_activeCall = call;
			res = 0;
		}

		return res;
	}

	/**
	 * Written as the TLS local address and compared against server addresses (gatekeeper, TURN,
	 * XDM, presence), which are treated as not configured when they hold this value.
	 */
	private final String LOCAL_IP_DEFAULT = "0.0.0.0";

	/**
	 * Chooses the engine's local address from the device's interfaces. Names are relabelled by
	 * prepareNetworkNames, and the last name containing the stored address-type preference,
	 * compared case-insensitively, wins. When that leaves index 0, because nothing matched or the
	 * match was first, the last VPN-labelled entry is used if there is one. For example, with
	 * wlan0 then tun0 and a preference matching the Wi-Fi label, the match is at index 0, so the
	 * VPN entry at index 1 is returned.
	 */
	private String GetLocalIpAddressForConfigureEngine() {
		String storedAddressType = GlobalStorage.getLocalIpAddressPref();
		int selectedIndex = 0;

		// reading all local addresses
		ArrayList<String> names = new ArrayList<String> ();
		CharSequence[] entries = NetworkUtils.getLocalIpAddresses(names);
		prepareNetworkNames(names, entries);

		// pick up relevant network type from the list
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).toLowerCase().contains(storedAddressType.toLowerCase())) {
				selectedIndex = i;
			}
		}

		if (selectedIndex == 0) {
			int vpnIndex = -1;

			// no relevant network type selected, check VPN
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).toLowerCase().contains(mAppService.getApplicationContext().getString(R.string.networkVPN).toLowerCase())) {
					vpnIndex = i;
				}
			}

			if (vpnIndex > -1) {
				// VPN is on, use VPN
				return entries[vpnIndex].toString();
			}
		}

		return entries[selectedIndex].toString();
	}

	/**
	 * Replaces each raw interface name in place with "address (label)", choosing the label by name
	 * prefix: auto, wlan, rmnet, or tun/ppp. Any other name gets the unlocalized "(Other)". names
	 * and entries must be parallel, with entries at least as long as names.
	 */
	private void prepareNetworkNames(ArrayList<String> names, CharSequence[] entries) {
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			if (name.equals("auto")) {
				names.set(i, formatNetworkAddress(entries[i], R.string.networkTypeAuto));
			}
			else if (name.startsWith("wlan")) {
				names.set(i, formatNetworkAddress(entries[i], R.string.networkWifi));
			}
			else if (name.startsWith("rmnet")) {
				names.set(i, formatNetworkAddress(entries[i], R.string.networkSim));
			}
			else if (name.startsWith("tun") || name.startsWith("ppp")) {
				names.set(i, formatNetworkAddress(entries[i], R.string.networkVPN));
			}
			else {
				names.set(i, entries[i].toString() + " (Other)");
			}
		}
	}

	private String formatNetworkAddress (CharSequence address, int networkTypeStringId) {
		return address + " (" + mAppService.getApplicationContext().getString(networkTypeStringId) + ")";
	}

	/**
	 * Dials on the call prepared by callConstruct. The history entry is recorded first, so even a
	 * dial without a constructed call appears as outgoing. A negative dial result hides both video
	 * windows when video is in use, destructs and releases the call, and empties the active slot;
	 * on success the overlay is turned on if enabled. Returns the dial result, or -1 without a
	 * constructed call.
	 */
	public int callDial(String destinationURI, boolean bAuthentication, boolean bEncryption, boolean bForceNoIce, boolean bForceNoBfcp, boolean bForceBfcpOnTcp, boolean bUseTlsSipScheme) {
		Log.d(LOG_TAG, "callDial(" + destinationURI + ") bAuthentication=" + bAuthentication + " bEncryption=" + bEncryption +
			" bForceNoIce=" + bForceNoIce + " bForceNoBfcp=" + bForceNoBfcp + " bForceBfcpOnTcp=" + bForceBfcpOnTcp +
			" bUseTlsSipScheme=" + bUseTlsSipScheme);

		mStorage.historyListNewEntry(destinationURI, null, GlobalStorage.CallType.Outgoing);

		int res = -1;
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			Log.e(LOG_TAG, "Dial() failed - call was not constructed");
			return res;
		} else {
			res = call.dial(destinationURI, bAuthentication, bEncryption, bForceNoIce, bForceNoBfcp, bForceBfcpOnTcp, bUseTlsSipScheme);
			Log.d(LOG_TAG, "call.dial() returned: " + Integer.toString(res));
			if (res < 0) {
				if (GlobalStorage.bVideoActUseVideo) {
					GlobalStorage.previewWindowConfig.SetRvV2oipClientWindowConfig(RvV2oipClientWinType.Local, false, 0, 0, 0, 0, 0, 0, null);
					setWindowConfig(GlobalStorage.previewWindowConfig);
					GlobalStorage.remoteWindowConfig.SetRvV2oipClientWindowConfig(RvV2oipClientWinType.Remote, false, 0, 0, 0, 0, 0, 0, null);
					setWindowConfig(GlobalStorage.remoteWindowConfig);
				}
				call.destruct();
				call.release();
				m_activeCall = null;
			} else if (m_showCallInfo)
				call.ToggleCallInfoTask();

			return res;
		}
	}

	/**
	 * Answers the pending incoming call and holds any active call first, so only one call stays
	 * active; a call already in the held slot is overwritten there. With no incoming call and no
	 * active or held call either, clients are told to close the video activity. Every no-incoming
	 * case returns -1. Video direction is sent to the UI before answer(), using the direction the
	 * call already carries.
	 */
	public int callAnswer() {
		int res = -1;
		BeehdCall call = m_incomingCall;
		if (m_incomingCall == null) {
			Log.e(LOG_TAG, "callAnswer() m_incomingCall == null");
			if (m_activeCall == null && m_heldCall == null) {
				Log.i(LOG_TAG, " closing video activity prevent stuck");
				mAppService.SendMessageToClients(AppService.MSG_CLOSE_VIDEO_ACTIVITY, 0, 0, null);
				Log.i(LOG_TAG, "Sent MSG_CLOSE_VIDEO_ACTIVITY");
			}
			return res;
		} else {
			// The incoming slot is cleared before answer() runs, so it is empty whatever answer()
			// returns.
			m_incomingCall = null;
			// hold current
			BeehdCall prevActiveCall = m_activeCall;
			if (m_activeCall != null) {
				if (m_showCallInfo)
					prevActiveCall.ToggleCallInfoTask();
				prevActiveCall.hold();
				m_heldCall = prevActiveCall;
				m_activeCall = null;
			}

			m_activeCall = call;
			mAppService.UpdateVideoDirection(m_activeCall.eVideoDirection);

			res = call.answer();
			Log.d(LOG_TAG, "call.answer() returned: " + Integer.toString(res));

			if (m_showCallInfo)
				call.ToggleCallInfoTask();

			return res;
		}
	}

	/**
	 * Drops the active call, or the held call when none is active, and returns -1 when both slots
	 * are empty. The held slot is cleared here at once, while the active slot is not cleared here.
	 */
	public int callDisconnect() {
		BeehdCall call;
		int res;
		
		call = m_activeCall;
		
		if (m_activeCall == null) {
			
			if (m_heldCall == null) {
				Log.e(LOG_TAG, "callDisconnect() m_activeCall == null");
				return -1;
			}
			call = m_heldCall;
			Log.d(LOG_TAG, "callDisconnect() m_activeCall == null, disconnecting held call instead");
			m_heldCall = null;

		}
		res = call.drop();
		
		Log.d(LOG_TAG, "call.drop() returned: " + Integer.toString(res));
		return res;
	}



	/**
	 * Empties only the first slot found holding this call, checked in the order active, incoming,
	 * held; a call held in no slot is ignored.
	 */
	public void Clear(BeehdCall call) {
		if (m_activeCall == call) {
			m_activeCall = null;
		}
		else if (m_incomingCall == call) {
			m_incomingCall = null;
		}
		else if (m_heldCall == call) {
			m_heldCall = null;
		}
	}

	/**
	 * Rejects the pending incoming call with the given reason; the incoming slot is not cleared
	 * here.
	 */
	public int Reject(int reason) {
		int res = -1;
		BeehdCall call;
		call = m_incomingCall;
		if (m_incomingCall == null) {
			Log.e(LOG_TAG, "Reject() beehdCall == null");
			return res;
		}
		else
		{
			res = call.reject(reason);
			return res;
		}
	}

	/**
	 * This and the similar helpers below (Mute, SwitchCamera, SetBitrate, userData,
	 * SetMutePicture, CaptureScreen, Speaker) act only on the active call and return -1 without
	 * one; held and incoming calls are never targeted.
	 */
	public int SendDTMF(char digit, int mode) {
		int res = -1;
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			Log.e(LOG_TAG, "SendDTMF() beehdCall == null");
			return res;
		}
		else
		{
			Log.d(LOG_TAG, "SendDTMF(" + digit + ")");
			res = call.sendDTMF(digit, mode);
			return res;
		}
	}

	/**
	 * Flips the overlay flag even when there is no active call, so the new setting applies to the
	 * next call that becomes active; in that case -1 is returned.
	 */
	public int ToggleCallInfoTask()
	{
		m_showCallInfo = !m_showCallInfo;
		int res = -1;
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			Log.e(LOG_TAG, "ToggleCallInfoTask() beehdCall == null");
			return res;
		}
		else
		{
			res = call.ToggleCallInfoTask();
			Log.d(LOG_TAG, "call.ToggleCallInfoTask() returned: " + Integer.toString(res));
			return res;
		}
	}

	/**
	 * bEnable is unboxed and logged through toString, so it must not be null.
	 */
	public int Mute(RvV2oipMediaType mediaType, Boolean bEnable)
	{
		int  res = -1;
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			Log.e(LOG_TAG, "Mute() beehdCall == null");
			return res;
		}
		else
		{
			Log.d(LOG_TAG, "Mute(" + mediaType.toString() + ", " + bEnable.toString() + ")");
			res = call.mute(mediaType, bEnable.booleanValue());
			return res;
		}
	}

	public int SwitchCamera(int id) {
		int res = -1;
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			Log.e(LOG_TAG, "SwitchCamera() beehdCall == null");
			return res;
		}
		else
		{
			Log.d(LOG_TAG, "SwitchCamera(" + id + ")");
			res = call.switchCamera(id);
			return res;
		}
	}

	public int SetBitrate(RvV2oipMediaType e_MT, RvV2oipMediaDirection e_MD, int newMaxAllowedBitrate)
	{
		int res = -1;
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			Log.e(LOG_TAG, "SetBitrate() beehdCall == null");
			return res;
		}
		else
		{
			Log.d(LOG_TAG, "SetBitrate(" + e_MT + " " + e_MD + ", " + newMaxAllowedBitrate + ")");
			res = call.setBitrate(e_MT, e_MD, newMaxAllowedBitrate);
			return res;
		}
	}

	public int userData(byte[] data) {
		int res = -1;
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			Log.e(LOG_TAG, "userInput() beehdCall == null");
			return res;
		}
		else
		{
			// The payload is logged after decoding with the default charset, then sent unchanged.
			Log.d(LOG_TAG, "userData(" + new String(data) + ")");
			res = call.sendUserData(data);
			return res;
		}
	}

	/**
	 * Returns false when there is no active call, which callers cannot tell apart from a false
	 * answer by the call.
	 */
	public boolean getMuteInfo(RvV2oipMediaType mediaType, RvV2oipMediaDirection mediaDirection) {
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			return false;
		}
		else
		{
			return call.getMuteInfo(mediaType, mediaDirection);
		}
	}

	public int SetMutePicture(String pictureFilePath)
	{
		int res = -1;
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			Log.e(LOG_TAG, "SetMutePicture() beehdCall == null");
			return res;
		}
		else
		{
			Log.d(LOG_TAG, "SetMutePicture(" + pictureFilePath + ")");
			res = call.setMutePicture(pictureFilePath);
			return res;
		}
	}

	public int CaptureScreen(int side, String captureFilePath)
	{
		int res = -1;
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			Log.e(LOG_TAG, "CaptureScreen() beehdCall == null");
			return res;
		}
		else
		{
			Log.d(LOG_TAG, "CaptureScreen(" + captureFilePath + ")");
			res = call.captureScreen(side, captureFilePath);
			return res;
		}
	}

	/**
	 * bEnable must not be null; the log line already calls toString on it.
	 */
	public int Speaker(Boolean bEnable)
	{
		int res = -1;
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			Log.e(LOG_TAG, "Speaker() beehdCall == null");
			return res;
		}
		else
		{
			Log.d(LOG_TAG, "Speaker(" + bEnable.toString() + ")");
			res = call.speaker(bEnable);
			return res;
		}
	}

	/**
	 * Unlike the helpers above, this and ReduceToAudio return 0, not -1, when no call is active.
	 */
	public int StartMyVideo()
	{
		return m_activeCall != null ? m_activeCall.startMyVideo() : 0;
	}

	public int ReduceToAudio()
	{
		return m_activeCall != null ? m_activeCall.reduceToAudio() : 0;
	}

	/**
	 * Three cases. Only an active call: hold it into the held slot. Only a held call: make it
	 * active and unhold it. Both: swap them, holding the active call before unholding the held
	 * one. Video direction is sent for whichever call becomes active, and the overlay moves from
	 * the old active call to the new one. Always returns 0, including when there is no call.
	 */
	public int HoldRetrieve() {
		Log.d(LOG_TAG, "HoldRetrieve()");
		BeehdCall activeCall = m_activeCall;
		BeehdCall heldCall = m_heldCall;

		if (m_activeCall != null && m_heldCall == null) {
			Log.d(LOG_TAG, "HoldRetrieve() holding active call " + activeCall);
			if (m_showCallInfo)
				activeCall.ToggleCallInfoTask();
			activeCall.hold();
			m_heldCall = m_activeCall;
			m_activeCall = null;
		}
		else if (m_activeCall == null && m_heldCall != null) {
			Log.d(LOG_TAG, "HoldRetrieve() retrieving held call " + heldCall);
			m_activeCall = m_heldCall;
			mAppService.UpdateVideoDirection(m_activeCall.eVideoDirection);
			heldCall.unhold();
			m_heldCall = null;

			if (m_showCallInfo)
				heldCall.ToggleCallInfoTask();
		}
		else if (m_activeCall != null && m_heldCall != null) {
			Log.d(LOG_TAG, "HoldRetrieve() switching from active call + " + activeCall + " to  held call " + heldCall);
			if (m_showCallInfo)
				activeCall.ToggleCallInfoTask();
			m_activeCall = heldCall;
			m_heldCall = activeCall;
			activeCall.hold();
			heldCall.unhold();
			mAppService.UpdateVideoDirection(m_activeCall.eVideoDirection);
			if (m_showCallInfo)
				heldCall.ToggleCallInfoTask();
		} 
		else {
			Log.d(LOG_TAG, "HoldRetrieve() active " + m_activeCall + ", held " + m_heldCall + ", nothing to do");
		}
		return 0;
	}


	/**
	 * Logs and returns 0; no call or engine state is touched.
	 */
	public int End()
	{
		Log.d(LOG_TAG, "End()");
		return 0;
	}

	// RvV2oipClientCb implementation
	public void registeredEv(RvV2oipClient eClient, RvV2oipRegType regType, boolean isSuccess) {
		// Handles one protocol's registration result. On success it sets the global flags; for SIP
		// it also stores the engine's real registration address and starts the ASF client and
		// presence, and for H.323 it adopts the gatekeeper's E.164 number when one is supplied. On
		// failure it sets the error flag and still refreshes the SIP address. Every result then
		// notifies the UI and reports initialization once isRegReady holds, which can happen more
		// than once.
		if (isSuccess) {
			Log.d(LOG_TAG, "registeredEv():VEClient passed remote registration(type=" + regType + ") Successfully");
			if (regType == RvV2oipRegType.Sip)
			{
				GlobalStorage.bRegisteredToSip = true;
				GlobalStorage.bSipError = false;
				mStorage.setStunResolvedAddress(getConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeAdmin, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNetwork, "sip_realRegistrationAddress",""));
				// asfClientStart runs first, because asfStartPresence does nothing unless provider
				// 1 already has a client.
				asfClientStart();
				asfStartPresence();
				mAppService.showLocalizedNotificationText(R.string.sip_registration_succeeded);
			}
			if (regType == RvV2oipRegType.H323)
			{
				GlobalStorage.bRegisteredToH323 = true;
				GlobalStorage.bH323Error = false;
				Log.d(LOG_TAG,"GateKeeperId=" + h323Id.getInfo().getGateKeeperID());
				Log.d(LOG_TAG,"GateKeeperE164=" + h323Id.getInfo().getGateKeeperE164());

				mAppService.showLocalizedNotificationText(R.string.h323_registration_succeeded);

				if (h323Id.getInfo().getGateKeeperE164().length() != 0)
					GlobalStorage.setE164PhoneNumber(h323Id.getInfo().getGateKeeperE164());

			}
		} else {
			Log.d(LOG_TAG, "registeredEv():VEClient failed remote registration(type=" + regType + ")");
			if (regType == RvV2oipRegType.Sip)
			{
				GlobalStorage.bRegisteredToSip = false;
				GlobalStorage.bSipError = true;
                                mStorage.setStunResolvedAddress(getConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeAdmin, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNetwork, "sip_realRegistrationAddress",""));
				mAppService.showLocalizedNotificationText(R.string.sip_registration_failed);
			}
			if (regType == RvV2oipRegType.H323)
			{
				GlobalStorage.bRegisteredToH323 = false;
				GlobalStorage.bH323Error = true;
				mAppService.showLocalizedNotificationText(R.string.h323_registration_failed);
			}
		}

		mAppService.NotifyRegState();
		if (isRegReady()) {
			mAppService.ServiceInitCompleted();
		}
	}

	/**
	 * Clears the registration and error flags for the protocol, and a SIP unregistration also
	 * stops presence. Termination is reported unless an added H.323 identity is still being
	 * removed or an added SIP identity is in use with a registrar. For example, with h323Id added
	 * but not removing and the registrar off, both tests pass and ServiceTermCompleted is called.
	 */
	public void unregisteredEv(RvV2oipClient eClient, RvV2oipRegType regType) {
		Log.d(LOG_TAG, "unregisteredEv(): unregistered(type=" + regType + ") Successfully");
		if (regType == RvV2oipRegType.Sip)
		{
			GlobalStorage.bRegisteredToSip = false;
			GlobalStorage.bSipError = false;
            mStorage.setStunResolvedAddress(getConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeAdmin, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNetwork, "sip_realRegistrationAddress",""));
			// With presence enabled, this publishes OFFLINE, clears watched contacts and logs off
			// the ASF client if there is one.
			asfStopPresence();
			mAppService.showLocalizedNotificationText(R.string.sip_unregistered);
		}
		if (regType == RvV2oipRegType.H323)
		{
			GlobalStorage.bRegisteredToH323 = false;
			GlobalStorage.bH323Error = false;
			mAppService.showLocalizedNotificationText(R.string.h323_unregistered);
		}

		mAppService.NotifyRegState();
	
		if (!(h323Id.bAdded && h323Id.bRemoving) && !(sipId.bAdded && m_bUseRegistrar))
		{
			mAppService.ServiceTermCompleted();
		}
	}

	/**
	 * An identity becoming ready may complete initialization; regType is only logged.
	 */
	public void readyEv(RvV2oipClient eClient, RvV2oipRegType regType) {
		Log.d(LOG_TAG, "readyEv(type=" + regType + ")");
		if (isRegReady()) {
			mAppService.ServiceInitCompleted();
		}

	}

	/**
	 * Forwards the engine's contact-added event to AppService with the contact's id and display
	 * name.
	 */
	public void contactAddedEv(RvV2oipClient eClient, RvAsfContact contact) {
		Log.d(LOG_TAG, "contactAddedEv()");
		mAppService.contactAdded(contact.getUserId(),contact.getDisplayName());
		return;
	}

	/**
	 * On interface removal it saves the current registration flags in the statics, marks both
	 * protocols unregistered, and tears down every call: active or held through callDisconnect,
	 * any remaining held call, and the incoming call rejected with 603. On interface addition the
	 * saved flags are restored, without registering again here. Exceptions are logged rather than
	 * passed back to the engine.
	 */
	@Override
	public void onNetworkInterfaceChangeEv(RvV2oipClient eClient, String address, RvV2oipClientNetworkInterfaceChangeType state, boolean isInterfaceInUse, boolean doAutoRegister)
	{
		try {
			Log.d(LOG_TAG, "onNetworkInterfaceChangeEv() address=" + address + " state=" + state.name() + " isInterfaceInUse=" + isInterfaceInUse+" doAutoRegister="+doAutoRegister);
			if (state == RvV2oipClientNetworkInterfaceChangeType.RvV2oipInterfaceRemoved )
			{
				lastRemovedAddress = address;
				bRegisteredToSip = GlobalStorage.bRegisteredToSip;
				bRegisteredToH323 = GlobalStorage.bRegisteredToH323;
				GlobalStorage.bRegisteredToSip = false;
				GlobalStorage.bRegisteredToH323 = false;
				mAppService.NotifyRegState();
				// With only a held call, callDisconnect drops it and clears m_heldCall, so the
				// held check that follows is false and that call is not dropped twice.
				callDisconnect();
				// The active call stays set until its drop is reported, so another call, held,
				// is dropped directly.
				if (m_heldCall != null)
					m_heldCall.drop();
				Reject(603);
				mAppService.SendMessageToClients(AppService.MSG_CLOSE_VIDEO_ACTIVITY, 1, 0, null);
			}
			else if (state == RvV2oipClientNetworkInterfaceChangeType.RvV2oipInterfaceAdded )
			{
				// Restores the flags saved at removal; if no removal was seen, the static
				// defaults, false, are written.
				GlobalStorage.bRegisteredToSip = bRegisteredToSip;
				GlobalStorage.bRegisteredToH323 = bRegisteredToH323;
				mAppService.NotifyRegState();
			}
		} catch (Exception ex){
			Log.e(LOG_TAG, "onNetworkInterfaceChangeEv failed:" + ex);
		}       
	}

	/**
	 * Every notification is first shown as localized text and added to the events list with its
	 * code, severity and suggested action. The switch then handles the codes that change state.
	 * 2001, 2005 and 2006 (logged as started, restarted, refreshed) clear the closing, restarting
	 * and refreshing flags, and only 2001 initializes the IOT manager and registers identities.
	 * Video upgrade and downgrade codes notify the UI and update the active call's direction and
	 * type, and all other codes get only the display and event entry.
	 */
	@Override
	public void troubleNotifierEv(RvV2oipClient eClient, RvV2oipClientNotifierData notifierData) {
		Log.d(LOG_TAG, "troubleNotifierEv() code=" + notifierData.getNotificationCode());

		mAppService.showLocalizedNotificationText(notifierData.getNotificationCodeId());
		mStorage.eventsListNewEntry(new Date(), notifierData.getNotificationCode(), notifierData.getNotificationSeverity(), mAppService.getLocalizedNotificationText(notifierData.getNotificationCodeId()), notifierData.getSuggestedAction());
		switch(notifierData.getNotificationCode()) {
		case 2001: {
			Log.i(LOG_TAG, "RV_V2OIP_NOTIFICATION_CODE_STARTED");
			mStorage.setIsClosing(false);
			mStorage.setIsRestarting(false);
			mStorage.setIsRefreshing(false);
			String  iotBuffer = rawFileToString(R.raw.iot);
			// The IOT resource is passed to iotMgrInit before identities are registered.
			iotMgrInit(iotBuffer);

			int i = regIdentities();
			Log.d(LOG_TAG, "RV_V2OIP_NOTIFICATION_CODE_STARTED: regIdentities() returned: " + Integer.toString(i));
			break;
		}
		// Reports initialization failure and clears only the closing flag; the restarting and
		// refreshing flags are left as they are.
		case 2503:
		case 2509: {
			mAppService.ServiceInitFailed();
			mStorage.setIsClosing(false);
			break;
		}
		case 2005:
		{
			Log.i(LOG_TAG, "RV_V2OIP_NOTIFICATION_CODE_RESTARTED");
			mStorage.setIsRestarting(false);
			mStorage.setIsRefreshing(false);
			mStorage.setIsClosing(false);
			break;
		}
		case 2006:
		{
			Log.i(LOG_TAG, "RV_V2OIP_NOTIFICATION_CODE_REFRESHED");
			mStorage.setIsRestarting(false);
			mStorage.setIsRefreshing(false);
			mStorage.setIsClosing(false);
			break;
		}
		case 2017:
		{
			Log.i(LOG_TAG, "RV_V2OIP_NOTIFICATION_CODE_STUN_PUBLIC_ADDRESS_OK");
			break;
		}
		// This STUN group clears the stored resolved address and reports video downgraded with
		// direction NONE.
		case 2528:
		case 2529:
		case 2538:
		case 2539:
		case 2540:
		case 2541:
			Log.i(LOG_TAG, "RV_V2OIP_NOTIFICATION_CODE_STUN_ " + "2528-2541 ");
			mStorage.setStunResolvedAddress("");
			mAppService.NotifyCallVideoDowngraded(RvV2oipMediaDirection.NONE);
			break;
		// These two set only the protocol error flag; registration flags are left unchanged.
		case 2530:
			GlobalStorage.bSipError = true;
			break;
		case 2531:
			GlobalStorage.bH323Error = true;
			break;
		case 2525:
		{
			Log.i(LOG_TAG, "RV_V2OIP_NOTIFICATION_CODE_NO_MATCHING_VIDEO 2525");
			mAppService.NotifyCallVideoDowngraded(RvV2oipMediaDirection.NONE);
			break;
		}
		case 2029:
			Log.i(LOG_TAG, "CALL_UPGRADED_TO_VIDEO");
			mAppService.NotifyCallVideoUpgraded(CallVideoDirection.InOut);
			if (m_activeCall != null) {
				m_activeCall.eVideoDirection = CallVideoDirection.InOut;
				m_activeCall.eCallType = RvV2oipCallType.RvV2oipCallTypeVideo;
			}
			break;
		case 2030:
			Log.i(LOG_TAG, "CALL_UPGRADED_TO_VIDEO_SEND_ONLY");
			mAppService.NotifyCallVideoUpgraded(CallVideoDirection.OutOnly);
			if (m_activeCall != null) {
				m_activeCall.eVideoDirection = CallVideoDirection.OutOnly;
				m_activeCall.eCallType = RvV2oipCallType.RvV2oipCallTypeVideo;
			}
			break;
		case 2028:
			Log.i(LOG_TAG, "CALL_UPGRADED_TO_VIDEO_RECV_ONLY");
			mAppService.NotifyCallVideoUpgraded(CallVideoDirection.InOnly);
			if (m_activeCall != null) {
				m_activeCall.eVideoDirection = CallVideoDirection.InOnly;
				m_activeCall.eCallType = RvV2oipCallType.RvV2oipCallTypeVideo;
			}
			break;
		case 2020:
			Log.i(LOG_TAG, "CALL_DOWNGRADED_TO_AUDIO_ONLY");
			mAppService.NotifyCallVideoDowngraded(RvV2oipMediaDirection.NONE);
			if (m_activeCall != null) {
				m_activeCall.eVideoDirection = CallVideoDirection.None;
				m_activeCall.eCallType = RvV2oipCallType.RvV2oipCallTypeAudio;
			}
			break;
		// Partial downgrades change only the video direction; eCallType stays video.
		case 2021:
			Log.i(LOG_TAG, "CALL_DOWNGRADED_TO_VIDEO_SEND_ONLY");
			mAppService.NotifyCallVideoDowngraded(RvV2oipMediaDirection.TRANSMITTER);
			if (m_activeCall != null) {
				m_activeCall.eVideoDirection = CallVideoDirection.OutOnly;
			}
			break;
		case 2022:
			Log.i(LOG_TAG, "CALL_DOWNGRADED_TO_VIDEO_RECV_ONLY");
			mAppService.NotifyCallVideoDowngraded(RvV2oipMediaDirection.RECEIVER);
			if (m_activeCall != null) {
				m_activeCall.eVideoDirection = CallVideoDirection.InOnly;
			}
			break;
		case 2026:
			Log.i(LOG_TAG, "RV_V2OIP_NOTIFICATION_LOCAL_INTERFACE_CHANGE_NOTIFICATION");
			mStorage.setStunResolvedAddress(getConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeAdmin, RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNetwork, "sip_realRegistrationAddress",""));
			break;
		default:
			break;
		}
	}

	/**
	 * This and the next four callbacks only log: window configuration, app config parameter and
	 * rejected-call events are not acted on.
	 */
	@Override
	public void setVideoWindowEv(RvV2oipClient eClient, RvV2oipClientWindowConfig windowConfig)
	{
		Log.d(LOG_TAG, "setVideoWindowEv()");
	}     
	
	@Override
	public void setExternalVideoWindowsControlEv(RvV2oipClient eClient, boolean enable)
	{
		Log.d(LOG_TAG, "setExternalVideoWindowsControlEv()");
	}
	
	@Override
	public void setAppCfgParamEv(RvV2oipClient eClient, RvV2oipClientPermissionType permissionType, RvV2oipCfgParamObj paramData)
	{
		Log.d(LOG_TAG, "setAppCfgParamEv()");
	}
	
	@Override
	public void getAppCfgParamsEv(RvV2oipClient eClient, RvV2oipClientPermissionType permissionType, RvV2oipCfgParamObj[] aValues)
	{
		Log.d(LOG_TAG, "getAppCfgParamsEv()");
	}
	
	@Override
	public void callRejectedEv(RvV2oipClient eClient, RvV2oipCallSignalingInfo remotePartyInfo, RvV2oipCallRejectReason reason)
	{
		Log.d(LOG_TAG, "callRejectedEv()");
	}

	/**
	 * Decides whether to accept an incoming call offered by the engine. In this order, it rejects
	 * when another incoming call is pending, video test mode is on, the service is restarting,
	 * closing or refreshing, the audio mode is not normal, or the protocol is neither H.323 nor
	 * SIP. A rejected call is shown as missed, added to history with the protocol's URI prefix,
	 * and null is returned. An accepted call is stored in the incoming slot with its protocol and
	 * returned; an active or held call never causes rejection.
	 */
	@Override
	public RvV2oipCall callNewEv(RvV2oipIncomingCallParams newEvParams) {
		Log.d(LOG_TAG, "newEv():");

		BeehdCall call = null;
		boolean bReject = false;

		if (m_incomingCall != null) {
			Log.d(LOG_TAG, "newEv(): already handling incoming call, rejecting");
			bReject = true;
		} else if (GlobalStorage.getVideoTestMode()) {
			Log.d(LOG_TAG, "newEv(): reject call while in video test mode");
			bReject = true;
		} else if (mStorage.getIsRestarting() || mStorage.getIsClosing() || mStorage.getIsRefreshing()) {
			Log.d(LOG_TAG, "newEv(): reject call while in restarting process");
			bReject = true;
		} else {
			AudioManager audioManager = (AudioManager)this.mAppService.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
				Log.d(LOG_TAG, "newEv(): reject call while another app holds audio");
				bReject = true;
			} else {
				// handle the new incoming call
				if (newEvParams.getCallProtocol() == RvV2oipCallProtocol.H323_CALL) {
					m_incomingCall = new BeehdCall(mAppService, h323Id);
				}

				if (newEvParams.getCallProtocol() == RvV2oipCallProtocol.SIP_CALL) {
					m_incomingCall = new BeehdCall(mAppService, sipId);
				}

				if (m_incomingCall == null) {
					Log.e(LOG_TAG, "newEv(): no more beehd application calls, rejecting");
					bReject = true;
				}
			}
		}

		if (bReject) {
			mAppService.showLocalizedNotificationText(R.string.missed_call);
			mStorage.historyListNewEntry(newEvParams.getCallProtocol().getUriPrefix() + newEvParams.getRemotePartyURI(), newEvParams.getRemoteDisplayName(), GlobalStorage.CallType.Missed);
			call = null;
		} else {
			m_incomingCall.eCallProtocol = newEvParams.getCallProtocol();
			Log.d(LOG_TAG, "newEv(): incoming call Protocol: " + newEvParams.getCallProtocol());
			Log.d(LOG_TAG, "newEv(): allocated application call");

			call = m_incomingCall;
		}
		return call;
	}

	/**
	 * Handles a dial request from the open API. It prefixes src with "H323:", "sip:" or "sips:"
	 * (when secure) according to protocolType, constructs the active call, and hands the URI to
	 * AppService. When protocolType contains both names, SIP wins because it is tested last. When
	 * it names no enabled protocol, destinationURI stays null, callConstruct fails inside its try,
	 * and null is returned. The uppercase "H323:" matches the case-sensitive test in
	 * callConstruct.
	 */
	@Override
	public RvV2oipCall openApiCallDialEv(String src, String callType, boolean secure, String protocolType)
	{
		Log.d(LOG_TAG, "openApiCallDialEv(" + src + ", " + callType + ", " + protocolType + ", " + secure + ")");

		String destinationURI = null;

		if(protocolType.toLowerCase(Locale.ROOT).contains("h323") && GlobalStorage.sCompileTimeCondition.isEnableH323()) {
			destinationURI = "H323:" + src;
		}
		if(protocolType.toLowerCase(Locale.ROOT).contains("sip") && GlobalStorage.sCompileTimeCondition.isEnableSip()) {
			if (secure)
			{
				destinationURI = "sips:" + src;
			}
			else
			{
				destinationURI = "sip:" + src;
			}
		}

		int res = callConstruct(destinationURI);
		if (res < 0)
		{
			Log.e(LOG_TAG, "new BeehdCall(" + protocolType + ") failed");
			return null;
		}
		else
		{
			GlobalStorage.bVideoActUseVideo = GlobalStorage.sCompileTimeCondition.isEnableVideo() && callType.toLowerCase(Locale.ROOT).contains("video");
			//Call open app api handle
			mAppService.OpenApiCallDial(destinationURI, secure);
			Log.d(LOG_TAG, "openApiCallDialEv()=" + m_activeCall);
			return m_activeCall;
		}
	}

	/**
	 * True when every identity that must register is ready: H.323 unless it is not compiled in,
	 * and SIP unless it is not compiled in or no registrar is used. For example, H.323 compiled in
	 * but not ready gives false whatever the state of SIP.
	 */
	private boolean isRegReady()
	{
		return (h323Id.bReady || !GlobalStorage.sCompileTimeCondition.isEnableH323()) &&
			(sipId.bReady || !GlobalStorage.sCompileTimeCondition.isEnableSip() || !m_bUseRegistrar);
	}

	/**
	 * Refreshes registration for the identities in use, selected as in regIdentities. Returns the
	 * SIP result when a registrar is used, else the H.323 result, else 0.
	 */
	public int register()
	{
		int i = 0;
		if (GlobalStorage.sCompileTimeCondition.isEnableH323()) {
			i = h323Id.registerRefresh();
			Log.d(LOG_TAG, "h323Id.register() returned: " + Integer.toString(i));
		}
		if (m_bUseRegistrar)
		{
			i = sipId.registerRefresh();
			Log.d(LOG_TAG, "sipId.register() returned: " + Integer.toString(i));
		}
		return i;
	}


	/**
	 * Needs an active or held call; otherwise it only logs. Clients are first told that party A is
	 * Idle with the target uri, then a new BeehdTransfer replaces any earlier one and starts.
	 */
	public void TransferStart(String uri, boolean isTransferConf) {
		m_isTransferComplete = false;
		Log.d(LOG_TAG, "BeehdServiceInt: TransferStart " + uri);
		if (m_activeCall == null && m_heldCall == null) {
			Log.e(LOG_TAG, "Cannot start transfer. No active or held call");

		} else {
			mAppService.SendMessageToClients(AppService.MSG_TRANSFER_STATE,
							RvV2oipTransferParty.PartyA.get(),
							RvV2oipTransferState.Idle.get(),
							uri);
			m_transfer = new BeehdTransfer(this);
			m_transfer.transferStart(uri, isTransferConf);
		}
		return;
	}

	/**
	 * is_auto is unboxed and must not be null, and m_transfer from a successful TransferStart must
	 * exist. Only an automatic completion sets m_isTransferComplete here.
	 */
	public void TransferComplete(Boolean is_auto) {
		if (is_auto) {
			m_isTransferComplete = true;
		}
		m_transfer.transferComplete(is_auto);
		return;
	}


	/**
	 * Forwards the background state to the active call. With no active call, a held call is told
	 * only when moving to the foreground; going to the background, or having no held call, just
	 * logs and returns.
	 */
	public void setBackgroundState(boolean bBackground) {
		BeehdCall call;
		call = m_activeCall;
		if (m_activeCall == null) {
			if(m_heldCall==null || bBackground)
			{
				Log.e(LOG_TAG, "setBackgroundState() beehdCall == null");
				return;
			}
			Log.e(LOG_TAG, "setBackgroundState() m_heldCall == null");
			m_heldCall.setBackgroundState(bBackground);
			return;
		}
		else
		{
			Log.d(LOG_TAG, "setBackgroundState(" + bBackground + ")");
			call.setBackgroundState(bBackground);
		}

		return;
	}
	
	/*
	 *  work with the ASF client
	 */

	class AsfClntListener extends RvAsfClient.Listener {

		/**
		 * Listener on the ASF client. On logoff it stops the client, clears m_bAsfClientLoggedIn
		 * and runs unregister again, which now unregisters SIP directly because the flag is false.
		 */
		@Override
		protected void onLogoff() {
			Log.d(LOG_TAG," Logoff event");

			asfClientStop();
			
			m_bAsfClientLoggedIn = false;
			unregister();
		}

		@Override
		protected void onLoggingOff() {}
		
		@Override
		protected void onLogin(int status) {
			// Only status 2 counts as logged in. The IM page-mode feature of provider 1's first
			// client then gets a fresh listener; a missing provider, client or feature ends the
			// handler early, which also skips the final log line.
			if (2==status)
			{
				m_bAsfClientLoggedIn = true;

				RvAsfIMPageModeFeature pIMPageModeFeature;
				RvAsfProvider pr = RvAsfProvider.getProvider(1);
				if (pr == null) return;
				RvAsfClient clt = pr.getFirstClient();
				if (clt == null) return;

				pIMPageModeFeature = clt.getFeature();
				if(pIMPageModeFeature == null){
					Log.d(LOG_TAG,"IM Page Mode was not started\n");
					return;
				}
				
 				//
				// Create Internal IM Page Mode Callback's listener instance and set the listener to the feature
				//
				
				AsfIMPageModeFeatureListener listener = new AsfIMPageModeFeatureListener(pIMPageModeFeature);
				pIMPageModeFeature.setListener(listener);

				Log.d(LOG_TAG,"IM Page Mode feature was started\n");

				}
			Log.d(LOG_TAG," LogIn event. Status" + status);     
		}
	}
	
	/**
	 * Per-contact listener. Presence updates for service "s123", the id asfSetPresence creates for
	 * the local user, are converted to the app's status numbers and forwarded to AppService.
	 */
	class AsfContListener extends RvAsfContact.Listener {
		public RvAsfContact my_contact;
		
		AsfContListener(RvAsfContact contact)
		{
			// RvAsfContact.Listener is an inner class, so its constructor is bound to the contact
			// with a qualified super call.
			contact.super();
			my_contact = contact;
		}		
		@Override
		protected void onIncomingSubscriptionState(int state)
		{
			Log.d(LOG_TAG, "onIncomingSubscriptionState() my_contact= " + my_contact);
		}
		@Override
		protected void onOutgoingSubscriptionState(int state)
		{
			Log.d(LOG_TAG,"onOutgoingSubscriptionState()");
		}
		@Override
		protected void   onPresenceUpdate(RvAsfContact.RvAsfContactService contactService, int op_type)
		{
			Log.d(LOG_TAG,"AsfContListener.onPresenceUpdate() pContactService " + contactService + " type " + op_type);
			if (contactService != null)
			{
				String servId = contactService.getServiceId();
				if (servId != null)
				{
					if (servId.compareTo("s123") == 0)
					{
						RvAsfPresenceInfo info = contactService.getPresence();
						if (info == null)
						{
							Log.d(LOG_TAG,"AsfContListener.onPresenceUpdate() can't retrieve  RvAsfPresenceInfo. my_contact= " + my_contact);
							return;
						}
						int eStatus = info.getBasicStatus();
						String activity = info.getLastBasicNote();
						// An empty or missing basic note falls back to the contact's last activity
						// before conversion.
						if (activity == null || activity.isEmpty())
						{
							activity = my_contact.getLastActivity(); 
						}
						
						Log.d(LOG_TAG,"AsfContListener.onPresenceUpdate() call  presence is updated with getBasicStatus= " + eStatus +
								" activity = " + activity);
						mAppService.presenceUpdated(my_contact.getUserId(), my_contact.getDisplayName(), convertPresenceStatusToEnum(eStatus, activity));
					}
						
				}
			}
		}
	}

	// basic status 1 is closed (offline)
	static int convertPresenceStatusToEnum(int lastBasic, String lastNotes)
	{
		// Maps basic status and note to the app's presence number. Closed gives 4. Open gives 1
		// for "Idle", 2 for "Away"/"away", 5 for "On the Phone", 6 for "Busy"/"busy", and 3 for an
		// empty or unrecognized note. These notes are the texts asfSetPresence publishes; e.g.
		// basic 0 with note "Busy" gives 6.
		int status;
		if(lastBasic == 1)
		{
			status = 4;
		}
		else {
			status = 3;
			if (lastNotes == null || lastNotes.isEmpty())
			{
				status = 3;
			}
			else if(lastNotes.compareTo("Idle") == 0)
			{
				status = 1;
			}
			else if(lastNotes.compareTo("Away") == 0||lastNotes.compareTo("away") == 0)
			{
				status = 2;
			}
			else if(lastNotes.compareTo("On the Phone") == 0)
			{
				status = 5;
			}
			else if(lastNotes.compareTo("Busy") == 0||lastNotes.compareTo("busy") == 0)
			{
				status = 6;
			}
		}
		return status;
	}

	/**
	 * Presence-feature listener installed by asfStartPresence; it keeps the feature so it can
	 * watch contacts.
	 */
	class AsfPresenceListener extends RvAsfPresenceFeature.Listener {
		public RvAsfPresenceFeature my_feature;
		
		AsfPresenceListener(RvAsfPresenceFeature feature)
		{
			my_feature = feature;
		}
			

		@Override
		public void onPresencePublishUpdate(boolean bSuccess, String reason) {
			Log.d(LOG_TAG,"AsfPresenceListener() onPresencePublishUpdate()");
		}
		
		/**
		 * Handles only contacts found in the stored contacts preference. Each one gets a contact
		 * listener if it has none, is watched when its UID contains the registrar address, and is
		 * reported to AppService, with "Unknown" replacing an empty display name.
		 */
		@Override
		public void onContactAdded(RvAsfContact pNewContact) 
		{
			Log.d(LOG_TAG,"onContactAdded()");

			if (pNewContact != null)
			{
				String contactUID = pNewContact.getUserId();
					
				if(!mStorage.getContactsSharedPref().contains(contactUID))
				{
					return;
				}

				if (pNewContact.getListener() == null)
				{
					Log.d(LOG_TAG,"onContactAdded() ADD new contactListener to contact " + contactUID + " displayName=" + pNewContact.getDisplayName());
					AsfContListener listener = new AsfContListener(pNewContact);
					pNewContact.setListener(listener);
				}
				if (contactUID.contains(mStorage.getRegistrarIp()))
				{	int res = my_feature.watch(contactUID, "");
					Log.d(LOG_TAG,"onContactAdded()  result of watch is  " + res );
				}
				String displayName =  pNewContact.getDisplayName();
				if (displayName == null || displayName.equals(""))
				{
					displayName = "Unknown";
				}
				Log.d(LOG_TAG,"onContactAdded()  contact with UID " + contactUID );
				mAppService.contactAdded(contactUID,displayName);
			}
		}

		/**
		 * Detaches the listener from a stored contact; contacts missing from the stored list keep
		 * theirs.
		 */
		@Override
		public void onContactRemoved(RvAsfContact pContact) 
		{
			if (pContact != null)
			{
				if(!mStorage.getContactsSharedPref().contains(pContact.getUserId()))
				{
					return;
				}
				Log.d(LOG_TAG,"onContactRemoved() contactName=" + pContact.getDisplayName());
				pContact.setListener(null);
			}
		}

		/**
		 * Processes at most the first ten contacts: on the eleventh, count reaches 11 and the loop
		 * breaks. Each contact gets a listener if it lacks one and is watched when its UID
		 * contains the registrar address. Unlike onContactAdded, there is no stored-contacts
		 * filter and AppService is not notified.
		 */
		@Override
		public void onBuddyListRcvd() 
		{
			int count = 0;

			if (my_feature == null)
			{
				Log.d(LOG_TAG,"onBuddyListRcvd()  ERROR  my_feature is empty");
			}
			else
			{
				List<  RvAsfContact > pContactList = my_feature.getContacts();	

				if(pContactList.isEmpty()) 
				{
					Log.d(LOG_TAG,"onBuddyListRcvd()  contact list is empty ");
					return;
				}

				for(RvAsfContact contact: pContactList)
				{
					if (++count > 10)
						break;
					String contactUID = contact.getUserId();
					if (contact.getListener() == null)
					{
						AsfContListener listener = new AsfContListener(contact);
						contact.setListener(listener);
					}
					Log.d(LOG_TAG,"onBuddyListRcvd()  contact with UID " + contactUID);
					if (contactUID.contains(mStorage.getRegistrarIp()))
					{
						Log.d(LOG_TAG,"onBuddyListRcvd()  contact with UID " + contactUID );
						int res = my_feature.watch(contactUID, "");
						Log.d(LOG_TAG,"onContactAdded()  result of watch is  " + res );
					}
				}
			}
		}

	}
	
	/**
	 * Reports IM page-mode sessions to AppService; the feature passed to the constructor is not
	 * kept.
	 */
	class AsfIMPageModeFeatureListener extends RvAsfIMPageModeFeature.Listener {
		AsfIMPageModeFeatureListener(RvAsfIMPageModeFeature IMFeature) {}

		@Override
		protected void onIMPageModeSessionCreated(RvAsfIMPageModeSession pImSession) {
			// A new session without a listener gets one with a null owner. Remote addresses are
			// lower-cased and a doubled prefix collapsed, so "SIP:sip:user@host" becomes
			// "sip:user@host".
			if(pImSession != null)
			{
				if (pImSession.getListener( ) == null)
				{
					AsfIMPageMSessionListener listener = new AsfIMPageMSessionListener (null);
					pImSession.setListener(listener);
					Log.d(LOG_TAG,"onIMPageModeSessionCreated() set listenet to new session");   
				}

				String sessionId = pImSession.getSessionID();
				String remoteAddress = pImSession.getSessionParams().remoteContact;
				if(sessionId != null && remoteAddress != null)
				{
					Log.d(LOG_TAG,"onIMPageModeSessionCreated() sessionId [" + sessionId + "] remoteAddress= [" + remoteAddress + "]");
					remoteAddress = remoteAddress.toLowerCase(Locale.ROOT).replace("sip:sip:","sip:");
					mAppService.messageSessionCreated(sessionId, remoteAddress);
				}
			}
		}

		/**
		 * Applies the same normalization; sessionId is forwarded even when null, and a null remote
		 * address stays null.
		 */
		@Override
		protected void onIMPageModeSessionDestroyed(RvAsfIMPageModeSession pImSession) {
			Log.d(LOG_TAG,"onIMPageModeSessionDestroyed()");
			if(pImSession != null)
			{
				String sessionId = pImSession.getSessionID();
				String remoteAddress = pImSession.getSessionParams().remoteContact;
				if (remoteAddress != null)
					remoteAddress = remoteAddress.toLowerCase(Locale.ROOT).replace("sip:sip:","sip:");
				mAppService.messageSessionDestroyed(sessionId, remoteAddress);
			}
		}
	}

	/**
	 * Session listener that forwards received messages and send failures to AppService.
	 */
	class AsfIMPageMSessionListener extends RvAsfIMPageModeSession.Listener {
		RvAsfIMPageModeSession _owner;
		AsfIMPageMSessionListener(RvAsfIMPageModeSession owner){
			_owner = owner;
		}
		@Override
		protected void onNewMessage(String body, String remoteAddress){
			Log.d(LOG_TAG,"onNewMessage()");
			mAppService.messageRecieved(remoteAddress, body);
		}
		
		/**
		 * Any response outside 200 to 299 is reported as a send failure with the localized text.
		 * msgContext must be a String or null, since it is cast.
		 */
		protected void onMessageResponseRcvd(Object msgContext, int responseCode, String responseToUser){
			if(responseCode < 200 || responseCode > 299)
			{
				mAppService.messageErrorRecieved((String)msgContext, mAppService.getApplicationContext().getResources().getString(R.string.ImFailedToSendMessage));
			}
			Log.d(LOG_TAG,"onMessageResponseRcvd() responseCode=" + responseCode);
		}
		
		@Override
		protected void onMsgSendFailure(Object pImAppMsgContext, int reason){
			mAppService.messageErrorRecieved((String)pImAppMsgContext, mAppService.getApplicationContext().getResources().getString(R.string.ImFailedToSendMessage));
			Log.d(LOG_TAG,"onMsgSendFailure() reason=" + reason); 
		}
		
	}
	
	
	/**
	 * Opens an IM page-mode session from username@registrar to contact_id through provider 1's
	 * first client; it does nothing but log when the provider, client or feature is missing.
	 */
	public void createMessageSession(String contact_id) {
		Log.d(LOG_TAG,"sBeehdServiceInt.createMessageSession()");
		RvAsfProvider pr = RvAsfProvider.getProvider(1);
		if (pr != null) {
			RvAsfClient clt = pr.getFirstClient();
			if (clt != null) {
				RvAsfIMPageModeFeature IMFeature = clt.getFeature();
				if (IMFeature == null) {
					Log.d(LOG_TAG, "createMessageSession() Can't create RvAsfPresenceFeature");
				} else {
					RvAsfIMPageModeFeature.RvAsfIMPageModeSessionParams prm = new RvAsfIMPageModeFeature.RvAsfIMPageModeSessionParams();
					prm.localContact = mStorage.getUsername() + "@" + mStorage.getRegistrarIp();
					prm.remoteContact = contact_id;

					IMFeature.createIMPageModeSession(prm);

					Log.d(LOG_TAG, "BeehdServiceInt.createMessageSession() Session is created.");
				}
			}
		}
	}
	
	/**
	 * Looks up the session by id on the same client's IM feature and sends through it; an unknown
	 * id only logs, so callers get no error signal.
	 */
	public void sendMessage(String contact_id, String sessionId, String message) {
		Log.d(LOG_TAG,"sBeehdServiceInt.sendMessage()");
		Log.d(LOG_TAG,"BeehdServiceInt.sendMessage() send message " + message + "to Session Id" + sessionId);
		RvAsfProvider pr = RvAsfProvider.getProvider(1);
		if (pr != null) {
			RvAsfClient clt = pr.getFirstClient();
			if (clt != null) {
				RvAsfIMPageModeFeature IMFeature = clt.getFeature();
				if (IMFeature == null) {
					Log.d(LOG_TAG, "BeehdServiceInt.sendMessage() Can't create RvAsfIMPageModeFeature");
				} else {
					RvAsfIMPageModeSession session = IMFeature.getSessionByID(sessionId);
					if (session == null) {
						Log.d(LOG_TAG, "BeehdServiceInt.sendMessage() Can't get session bu ID " + sessionId);
					} else {
						session.sendMessage(contact_id, message );
						Log.d(LOG_TAG, "BeehdServiceInt.sendMessage() Message was sent. text " + message);						
					}
				}
			}
		}
	}


	/**
	 * Passes every stored contact to removeContact, whose filters skip those not on the presence
	 * host, then tells AppService presence is cleared. The stored list itself is not modified.
	 */
	public void clearContacts() {
		int size = mStorage.contactListGetCount();
		for (int i = 0; i < size; ++i) {
			GlobalStorage.ContactListEntry entry = mStorage.contactListGetEntry(i);
			if (entry != null) {
				removeContact(entry.uri, entry.name);
			}
		}
		mAppService.presenceCleared();
	}

	/**
	 * Acts only when presence is enabled with a real presence address, not LOCAL_IP_DEFAULT's
	 * value, and the contact's host matches it. With presence address "host", "user@host" passes,
	 * but "user@host2" fails: it contains "host", yet the part after '@' is "host2". A missing
	 * "sip:" prefix is added, and the contact is unwatched and removed only when it exists with a
	 * non-zero incoming subscription state.
	 */
	public void removeContact(String contact_id, String name)
	{

	if(!mStorage.getIsPresenceEnabled() || mStorage.getPresenceAddr().length() == 0)
		{
			return;
		}

		if(!contact_id.contains(mStorage.getPresenceAddr()) || mStorage.getPresenceAddr().contains(LOCAL_IP_DEFAULT))
		{
			return;
		}

		if(contact_id.contains("@"))
		{
			String[] seperated = contact_id.split("@");
			if(seperated.length > 1 && !seperated[1].equalsIgnoreCase(mStorage.getPresenceAddr()))
			{
				return;
			}
		}

		RvAsfProvider pr = RvAsfProvider.getProvider(1);
		if (pr != null) {
			RvAsfClient clt = pr.getFirstClient();
			if (clt != null) {
				RvAsfPresenceFeature presFeature = clt.getPresenceFeature();
				if (presFeature == null) {
					Log.d(LOG_TAG, "BeehdServiceInt:removeContact() Can't create RvAsfPresenceFeature");
				} else {
					
					String theContact = contact_id;
					if(!theContact.startsWith("sip:") && !theContact.startsWith("SIP:"))
					{
						theContact = "sip:" + contact_id;
					}
					
					RvAsfContact con = presFeature.getContact(theContact);
						if (con != null && con.getInSubsState() != 0)
						{
							Log.d(LOG_TAG,"BeehdServiceInt:removeContact() before presFeature.unWatch()  uri=" + theContact);
							presFeature.unWatch(theContact, "");
						
							Log.d(LOG_TAG,"BeehdServiceInt:removeContact() before presFeature.removeContact()  uri=" + theContact);
							presFeature.removeContact(theContact);
						}
					
				}
			}
		}
	}



	/**
	 * Uses the same filters as removeContact. It adds the contact to all_contacts, attaches a
	 * listener and then watches it; unlike removeContact, no "sip:" prefix is added.
	 */
	public void addNewContact(String contact_id, String name)
	{
		if(!mStorage.getIsPresenceEnabled() || mStorage.getPresenceAddr().length() == 0)
		{
			return;
		}

		if(!contact_id.contains(mStorage.getPresenceAddr()) || mStorage.getPresenceAddr().contains(LOCAL_IP_DEFAULT))
		{
			return;
		}

		if(contact_id.contains("@"))
		{
			String[] seperated = contact_id.split("@");
			if(seperated.length > 1 && !seperated[1].equalsIgnoreCase(mStorage.getPresenceAddr()))
			{
				return;
			}
		}

		RvAsfProvider pr = RvAsfProvider.getProvider(1);
		if (pr != null) {
			
			RvAsfClient clt = pr.getFirstClient();
			if (clt != null) {
				RvAsfPresenceFeature presFeature = clt.getPresenceFeature();
				if (presFeature == null)
				{
					Log.d(LOG_TAG,"BeehdServiceInt.addNewContact() Can't create RvAsfPresenceFeature");
				}
				else
				{
					presFeature.addContact(contact_id, name, "all_contacts");
					RvAsfContact newContact = presFeature.getContact(contact_id);
					if (newContact == null)
					{
						Log.d(LOG_TAG,"BeehdServiceInt.addNewContact() Can't create RvAsfContact");
					}
					else
					{
						AsfContListener listener = new AsfContListener(newContact);
						newContact.setListener(listener);
						Log.d(LOG_TAG,"sBeehdServiceInt.addNewContact() Before watch");
						int res = presFeature.watch(contact_id, "");
						Log.d(LOG_TAG,"sBeehdServiceInt.addNewContact()  result of watch is  " + res );
					}
				}
			}
		}
	}

	/**
	 * Syncs the stored contact list into presence, skipping contacts whose host after '@' differs
	 * from the presence address; URIs without '@' are kept. Known contacts get the stored name and
	 * are removed from and re-added to all_contacts, while unknown ones are added. Contacts whose
	 * URI contains the registrar address are watched. The contact is fetched again before
	 * attaching a listener, because a newly added one has no object until addContact.
	 */
	private void addContacts() {
		String contact_id;
		String name;

		RvAsfProvider pr = RvAsfProvider.getProvider(1);
		if (pr != null) {
			RvAsfClient clt = pr.getFirstClient();
			if (clt != null) {
				RvAsfPresenceFeature presFeature = clt.getPresenceFeature();
				if (presFeature == null) {
					Log.d(LOG_TAG, "addContacts() Can't create RvAsfPresenceFeature");
				} else {
					RvAsfContact contact;
					int contactNum = mStorage.contactListGetCount();
					Log.d(LOG_TAG,"addContacts() add ["+ contactNum +"] contacts.");
					int result;
					for (int indx = 0; indx < contactNum; indx += 1) {
						contact_id = mStorage.contactListGetEntry(indx).uri;
						name = mStorage.contactListGetEntry(indx).name;

						if(contact_id.contains("@"))
						{
							String[] seperated = contact_id.split("@");
							if(seperated.length > 1 && !seperated[1].equalsIgnoreCase(mStorage.getPresenceAddr()))
							{
								continue;
							}
						}
						
						contact = presFeature.getContact(contact_id);
						if (contact != null) {
							Log.d(LOG_TAG,"addContacts() Add known contact [" + contact_id  + "] name [" + name + "] to group all_contacts");
							contact.setDisplayName(name);
							contact.removeFromGroup("all_contacts");
							result = contact.addToGroup("all_contacts");
						}
						else
						{
							Log.d(LOG_TAG,"addContacts() Add new contact [" + contact_id  + "] name [" + name + "] to group all_contacts");
							result = presFeature.addContact(contact_id, name, "all_contacts");
						}
						
						// The result of the group step is only logged here before the watch result
						// overwrites it.
						if (contact_id.contains(mStorage.getRegistrarIp()))
						{
							Log.d(LOG_TAG,"addContacts() watch contact [" + contact_id  + "] name [" + name + "] to group all_contacts"+"  result= "+ result);
							result = presFeature.watch(contact_id,"");
							Log.d(LOG_TAG,"addContacts() watch contact [" + contact_id  + " returns " + result );
						}
						
						//add contactListener to the contact
						contact = presFeature.getContact(contact_id);
						
						if (contact != null && contact.getListener() == null)
						{
							AsfContListener listener = new AsfContListener (contact); 
							contact.setListener(listener);	
						}
					}
				}
			}
		}
	}

	/**
	 * Needs presence enabled and provider 1's first client with a presence feature. It installs a
	 * new presence listener, publishes ONLINE, syncs stored contacts and requests the resource
	 * lists, with the listener in place before the contact steps run.
	 */
	private void asfStartPresence()
	{
		
	if(!m_bUsePresence)
		{
			return;
		}

		RvAsfProvider pr = RvAsfProvider.getProvider(1);
		if (pr != null) {
			RvAsfClient clt = pr.getFirstClient();
			if (clt != null) {
				RvAsfPresenceFeature presFeature = clt.getPresenceFeature();
				if (presFeature == null)
				{
					Log.d(LOG_TAG,"sipId.asfStartPresence() Can't create RvAsfPresenceFeature");
				}
				else {
					AsfPresenceListener asfPresListener = new AsfPresenceListener(presFeature);
					Log.d(LOG_TAG,"asfStartPresence() BEFORE setListener to RvAsfPresenceFeature");
					presFeature.setListener(asfPresListener);
					//add all contacts to all_contacts group
					asfSetPresence("ONLINE");
					addContacts();
					presFeature.getRsrcLists(true, 0);
					Log.d(LOG_TAG,"asfStartPresence() END");
				}
			}
		}

	}

	/**
	 * Returns true only when a logoff was issued, which unregister treats as a reason to defer SIP
	 * unregistration. With presence enabled it calls asfSetPresence("OFFLINE") and clearContacts
	 * first; clearContacts still notifies AppService when no client exists, and false is returned
	 * in that case.
	 */
	private boolean asfStopPresence()
	{
		boolean stopped = false;
		if(!m_bUsePresence)
		{
			return stopped;
		}
		asfSetPresence("OFFLINE");
		clearContacts();

		RvAsfProvider pr = RvAsfProvider.getProvider(1);
		if (pr != null) {
			RvAsfClient clt = pr.getFirstClient();
			if (clt != null) {
				{
					Log.d(LOG_TAG,"asfStopPresence() BEFORE client logoff()"); 
					clt.logoff(true);
					stopped = true;
				}
			}
		}

		return stopped;
	}


	/**
	 * Publishes the local user's presence through the feature's first service, creating service
	 * "s123" when there is none. Activities and notes are wiped and the status is stored before it
	 * is checked, so an unknown status clears notes and changes the stored state but publishes
	 * nothing. OFFLINE sets basic status 1; every other known status sets 0 plus a matching note
	 * and activity.
	 */
	public void asfSetPresence(String status)
	{
		RvAsfPresenceFeature pPresenceFeature;
		RvAsfContact.RvAsfContactService pService; 
		RvAsfProvider pProvider;
		RvAsfClient ownClient;
		RvAsfContact ownContact;

		pProvider = RvAsfProvider.getProvider(1);
		Log.d(LOG_TAG,"asfSetPresence() status is " + status);

		if (pProvider == null)
		{
			return;
		}
		Log.d(LOG_TAG,"asfSetPresence() BEFORE getFirstClient()");
		ownClient = pProvider.getFirstClient();
		if (ownClient == null)
		{
			Log.d(LOG_TAG,"asfSetPresence() ASF  there is no client");
			return;
		}
		Log.d(LOG_TAG,"asfSetPresence() BEFORE getPresenceFeature()");
		pPresenceFeature = ownClient.getPresenceFeature();
		if(pPresenceFeature == null)
		{	
			return;
		}

		Log.d(LOG_TAG,"asfSetPresence() BEFORE getFirstService()");
		pService = pPresenceFeature.getFirstService();
		ownContact = pPresenceFeature.getLocalContact();
		if (pService == null)
		{
			Log.d(LOG_TAG,"asfSetPresence() ASF BEFORE create service s123");
			pService = pPresenceFeature.createService("s123");
		}
		Log.d(LOG_TAG,"asfSetPresence() ASF service " + pService);

		
        ownContact.cleanActivities();
        ownContact.cleanActivityNotes();
		RvAsfPresenceInfo presenceInfo = pService.getPresence();
		Log.d(LOG_TAG,"asfSetPresence() ASF RvAsfPresenceInfo " + presenceInfo);

		if (presenceInfo == null)
		{
			return;
		}
		presenceInfo.cleanBasicNotes();
		
		mStorage.setPresenceState(status);
		
		// basic status: 1 = closed, 0 = open
		if (status.compareTo("OFFLINE") == 0)
		{
			presenceInfo.setBasicStatus(1);
		}
		else if (status.compareTo("ONLINE") == 0)
		{	
			pService.getPresence().setBasicStatus(0);
		}
		else if (status.compareTo("IDLE") == 0)
		{	pService.getPresence().setBasicStatus(0);
		pService.getPresence().addBasicNote("Idle", "eng");
		ownContact.addActivity("Idle");
		ownContact.addActivityNote("Idle");
		}
		else if (status.compareTo("AWAY") == 0)
		{	
			pService.getPresence().setBasicStatus(0);
		pService.getPresence().addBasicNote("Away", "eng");
		ownContact.addActivity("Away");
		ownContact.addActivityNote("Away");
		}
		else if (status.compareTo("BUSY") == 0)
		{
			pService.getPresence().setBasicStatus(0);
		pService.getPresence().addBasicNote("Busy", "eng");
		ownContact.addActivity("busy");
		ownContact.addActivityNote("busy");
		}
		else if (status.compareTo("ON-THE-PHONE" ) == 0)
		{
			pService.getPresence().setBasicStatus(0);
		pService.getPresence().addBasicNote("On the Phone", "eng");
		ownContact.addActivity("On the Phone");
		ownContact.addActivityNote("On the Phone");
		}
		else
		{
			Log.d(LOG_TAG,"asfSetPresence() BEFORE setListener to RvAsfPresenceFeature");
			return;
		}

		pPresenceFeature.publishAllServicesPresence();
	}



	/**
	 * Removes provider 1's first client by uid, and during a restart or refresh also stops
	 * presence, then resets the client's engine handle to 0. asfStopPresence runs after
	 * removeClient, so the first client it looks up is whichever one remains, if any.
	 */
	public void asfClientStop ()
	{
		RvAsfProvider pr;
		RvAsfClient clt;

		Log.d(LOG_TAG,"asfClientStop()  ");
		pr = RvAsfProvider.getProvider(1);
		if (pr == null)
		{
			Log.d(LOG_TAG,"asfClientStop() Can't get ASF provider ");
		}
		else
		{

			clt = pr.getFirstClient();
			if (clt != null)
			{
				pr.removeClient(clt.getUid());
				if (mStorage.getIsRestarting() || mStorage.getIsRefreshing())
				{
					Log.d(LOG_TAG,"asfClientStop() Stop presence when restarting. ");
					asfStopPresence();
				}
				clt.setAsfClientHandle(0);
			}
		}	
	}

	/**
	 * True when the client uid equals username@presenceAddress built from current storage; a null
	 * client gives false.
	 */
	protected boolean isSameAsfClient(RvAsfClient clt)
	{
		boolean ret = false;
		String pLoggedUID = null;
		String currentAsfUID = null;

		if (clt != null) {
			pLoggedUID = clt.getUid();
			currentAsfUID = mStorage.getUsername() + "@" + mStorage.getPresenceAddr();
			Log.d(LOG_TAG,"ASF clt.isSameAsfClient() CLIENT uid is " + pLoggedUID + " and current UID is " + currentAsfUID);

			if (pLoggedUID.compareTo(currentAsfUID) == 0)
			{
				ret = true;
			}
		} 
		Log.d(LOG_TAG,"ASF clt.isSameAsfClient() returns " + ret);
		return ret;
	}

	/**
	 * Creates and logs in the ASF client for presence and IM. It exits when the presence address
	 * contains LOCAL_IP_DEFAULT's value, during a restart or refresh, or when neither presence nor
	 * IM is enabled. An existing client is kept when its uid matches the current account and is
	 * logged off otherwise, without a replacement being created in this call. Only when there is
	 * no client is a new one created, bound to the engine handle, given a listener and logged in
	 * with stored parameters.
	 */
	public void asfClientStart()
	{
		Log.d(LOG_TAG,"asfClientStart() BEFORE ngetProvider ");
		RvAsfProvider pr;
		RvAsfClient clt;
		RvAsfClient.LoginParams loginPrm;

		if (mStorage.getPresenceAddr().contains(LOCAL_IP_DEFAULT)) {
			Log.d(LOG_TAG, "asfClientStart() Exit presenceAddress=" + mStorage.getPresenceAddr());
			return;
		}
		try{
			if(mStorage.getIsRestarting() || mStorage.getIsRefreshing())
			{
				Log.d(LOG_TAG,"asfClientStart() Do not create ASF client according to AppService restarting. ");
				return;
			}
			if (!m_bUsePresence && !m_bUseIM)
			{
				return;
			}


		pr  = RvAsfProvider.getProvider(1);

		if (pr == null)
		{
			Log.d(LOG_TAG,"asfClientStart() Can't create ASF provider ");	
		}
		else
		{

			clt = pr.getFirstClient();
			Log.d(LOG_TAG,"asfClientStart() There is client " + clt);	
			if (clt != null)
			{
				if (! isSameAsfClient(clt))
				{
					Log.d(LOG_TAG,"asfClientStart() BEFORE client logoff()"); 
					clt.logoff(true);
				}
			}
			else {
				Log.d(LOG_TAG,"asfClientStart() BEFORE ncreateClient");
				clt = pr.createClient(mStorage.getUsername() + "@" + mStorage.getPresenceAddr(), null);
				if (clt == null)
				{
					Log.d(LOG_TAG,"asfClientStart() Can't create RvAsfClient");	
				}
				else
				{	
					// Binds the client to this engine's handle; asfClientStop sets it back to 0.
					clt.setAsfClientHandle(getRvHV2OIP().Get());
					if (clt.getListener() == null)
					{
						AsfClntListener asfClientListener = new AsfClntListener();
						clt.setListener(asfClientListener);
					}
					loginPrm = new RvAsfClient.LoginParams();

					//to read parameters from the storage
					loginPrm.xdmRootDir = mStorage.getXDMRootDir();

					// The XDM proxy is always written as address:port here, even for an empty
					// address, unlike the aggregationProxy setting in updateConfig.
					loginPrm.xdmAggrProxy = mStorage.getXDMAddr() + ':' + mStorage.getXDMPort();
					loginPrm.password = mStorage.getPassword();
					loginPrm.xdmPassword = mStorage.getXDMPassword();
					loginPrm.passwordForAuth = mStorage.getPassword();
					loginPrm.registrarAddr = mStorage.getPresenceAddr();
					loginPrm.registrarPort += mStorage.getPresencePort();
					loginPrm.userName = mStorage.getUsername()+ "@" + mStorage.getPresenceAddr();
					loginPrm.userNameForAuth = mStorage.getUsername();

					loginPrm.localClientIp = mStorage.getLocalIp();
					loginPrm.localClientPort = 5060;

					Log.d(LOG_TAG,"asfClientStart() ASF BEFORE SetExternalLogin.");
					clt.SetExternalLogin(loginPrm);	
				}
			}
		}

		}
		catch (Exception e)
		{
			// Any exception is logged by its message only, and the method returns normally.
			Log.d(LOG_TAG,e.getMessage()); 
		}

	}
}
