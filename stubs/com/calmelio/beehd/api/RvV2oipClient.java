// Stand-in for the native call engine (not part of this project and not rebuilt): it keeps the
// configuration, the identities and the calls the application hands it, and reports what follows
// from them through RvV2oipClientCb, posted to the main looper as the real engine called back
// later from its own thread. It speaks no SIP or H.323 and carries no media; RvV2oipFarEnd plays
// the other end.
package com.calmelio.beehd.api;

import android.os.Handler;
import android.os.Looper;

import com.calmelio.beehd.defs.RvV2oipCfgGroupType;
import com.calmelio.beehd.defs.RvV2oipClientNotifierData;
import com.calmelio.beehd.defs.RvV2oipClientNotifierSeverityType;
import com.calmelio.beehd.defs.RvV2oipClientPermissionType;
import com.calmelio.beehd.defs.RvV2oipClientWindowConfig;
import com.calmelio.beehd.defs.RvV2oipClientWinType;
import com.calmelio.beehd.defs.RvV2oipCompileTimeCondition;
import com.calmelio.beehd.utils.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RvV2oipClient {
	/** Notification codes and the names of their string resources. */
	static final Map<Integer, String> NOTIFICATIONS = new HashMap<Integer, String>();
	static {
		String p = "RV_V2OIP_NOTIFICATION_CODE_";
		NOTIFICATIONS.put(2001, p + "STARTED");
		NOTIFICATIONS.put(2002, p + "STOPPED");
		NOTIFICATIONS.put(2005, p + "RESTARTED");
		NOTIFICATIONS.put(2006, p + "REFRESHED");
		NOTIFICATIONS.put(2010, p + "CALL_STARTED");
		NOTIFICATIONS.put(2011, p + "CALL_ENDED");
		NOTIFICATIONS.put(2015, p + "CLOUD_TAGS_UPDATED");
		NOTIFICATIONS.put(2017, p + "STUN_PUBLIC_ADDRESS_OK");
		NOTIFICATIONS.put(2020, p + "CALL_DOWNGRADED_TO_AUDIO_ONLY");
		NOTIFICATIONS.put(2021, p + "CALL_DOWNGRADED_TO_VIDEO_SEND_ONLY");
		NOTIFICATIONS.put(2022, p + "CALL_DOWNGRADED_TO_VIDEO_RECV_ONLY");
		NOTIFICATIONS.put(2026, "RV_V2OIP_NOTIFICATION_LOCAL_INTERFACE_CHANGE_NOTIFICATION");
		NOTIFICATIONS.put(2028, p + "CALL_UPGRADED_TO_VIDEO_RECEIVE_ONLY");
		NOTIFICATIONS.put(2029, p + "CALL_UPGRADED_TO_VIDEO");
		NOTIFICATIONS.put(2030, p + "CALL_UPGRADED_TO_VIDEO_SEND_ONLY");
		NOTIFICATIONS.put(2503, p + "START_FAILED");
		NOTIFICATIONS.put(2509, p + "MEDIA_ENGINE_INIT_FAILED");
		NOTIFICATIONS.put(2515, p + "LICENSE_VALIDATION_FAILED");
		NOTIFICATIONS.put(2525, p + "NO_MATCHING_VIDEO");
		NOTIFICATIONS.put(2530, p + "SIP_STACK_INIT_FAILED");
		NOTIFICATIONS.put(2531, p + "H323_STACK_INIT_FAILED");
	}
	static final int STARTED = 2001, RESTARTED = 2005, REFRESHED = 2006, CALL_STARTED = 2010, CALL_ENDED = 2011,
			TAGS_UPDATED = 2015, START_FAILED = 2503, LICENSE_FAILED = 2515;

	/** The engine the application constructed; the far-end control works on it. */
	static RvV2oipClient sEngine;
	/** Set by the far-end control: the next start reports this code instead of STARTED. */
	static int sFailNextStartCode;

	final Handler mHandler = new Handler(Looper.getMainLooper());
	RvV2oipClientCb mCb;
	private ILogger mLogger;
	final Map<String, String> mConfig = new HashMap<String, String>();
	private final Set<String> mIdentityKeys = new HashSet<String>();
	private Map<String, String> mApplied = new HashMap<String, String>();
	final List<RvV2oipIdentity> mIdentities = new ArrayList<RvV2oipIdentity>();
	final List<RvV2oipCall> mCalls = new ArrayList<RvV2oipCall>();
	String mIot = "";
	String mTags = "";
	final List<String> mCloudEvents = new ArrayList<String>();
	RvV2oipClientWindowConfig mLocalWindow, mRemoteWindow;

	public void setCallbacks(RvV2oipClientCb cb) {
		mCb = cb;
	}

	public int construct() {
		sEngine = this;
		log("construct");
		return 0;
	}

	/** No licence key exists: every buffer is refused. */
	public int setLicenseBuffer(RvV2oipClientPermissionType permission, String buffer) {
		log("licence buffer refused");
		return -1;
	}

	/** Reads "name=value" lines; other lines are skipped. */
	public int setConfig(RvV2oipClientPermissionType permission, String text) {
		if (text == null) {
			return -1;
		}
		for (String line : text.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0 && !line.trim().startsWith("#") && !line.trim().startsWith(";")) {
				mConfig.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return 0;
	}

	public int setConfigParam(RvV2oipClientPermissionType permission, RvV2oipCfgGroupType group, String section,
			String name, String value) {
		String key = key(section, name);
		mConfig.put(key, value);
		if (group == RvV2oipCfgGroupType.RvV2oipCfgGroupTypeIdentity || group == RvV2oipCfgGroupType.RvV2oipCfgGroupTypeNetwork) {
			mIdentityKeys.add(key);
		}
		return 0;
	}

	/** Answers "name=value\n". */
	public String getConfigParam(RvV2oipClientPermissionType permission, RvV2oipCfgGroupType group, String name,
			String section) {
		String value;
		if (name.equals("configRequiredAction")) {
			value = "" + requiredAction();
		} else if (name.equals("sip_realRegistrationAddress")) {
			RvV2oipIdentity sip = registeredIdentity(false);
			value = sip != null ? config("", "localAddress") : "";
		} else {
			value = config(section, name);
		}
		return name + "=" + value + "\n";
	}

	/** 2 when an identity or network value changed since the last start, 1 for another value, else 0. */
	private int requiredAction() {
		int action = 0;
		Set<String> keys = new HashSet<String>(mConfig.keySet());
		keys.addAll(mApplied.keySet());
		for (String key : keys) {
			String now = mConfig.get(key);
			if (now == null ? mApplied.get(key) != null : !now.equals(mApplied.get(key))) {
				action = Math.max(action, mIdentityKeys.contains(key) ? 2 : 1);
			}
		}
		return action;
	}

	static String key(String section, String name) {
		return section == null || section.length() == 0 ? name : section + "." + name;
	}

	String config(String section, String name) {
		String value = mConfig.get(key(section, name));
		return value == null ? "" : value;
	}

	public int start() {
		mApplied = new HashMap<String, String>(mConfig);
		log("start");
		notifyCode(LICENSE_FAILED);
		if (sFailNextStartCode != 0) {
			notifyCode(sFailNextStartCode);
			sFailNextStartCode = 0;
		} else {
			notifyCode(STARTED);
		}
		return 0;
	}

	public int restart(int timeToWait) {
		log("restart");
		mIdentities.clear();
		mCalls.clear();
		mApplied = new HashMap<String, String>(mConfig);
		notifyCode(STARTED);
		notifyCode(RESTARTED);
		return 0;
	}

	/** Applies the configuration without a restart: identities are ready again and register anew. */
	public int refresh() {
		log("refresh");
		mApplied = new HashMap<String, String>(mConfig);
		for (RvV2oipIdentity id : new ArrayList<RvV2oipIdentity>(mIdentities)) {
			id.postReady();
			id.register();
		}
		notifyCode(REFRESHED);
		return 0;
	}

	public int destruct() {
		log("destruct");
		mIdentities.clear();
		mCalls.clear();
		return 0;
	}

	/** SIP, H.323 and video built in; video runs in software (the Java camera path). */
	public RvV2oipCompileTimeCondition getCompileTimeCondition() {
		return new RvV2oipCompileTimeCondition(true, true, true, true);
	}

	public void startLogger() {
		if (this instanceof ILogger) {
			mLogger = (ILogger) this;
		}
	}

	void log(String line) {
		if (mLogger != null) {
			mLogger.logLine("engine: " + line);
		}
	}

	public int setWindowConfig(RvV2oipClientWindowConfig config) {
		if (config.getWinType() == RvV2oipClientWinType.Local) {
			mLocalWindow = config;
		} else {
			mRemoteWindow = config;
		}
		return 0;
	}

	public int iotMgrInit(String iot) {
		mIot = iot == null ? "" : iot;
		log("interoperability table: " + mIot.split("\n").length + " lines");
		return 0;
	}

	public Handle getRvHV2OIP() {
		return new Handle(System.identityHashCode(this));
	}

	public Status getStatus() {
		return new Status(!mCalls.isEmpty());
	}

	public int openApiSetTags(String tags) {
		mTags = tags;
		notifyCode(TAGS_UPDATED);
		return 0;
	}

	public int openApiAddEvent(int id, String description) {
		mCloudEvents.add(id + ":" + description);
		return 0;
	}

	void notifyCode(final int code) {
		String name = NOTIFICATIONS.get(code);
		final boolean error = code >= 2500;
		final RvV2oipClientNotifierData data = new RvV2oipClientNotifierData(code,
				name != null ? name : "RV_V2OIP_NOTIFICATION_CODE_MEDIA_STREAM_NOTIFICATION",
				error ? RvV2oipClientNotifierSeverityType.RvV2oipNotifierSeverityError
						: RvV2oipClientNotifierSeverityType.RvV2oipNotifierSeverityInfo,
				error ? "Check the settings and the network" : "");
		log("notification " + code);
		post(new Runnable() {
			public void run() {
				mCb.troubleNotifierEv(RvV2oipClient.this, data);
			}
		});
	}

	void post(Runnable r) {
		mHandler.post(r);
	}

	RvV2oipIdentity registeredIdentity(boolean h323) {
		for (RvV2oipIdentity id : mIdentities) {
			if (id.isRegistered() && id.isH323() == h323) {
				return id;
			}
		}
		return null;
	}

	/** An IPv4 address, a bracketed IPv6 address or localhost, with an optional port. */
	public static boolean isReachableHost(String host) {
		return host.matches("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|\\[[0-9a-fA-F:]+\\]|localhost)(:\\d+)?");
	}

	public static class Handle {
		private final long handle;

		Handle(long handle) {
			this.handle = handle;
		}

		public long Get() {
			return handle;
		}
	}

	public static class Status {
		private final boolean busy;

		Status(boolean busy) {
			this.busy = busy;
		}

		public boolean isBusy() {
			return busy;
		}
	}
}
