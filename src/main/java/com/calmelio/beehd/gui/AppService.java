/*
 * Runs as a foreground Android service between the app's activities and the call engine reached
 * through beehdInterface. Activities bind and register a reply Messenger. They then send numbered
 * messages, which IncomingHandler turns into engine calls. The engine is given this service and
 * reaches the activities through its public notify, report and message methods, each of which fans
 * out to every registered client through SendMessageToClients. Dial options, the incoming-call
 * flag and the deferred-answer flag persist in fields between messages, so dialing and answering
 * each take two steps: a request that opens the video screen, then a later MSG_SEND_READY or
 * MSG_SURFACE_READY that acts on the stored values. Restart, refresh and shutdown all issue an
 * engine unregister, and its completion message decides what happens next.
 */
package com.calmelio.beehd.gui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.calmelio.beehd.appl.BeehdCall;
import com.calmelio.beehd.appl.BeehdServiceInt;
import com.calmelio.beehd.defs.CallVideoDirection;
import com.calmelio.beehd.defs.RvV2oipCallInfo;
import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.calmelio.beehd.defs.RvV2oipCallType;
import com.calmelio.beehd.defs.RvV2oipCfgGroupType;
import com.calmelio.beehd.defs.RvV2oipClientPermissionType;
import com.calmelio.beehd.defs.RvV2oipMediaDirection;
import com.calmelio.beehd.defs.RvV2oipMediaType;
import com.draratro.mobile.ep.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppService extends Service
{
    /**
     * Uses the runtime class name, so log lines carry the fully qualified name of this class.
     */
    private final String LOG_TAG                    = getClass().getName();


    /**
     * Holds the reply Messengers of bound clients. An entry is added on MSG_REGISTER_CLIENT and
     * dropped on MSG_UNREGISTER_CLIENT or when a send to it throws RemoteException. A client that
     * registers twice is listed twice and gets each broadcast twice.
     */
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    /**
     * Message ids are offsets from MSG_BASE and form the protocol shared with the client
     * activities. One id may travel both ways: MSG_SEND_DIAL_STRING arrives as a request and is
     * echoed back as its reply. Each value must stay unique because both handlers switch on
     * msg.what.
     */
    static final int MSG_BASE                       = 100;
    static final int MSG_REGISTER_CLIENT            = MSG_BASE + 1;
    static final int MSG_UNREGISTER_CLIENT          = MSG_BASE + 2;
    static final int MSG_SET_VALUE                  = MSG_BASE + 3;
    static final int MSG_SEND_DIAL_STRING           = MSG_BASE + 4;
    static final int MSG_SEND_COMMAND               = MSG_BASE + 5;
    public static final int MSG_CLOSE_VIDEO_ACTIVITY = MSG_BASE + 6;
    static final int MSG_CLOSE_MAIN_ACTIVITY        = MSG_BASE + 7;
    static final int MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY = MSG_BASE + 8;
    static final int MSG_SERVICE_INIT_COMPLETED_ACTIVITY = MSG_BASE + 9;
    static final int MSG_SERVICE_REG_STATE_CHANGED       = MSG_BASE + 10;
    static final int MSG_CLOSE_APPLICATION          = MSG_BASE + 11;
    static final int MSG_CALL_VIDEO_DOWNGRADED     = MSG_BASE + 12;
    static final int MSG_CALL_INFO = MSG_BASE + 13;
    static final int MSG_SEND_READY = MSG_BASE + 14;
    public static final int MSG_SEND_DIALTONE = MSG_BASE + 15;
    static final int MSG_CALL_CONNECTED = MSG_BASE + 16;
    static final int MSG_SERVICE_UNREG_COMPLETE = MSG_BASE + 17;
    static final int MSG_SERVICE_RESTART = MSG_BASE + 18;
    static final int MSG_VIDEO_ACTIVITY_CONFIGURE_SURFACE = MSG_BASE + 19;
    static final int MSG_CLOUD_SERVICE = MSG_BASE + 20;
    public static final int MSG_TOAST = MSG_BASE + 21;
    static final int MSG_MUTE_CHANNEL = MSG_BASE + 22;
    static final int MSG_CHANNEL_MUTED = MSG_BASE + 23;
    static final int MSG_CALL_WAITING = MSG_BASE + 24;
    static final int MSG_CALL_DISCONNECTED = MSG_BASE + 25;
    static final int MSG_CALL_HELD = MSG_BASE + 26;
    static final int MSG_CALL_UNHELD = MSG_BASE + 27;
    static final int MSG_CONTACT_ADDED              = MSG_BASE + 28;
    static final int MSG_CONTACT_REMOVED            = MSG_BASE + 29;
    static final int MSG_PRESENCE_UPDATED           = MSG_BASE + 30;
    static final int MSG_CONTACT_ADDED_PRESENCE     = MSG_BASE + 31;
    static final int MSG_CONTACT_REMOVED_PRESENCE   = MSG_BASE + 32;
    static final int MSG_MESSAGE_RECIEVED           = MSG_BASE + 33;
    static final int MSG_MESSAGE_SENT               = MSG_BASE + 34;
    static final int MSG_MESSAGE_SESSION_CREATED    = MSG_BASE + 35;
    static final int MSG_MESSAGE_SESSION_DESTROYED  = MSG_BASE + 36;
    static final int MSG_MESSAGE_CREATE_SESSION     = MSG_BASE + 37;
    static final int MSG_VIDEO_ACTIVITY_SET_SPEAKER = MSG_BASE + 38;
    static final int MSG_CALL_SET_AUDIO_VIDEO_SURFACE = MSG_BASE + 39;
    static final int MSG_SURFACE_READY              = MSG_BASE + 40;
    static final int MSG_PRESENCE_CHANGE_STATE      = MSG_BASE + 41;
    public static final int MSG_TRANSFER_STATE          = MSG_BASE + 42;
    public static final int MSG_OUTGOING_CALL       = MSG_BASE + 43;
    public static final int MSG_NEW_HISTORY_ENTRY       = MSG_BASE + 54;
    static final int MSG_PRESENCE_CLEARED           = MSG_BASE + 44;

    static final int MSG_CONFIG_APPLY_CHANGES       = MSG_BASE + 45;
    static final int MSG_MESSAGE_SEND_ERROR         = MSG_BASE + 46;

    static final int MSG_DROP_CALL_AUTO             = MSG_BASE + 47;
    /**
     * Both auto-drop flags start true, so needAutoDropCall takes its immediate branch. The
     * three-minute delayed branch runs only when bAutoDropCallImmediately is cleared while
     * bAutoDropCall stays set.
     */
    public boolean bAutoDropCall              = true;
    public boolean bAutoDropCallImmediately              = true;
    static final int MSG_SHOW_LIMITED_ACCESS        = MSG_BASE + 48;
    static final int MSG_CHECK_DROP_CALL_AUTO       = MSG_BASE + 49;
    static final int MSG_CALL_VIDEO_UPGRADED       = MSG_BASE + 50;
    public static final int MSG_SET_VIDEO_DIRECTION       = MSG_BASE + 51;

    private NotificationManager mNM;

    /**
     * Sent back as arg1 of the MSG_SEND_DIAL_STRING reply. Only the dial handler writes it, and it
     * always writes zero.
     */
    private int mValue = 0;
    /**
     * Set when an answer must wait for the video surface. MSG_SURFACE_READY consumes it, and
     * notifyCallUnHoldEv clears it.
     */
    private boolean mCallAnswerNeeded = false;
    /**
     * Touch delay in milliseconds, parsed from a "del " dial string. Clients receive it as
     * MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY only when a client registers.
     */
    private int mDelay = 0;

    /**
     * Decides what MSG_SEND_READY does: true answers the pending call, false dials mDialString.
     * OpenIncomingCall sets it; MSG_SEND_DIAL_STRING and OpenApiCallDial clear it.
     */
    public  boolean bIncomingCall = false;
    /**
     * bRestarting and bRefreshing record why an unregister was issued, so
     * MSG_SERVICE_UNREG_COMPLETE can run ReStart or refresh instead of shutting down. Each request
     * checks both flags before setting one, so at most one is set at a time.
     */
    private boolean bRestarting = false;
    private boolean bRefreshing = false;
    /**
     * Guards the one-time AutoStart on the first client registration.
     */
    private boolean bInitialized = false;
    /**
     * These dial options come from the MSG_SEND_DIAL_STRING bundle and go unchanged to callDial on
     * MSG_SEND_READY. mSecureCall is the exception: it is derived from arg2 and the dial-string
     * prefix.
     */
    private boolean mbUseTlsSipScheme = false;
    private boolean mForceNoBfcp = false;
    private boolean mForceBfcpOnTcp = false;
    private boolean mForceNoIce = false;
    private boolean mSecureCall = false;
    private boolean mEncryptedCall = false;
    private String mDialString;

    /**
     * The service state read by the close, restart and config paths is set and read through this
     * object.
     */
    private GlobalStorage mStorage = new GlobalStorage();

    /**
     * Handles only the auto-drop timers. MSG_CHECK_DROP_CALL_AUTO arrives one second after a call
     * connects. MSG_DROP_CALL_AUTO reaches clients only if bAutoDropCall is still true when it
     * fires, so clearing the flag during the delay cancels the drop.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_DROP_CALL_AUTO:
                    needAutoDropCall();
                    break;
                case MSG_DROP_CALL_AUTO:
                    if (bAutoDropCall == true) {
                        SendMessageToClients(MSG_DROP_CALL_AUTO, 0, 0, null);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives ACTION_HEADSET_PLUG broadcasts once onCreate registers it; onDestroy unregisters
     * it.
     */
    private HeadSetBroadCastReceiver headsetReceiver = new HeadSetBroadCastReceiver();

    /**
     * onBind hands this binder to clients. Every client message, and every SendMessageToSelf call,
     * is queued to IncomingHandler through it.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Processes client requests one at a time in arrival order. The two-step dial and answer flows
     * depend on this, because they read fields written by an earlier message.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    Log.i(LOG_TAG, "received MSG_REGISTER_CLIENT ");
                    // The current touch delay goes to every registered client, including the one
                    // just added.
                    SendMessageToClients(MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY, mDelay, 0, null);
                    // The engine is started once, on the first registration. A negative result
                    // marks init as failed (SERVICE_STATE_FAILED).
                    if (!bInitialized) {
                        // Setting the flag before AutoStart means a failed start is not retried by
                        // later registrations. Recovery goes through MSG_SERVICE_RESTART or a
                        // config refresh, which call destruct and AutoStart when the state is
                        // FAILED.
                        bInitialized = true;
                        int res = beehdInterface.AutoStart(getBaseContext()); 
                        if (res < 0) {
                            ServiceInitFailed();
                        }
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    Log.i(LOG_TAG, "received MSG_UNREGISTER_CLIENT ");
                    break;
                case MSG_SET_VALUE:
                    Log.i(LOG_TAG, "received MSG_SET_VALUE ");
                    SendMessageToClients(MSG_SET_VALUE, msg.arg1, 0, null);
                    break;
                case MSG_SEND_DIAL_STRING:
                    Log.d(LOG_TAG, "Processing MSG_SEND_DIAL_STRING Start");
                    // msg.obj must be a Bundle holding "dial number". Each optional boolean below
                    // is reset to false first, so a key left out of this request never inherits
                    // its value from an earlier dial.
                    mDialString = ((Bundle) msg.obj).getString("dial number");
                    mEncryptedCall =  false;
                    if(((Bundle) msg.obj).containsKey("bEncryption"))
                        mEncryptedCall =  ((Bundle) msg.obj).getBoolean("bEncryption");
                    mForceNoIce = false;
                    if(((Bundle) msg.obj).containsKey("bForceNoIce"))
                        mForceNoIce = ((Bundle) msg.obj).getBoolean("bForceNoIce");
                    mForceNoBfcp = false;
                    if(((Bundle) msg.obj).containsKey("bForceNoBfcp"))
                        mForceNoBfcp = ((Bundle) msg.obj).getBoolean("bForceNoBfcp");
                    mForceBfcpOnTcp = false;
                    if(((Bundle) msg.obj).containsKey("bForceBfcpOnTcp"))
                        mForceBfcpOnTcp = ((Bundle) msg.obj).getBoolean("bForceBfcpOnTcp");
                    mbUseTlsSipScheme = false;
                    if(((Bundle) msg.obj).containsKey("bUseTlsSipScheme"))
                        mbUseTlsSipScheme = ((Bundle) msg.obj).getBoolean("bUseTlsSipScheme");
                    mValue = 0;
                    try {
                        // The sender gets an acknowledgement carrying mValue before the string is
                        // interpreted. A RemoteException here is only logged, and processing
                        // continues.
                        msg.replyTo.send(Message.obtain(null, MSG_SEND_DIAL_STRING, mValue, 0));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Exception: MSG_SEND_DIAL_STRING " + mDialString);
                    }
                    // "k" is a control string. It stops the service and asks clients to close the
                    // main activity instead of placing a call.
                    if (mDialString.contentEquals("k")) {
                        Log.d(LOG_TAG, "Calling to stop activities");
                        AppService.this.stopSelf();
                        CloseMainActivity();
                        Log.d(LOG_TAG, "Calling to stop service");
                    } else if (mDialString.startsWith("del ")) {
                        // The text after "del " is parsed with Integer.decode, so "del 250" gives
                        // 250 and "del 0x10" gives 16. The value is shown in a toast and kept in
                        // mDelay.
                        int delay = Integer.decode((String) mDialString.subSequence(4, mDialString.length()));
                        mDelay = delay;
                        Log.i(LOG_TAG, "Touch delay for video acivity is " + delay + " ms.");
                        Toast.makeText(AppService.this,(String.format(getString(R.string.touch_delay_format), delay)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // An explicit "sip:" or "H323:" prefix forces a non-secure call, and
                        // "sips:" forces a secure one, whatever arg2 says. Without a prefix and
                        // with arg1 == 0, "sips:" or "sip:" is added according to arg2, so
                        // "alice@host" with arg2 = 1 becomes "sips:alice@host". Any other arg1
                        // builds an H.323 string. "sips:" fails the "sip:" test because its fourth
                        // character is 's'.
                        mSecureCall = msg.arg2==1;

                        if (mDialString.startsWith("H323:") ||
                            mDialString.startsWith("sip:" )) {
                            mSecureCall = false;
                        } else if (mDialString.startsWith("sips:")) {
                            mSecureCall = true;
                        } else if (msg.arg1 == 0) {
                            if (mSecureCall) {
                                mDialString = "sips:" + mDialString;
                            } else {
                                mDialString = "sip:" + mDialString;
                            }
                        } else {
                            mSecureCall = false;
                            // The inner prefix depends on the address form. An address accepted by
                            // checkIp gets "TA:", an all-digit string gets "TEL:", and anything
                            // else gets "NAME:". For example "5551234" becomes "H323:TEL:5551234"
                            // and "room1" becomes "H323:NAME:room1".
                            if (BeehdServiceInt.checkIp(mDialString)) {
                                mDialString = "TA:" + mDialString;
                            } else {
                                // The anchored pattern makes find() succeed only when every
                                // character is a digit. An empty string fails it and gets "NAME:".
                                Pattern p = Pattern.compile("^[0-9]+$");
                                Matcher m = p.matcher(mDialString);
                                if (m.find()) {
                                    mDialString = "TEL:" + mDialString;
                                } else {
                                    mDialString = "NAME:" + mDialString;
                                }
                            }

                            mDialString = "H323:" + mDialString;
                        }
                        // Marks the call as outgoing, so MSG_SEND_READY dials rather than answers.
                        bIncomingCall = false;
                        // Video is used only if the build enables it and the "useVideo" preference
                        // (default true) is on. The Accept command later reads this static flag to
                        // pick the surface type.
                        GlobalStorage.bVideoActUseVideo = GlobalStorage.sCompileTimeCondition.isEnableVideo() && GlobalStorage.mPrefs.getBoolean("useVideo", true);

                        // When the "bfcpEnabled" preference is on (default true), the engine's
                        // bfcpEnabled setting follows the video choice: "1" for video, "0" for
                        // audio. When the preference is off, the engine setting is left as it was.
                        if (GlobalStorage.mPrefs.getBoolean("bfcpEnabled", true)) {
                            beehdInterface.setConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeAdmin,
                                RvV2oipCfgGroupType.RvV2oipCfgGroupTypePreferences,
                                "",
                                "bfcpEnabled",
                                GlobalStorage.bVideoActUseVideo?"1":"0");
                        }

                        // callConstruct only prepares the call. The dial happens when
                        // MSG_SEND_READY arrives, using the fields stored above. A negative result
                        // opens no video activity.
                        if (beehdInterface.callConstruct(mDialString) >=0) {
                            OpenVideoActivity();
                            Log.d(LOG_TAG, "Processing MSG_SEND_DIAL_STRING End");
                        }
                    }
                    break;
                case MSG_SEND_COMMAND:
                    // msg.obj must be a Bundle with a "Command" string. arg1 == 1 means enable for
                    // the toggles, while SwitchCamera, DTMF and CaptureScreen use arg1 as a raw
                    // value. The checks are separate ifs, but the literals all differ, so at most
                    // one branch runs; an unknown command does nothing.
                    String Command = ((Bundle) msg.obj).getString("Command");
                    Boolean bEnable = (msg.arg1 == 1);
                    if (Command.contentEquals("MuteAudio")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command + " " + bEnable.toString());
                        beehdInterface.Mute(RvV2oipMediaType.AUDIO,bEnable);
                    }
                    if (Command.contentEquals("MuteVideo")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command + " " + bEnable.toString());
                        beehdInterface.Mute(RvV2oipMediaType.VIDEO,bEnable);
                    }
                    if (Command.contentEquals("SwitchCamera")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command + " " + msg.arg1);
                        int res = beehdInterface.SwitchCamera(msg.arg1);
                        if (res != 0) {
                            Toast.makeText(AppService.this, "Camera error, failed to switch", Toast.LENGTH_LONG).show();
                        }
                    }
                    if (Command.contentEquals("DTMF")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command + " " + msg.arg1);
                        // arg1 carries the character code, so arg1 = 35 sends '#'. The second
                        // argument is always 200.
                        beehdInterface.SendDTMF((char) msg.arg1,200);
                    }
                    if (Command.contentEquals("UserData")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command);
                        String userData = ((Bundle) msg.obj).getString("String");
                        // The text reaches the engine as bytes in the platform default charset.
                        beehdInterface.userData(userData.getBytes());
                    }
                    if (Command.contentEquals("SetMutePicture")) {
                        String pictureFilePath = ((Bundle) msg.obj).getString("PictureFilePath");
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command + " " + msg.arg1+ " <"+pictureFilePath+">");
                        beehdInterface.SetMutePicture(pictureFilePath);
                    }
                    if (Command.contentEquals("CaptureScreen")) {
                        String captureFilePath = ((Bundle) msg.obj).getString("CaptureFilePath");
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command + " " + msg.arg1+ " <"+captureFilePath+">");
                        beehdInterface.CaptureScreen(msg.arg1, captureFilePath);
                    }
                    if (Command.contentEquals("Speaker")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command+" "+bEnable.toString());
                        beehdInterface.Speaker(bEnable);
                    }
                    // "Hold" goes through HoldRetrieve; there is no separate retrieve command.
                    if (Command.contentEquals("Hold")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command);
                        beehdInterface.HoldRetrieve();
                    }
                    if (Command.contentEquals("UpgradeToVideo")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command);
                        beehdInterface.StartMyVideo();
                    }
                    if (Command.contentEquals("ReduceToAudio")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command);
                        beehdInterface.ReduceToAudio();
                    }
                    if (Command.contentEquals("Disconnect")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command);
                        beehdInterface.callDisconnect();
                    }
                    if (Command.contentEquals("Reject")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command);
                        int rejectCode = ((Bundle) msg.obj).getInt("RejectCode");
                        beehdInterface.Reject(rejectCode);
                    }
                    if (Command.contentEquals("Accept")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command);
                        // With no active or held call, answering goes through the video activity
                        // and MSG_SEND_READY, since bIncomingCall is already true. With another
                        // call present, the answer is deferred: clients are asked for an audio or
                        // video surface, and MSG_SURFACE_READY answers once it sees
                        // mCallAnswerNeeded set.
                        if (beehdInterface.GetActiveCall() == null && beehdInterface.GetHeldCall() == null) {
                            OpenVideoActivity();
                        }
                        else {
                            mCallAnswerNeeded = true;
                            boolean bVideoCall = GlobalStorage.bVideoActUseVideo;
                            SendMessageToClients(MSG_CALL_SET_AUDIO_VIDEO_SURFACE, bVideoCall?1:0, 0, null);
                        }
                    }
                    if (Command.contentEquals("CallInfo")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command);
                        beehdInterface.ToggleCallInfoTask();
                    }
                    if (Command.contentEquals("setBackgroundState")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command+" "+msg.arg1);
                        // arg1 == 1 enters the background. When the state is false, UpdateSurfaces
                        // runs before setBackgroundState(false).
                        boolean state = (msg.arg1 == 1);
                        if (!state) {
                            beehdInterface.UpdateSurfaces();
                        }
                        beehdInterface.setBackgroundState(state);
                    }
                    if (Command.contentEquals("UpdateSurface")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command+" "+msg.arg1);
                        beehdInterface.UpdateSurfaces();
                    }
                    if (Command.contentEquals("TransferStart")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command+" "+msg.arg1);
                        String uri = ((Bundle) msg.obj).getString("uri");
                        // Bundle.getBoolean returns false for a missing key, so a transfer without
                        // "isBlind" is treated as not blind.
                        boolean isBlind = ((Bundle) msg.obj).getBoolean("isBlind");
                        beehdInterface.TransferStart(uri, isBlind);
                    }
                    if (Command.contentEquals("TransferComplete")) {
                        Log.d(LOG_TAG, "Processing MSG_SEND_COMMAND " + Command+" "+msg.arg1);
                        // A missing "isComplete" likewise reads as false.
                        Boolean isComplete = ((Bundle) msg.obj).getBoolean("isComplete");
                        beehdInterface.TransferComplete(isComplete);
                    }
                    break;
                case MSG_SEND_READY:
                    // Second step of both flows: an outgoing call dials mDialString with the
                    // options stored by MSG_SEND_DIAL_STRING or OpenApiCallDial, and an incoming
                    // call is answered. The four log lines below only record engine state.
                    Log.i(LOG_TAG, "Processing MSG_SEND_READY " + mDialString );

                    Log.i(LOG_TAG, "Processing MSG_SEND_READY  beehdInterface.GetActiveCall() != null  is " + (beehdInterface.GetActiveCall()!=null));
                    Log.i(LOG_TAG, "Processing MSG_SEND_READY  beehdInterface.GetHeldCall() != null  is " + (beehdInterface.GetHeldCall()!=null));
                    Log.i(LOG_TAG, "Processing MSG_SEND_READY  beehdInterface.GetIncomingCall() != null  is " + (beehdInterface.GetIncomingCall()!=null));
                    Log.i(LOG_TAG, "Processing MSG_SEND_READY  beehdInterface.getStatus().isBusy()  is " + (beehdInterface.getStatus().isBusy()));
                    if (!bIncomingCall) {
                        int res = beehdInterface.callDial(mDialString, mSecureCall, mEncryptedCall, mForceNoIce, mForceNoBfcp, mForceBfcpOnTcp, mbUseTlsSipScheme);
                        if (res >= 0) {
                            // On success every client gets MSG_SEND_DIALTONE with the final
                            // prefixed string, such as "sip:alice@host". On failure the video
                            // activity is closed and a call-failed text replaces the service
                            // notification text.
                            SendMessageToClients(MSG_SEND_DIALTONE, 0, 0, mDialString);
                        } else {
                            SendMessageToClients(MSG_CLOSE_VIDEO_ACTIVITY, 0, 0, null);
                            showNotificationText(getText(R.string.call_failed));
                        }
                    } else {
                        beehdInterface.callAnswer();
                    }
                    Log.i(LOG_TAG, "Processing MSG_SEND_READY completed " + mDialString );
                    break;
                case MSG_CLOSE_APPLICATION:
                    Log.d(LOG_TAG, "Calling to stop activities");
                    // In the FAILED state there is no registration to undo, so the engine is
                    // destroyed and the service stopped at once. Otherwise only unregister is
                    // issued here, and destruct and stopSelf wait for MSG_SERVICE_UNREG_COMPLETE.
                    if (mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_FAILED) {
                        Log.d(LOG_TAG, " handleMessage MSG_CLOSE_APPLICATION, getServiceState FAILED, call destruct");
                        beehdInterface.destruct();
                        AppService.this.stopSelf();
                    } else {
                        Log.d(LOG_TAG, " handleMessage MSG_CLOSE_APPLICATION, getServiceState OK, call unregister");
                        beehdInterface.unregister();
                    }

                    CloseMainActivity();
                    Log.i(LOG_TAG, "Processing MSG_CLOSE_APPLICATION calling to unregister client");
                    break;
                case MSG_SERVICE_UNREG_COMPLETE:
                    // Runs when ServiceTermCompleted reports that an unregister finished. A
                    // pending restart takes precedence over a pending refresh, and the flag is
                    // cleared before acting so the next completion is not misread. With neither
                    // pending, the service shuts down only if mStorage reports it is closing;
                    // otherwise it keeps running.
                    if (bRestarting) {
                        bRestarting = false;
                        beehdInterface.ReStart(AppService.this);
                    } else if (bRefreshing) {
                        bRefreshing = false;
                        beehdInterface.refresh();
                    } else {

                        if (mStorage.getIsClosing()) {
                            beehdInterface.destruct();
                            AppService.this.stopSelf();
                        }
                        Log.d(LOG_TAG, "Called to stop service");
                    }
                    break;
                case MSG_SERVICE_RESTART:
                    // A failed engine is rebuilt directly. Otherwise a restart is started only if
                    // none is in progress and the state is not already STARTED; setting STARTED here is
                    // what blocks a second request. The actual ReStart runs when the unregister
                    // completes.
                    mStorage.setIsRestarting(true);
                    if (mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_FAILED) {
                        beehdInterface.destruct();
                        beehdInterface.AutoStart(getBaseContext());
                    } else if (!bRestarting && !bRefreshing && mStorage.getServiceState() != GlobalStorage.SERVICE_STATE_STARTED) {
                        mStorage.setServiceState(GlobalStorage.SERVICE_STATE_STARTED);
                        bRestarting = true;
                        beehdInterface.unregister();
                        Log.d(LOG_TAG, "Called to restart service");
                    } else {
                        Log.d(LOG_TAG, "Called to restart service while already restarting, ignoring");
                    }

                    break;
                case MSG_CLOUD_SERVICE:
                    Log.d(LOG_TAG, "Processing MSG_SEND_DIAL_STRING Start");
                    // msg.obj must hold a "service" string. "Connect Me" sets two tags and adds an
                    // event, "Busy" and "Free" each set one tag, and any other value is ignored.
                    String service = ((Bundle) msg.obj).getString("service");
                    if ("Connect Me".contentEquals(service)) {
                        beehdInterface.openApiSetTags("CUSTOMER,CLIENT");
                        beehdInterface.openApiAddEvent(5000, "\t\t<name>ConnectMe</name>\n\t\t<description>ConnectMe (Connect to an agent cloud sample)</description>\n");
                    } else if ("Busy".contentEquals(service)) {
                        beehdInterface.openApiSetTags("BUSY");
                    } else if ("Free".contentEquals(service)) {
                        beehdInterface.openApiSetTags("FREE");
                    }
                    break;
                case MSG_TOAST:
                    String text = ((Bundle) msg.obj).getString("text");
                    // The same long toast is queued twice, so the text shows for two toast
                    // durations in a row.
                    for (int i = 0; i < 2; i++) {
                        Toast.makeText(AppService.this,text,Toast.LENGTH_LONG).show();
                    }
                    break;
                case MSG_CONTACT_ADDED_PRESENCE:
                    String uriAdded = ((Bundle) msg.obj).getString("uri");
                    String nameAdded = ((Bundle) msg.obj).getString("name");
                    Log.d(LOG_TAG, "Processing MSG_CONTACT_ADDED_PRESENCE before beehdInterface.addNewContact uri=" + uriAdded + " name="+nameAdded);
                    // The new contact is recorded in mStorage before the engine is told. The
                    // removal case below only informs the engine.
                    mStorage.contactListNewEntry(uriAdded, nameAdded);
                    beehdInterface.addNewContact(uriAdded, nameAdded);
                    Log.d(LOG_TAG, "Processing MSG_CONTACT_ADDED_PRESENCE before beehdInterface.addNewContact uri=" + uriAdded + " name="+nameAdded);
                    break;
                case MSG_CONTACT_REMOVED_PRESENCE:
                    String uriRemoved = ((Bundle) msg.obj).getString("uri");
                    String nameRemoved = ((Bundle) msg.obj).getString("name");
                    Log.d(LOG_TAG, "Processing MSG_CONTACT_REMOVED_PRESENCE before beehdInterface.removeContact uri=" + uriRemoved + " name="+nameRemoved);
                    beehdInterface.removeContact(uriRemoved, nameRemoved);
                    Log.d(LOG_TAG, "Processing MSG_CONTACT_REMOVED_PRESENCE after beehdInterface.removeContact uri=" + uriRemoved + " name="+nameRemoved);
                    break;
                case MSG_MESSAGE_SENT:
                    // Coming from a client, this id is a request to send: the bundle's uri,
                    // sessionId and text are passed to sendMessage.
                    String sessionIdSent = ((Bundle) msg.obj).getString("sessionId");
                    String textSent = ((Bundle) msg.obj).getString("text");
                    String uriSent = ((Bundle) msg.obj).getString("uri");
                    beehdInterface.sendMessage(uriSent,sessionIdSent,textSent);
                    break;
                case MSG_MESSAGE_CREATE_SESSION:
                    String uriSession = ((Bundle) msg.obj).getString("uri");
                    beehdInterface.createMessageSession(uriSession);
                    break;
                case MSG_SURFACE_READY:
                    // Completes an answer deferred by the Accept command. It then reports the
                    // current mute state of all four channel and direction pairs: transmitter
                    // states as local mutes, receiver states as remote mutes.
                    Log.i(LOG_TAG, "Received MSG_SURFACE_READY mCallAnswerNeeded = "+mCallAnswerNeeded);
                    if (mCallAnswerNeeded) {
                        mCallAnswerNeeded = false;
                        Log.i(LOG_TAG, "Received MSG_SURFACE_READY mCallAnswerNeeded == true ");
                        beehdInterface.callAnswer();
                        Log.i(LOG_TAG, "Received MSG_SURFACE_READY After  callAnswer ");
                    }
                    else { 
                        mCallAnswerNeeded = false;
                        Log.i(LOG_TAG, "Received MSG_SURFACE_READY BmCallAnswerNeeded == false ");
                    }
                    ChannelMuted(RvV2oipMediaType.AUDIO, true, beehdInterface.getMuteInfo(RvV2oipMediaType.AUDIO, RvV2oipMediaDirection.TRANSMITTER));
                    ChannelMuted(RvV2oipMediaType.VIDEO, true, beehdInterface.getMuteInfo(RvV2oipMediaType.VIDEO, RvV2oipMediaDirection.TRANSMITTER));
                    ChannelMuted(RvV2oipMediaType.AUDIO, false, beehdInterface.getMuteInfo(RvV2oipMediaType.AUDIO, RvV2oipMediaDirection.RECEIVER));
                    ChannelMuted(RvV2oipMediaType.VIDEO, false, beehdInterface.getMuteInfo(RvV2oipMediaType.VIDEO, RvV2oipMediaDirection.RECEIVER));
                    break;
                case MSG_PRESENCE_CHANGE_STATE:
                    String state = ((Bundle)msg.obj).getString("state");
                    beehdInterface.asfSetPresence(state);
                    break;
                default:
                    // Ids not handled here go to Handler's default handleMessage, which does
                    // nothing with them. Java matches cases by value, so the two cases after this
                    // label are still reached.
                    super.handleMessage(msg);
                    break;
                    
                    

                // configRequiredAction is read as "key=value", and the value must match including
                // its trailing newline. For example "action=1\n" splits to ["action", "1\n"] and
                // refreshes, while "2\n" restarts and "0\n" reports the service ready. A value
                // with no '=' or with more than one is ignored.
                case MSG_CONFIG_APPLY_CHANGES:
                    // The engine reloads its configuration first, so configRequiredAction reflects
                    // the settings just applied.
                    beehdInterface.updateConfig(getBaseContext());
                    
                    String requiredAction = beehdInterface.getConfigParam(RvV2oipClientPermissionType.RvV2oipPermissionTypeAdmin, 
                        RvV2oipCfgGroupType.RvV2oipCfgGroupTypeSystem, "configRequiredAction", "");
                    String seperated[] = requiredAction.split("=");
                    if (seperated.length == 2) {
                        if (seperated[1].equals("1\n")) {
                            // "1\n" uses the same gate as MSG_SERVICE_RESTART but sets
                            // bRefreshing, so the unregister completion runs refresh instead of
                            // ReStart. "2\n" repeats the MSG_SERVICE_RESTART logic exactly.
                            mStorage.setIsRefreshing(true);
                            if (mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_FAILED) {
                                beehdInterface.destruct();
                                beehdInterface.AutoStart(getBaseContext());
                            } else if (!bRestarting && !bRefreshing && mStorage.getServiceState() != GlobalStorage.SERVICE_STATE_STARTED) {
                                mStorage.setServiceState(GlobalStorage.SERVICE_STATE_STARTED);
                                bRefreshing = true;
                                beehdInterface.unregister();
                                Log.d(LOG_TAG, "Called to restart service");
                            } else {
                                Log.d(LOG_TAG, "Called to restart service while already restarting, ignoring");
                            }
                        } else if (seperated[1].equals("2\n")) {
                            mStorage.setIsRestarting(true);
                            if (mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_FAILED) {
                                beehdInterface.destruct();
                                beehdInterface.AutoStart(getBaseContext());
                            } else if (!bRestarting && !bRefreshing && mStorage.getServiceState() != GlobalStorage.SERVICE_STATE_STARTED) {
                                mStorage.setServiceState(GlobalStorage.SERVICE_STATE_STARTED);
                                bRestarting = true;
                                beehdInterface.unregister();
                                Log.d(LOG_TAG, "Called to restart service");
                            } else {
                                Log.d(LOG_TAG, "Called to restart service while already restarting, ignoring");
                            }
                        } else if (seperated[1].equals("0\n")) {
                            SendMessageToClients(MSG_SERVICE_INIT_COMPLETED_ACTIVITY, 0, 0, null);
                        }
                    }
                    break;
                case MSG_NEW_HISTORY_ENTRY:
                    // arg1 selects the history type: 0 gives Incoming, 2 gives Missed, and any
                    // other value, such as 1, keeps the Incoming default. msg.obj must be a Bundle
                    // with "uri" and "name".
                    GlobalStorage.CallType CurrCalltype = GlobalStorage.CallType.Incoming;
                    if (msg.arg1==0) CurrCalltype = GlobalStorage.CallType.Incoming;
                    else if (msg.arg1==2) CurrCalltype = GlobalStorage.CallType.Missed;
    
                    Log.d(LOG_TAG, " Processing MSG_NEW_HISTORY_ENTRY Start");
                    {
                        String uriAddedToHistory = ((Bundle)msg.obj).getString("uri");
                        String nameAddedToHistory = ((Bundle)msg.obj).getString("name");
                        mStorage.historyListNewEntry(uriAddedToHistory, nameAddedToHistory, CurrCalltype);
                    }
                    break;
               }
        }
    }


    /**
     * Maps the headset plug state to a speaker request for clients. Unplugged (state 0) sends 1,
     * and plugged (state 1) sends 0. Any other state also sends 0. The microphone extra affects
     * only logging and toastText.
     */
    public class HeadSetBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("Broadcast Receiver", action);
            if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
                String toastText = "Headset ";
                int headSetState = intent.getIntExtra("state", 0);
                int hasMicrophone = intent.getIntExtra("microphone", 0);
                Log.i(LOG_TAG, " ACTION_HEADSET_PLUG headSetState= " + headSetState + " hasMicrophone =" + hasMicrophone);
                int SpeakerState = 0;
                if (headSetState == 0) {
                    SpeakerState = 1;
                    toastText += "unplugged.";
                }
                if (headSetState == 1) {
                    SpeakerState = 0;
                    toastText += "plugged, microphone ";
                    if (hasMicrophone == 0) {
                        toastText += "unavaliable.";
                    } else {
                        toastText += "avaliavle.";
                    }
                }
                SendMessageToClients(MSG_VIDEO_ACTIVITY_SET_SPEAKER, SpeakerState, 0, null);
            }
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener {

        /**
         * When the phone goes off hook while an engine call is active, clients get
         * MSG_DROP_CALL_AUTO directly, without the bAutoDropCall check the timed path applies.
         * Idle and ringing only set the logged state name.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            String stateString = "N/A";
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    stateString = "Idle";
                    if (beehdInterface.GetHeldCall() != null) {
                        Log.d(LOG_TAG, "RvPhoneStateListener onCallStateChanged() CALL_STATE_IDLE do Nothing ");
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    stateString = "Off Hook";
                    if (beehdInterface.GetActiveCall() != null) {
                        Log.d(LOG_TAG, "RvPhoneStateListener onCallStateChanged() CALL_STATE_OFFHOOK Sending Hold command to self <--");
                        SendMessageToClients(MSG_DROP_CALL_AUTO, 0, 0, null);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    stateString = "Ringing";
                    break;
            }
            Log.i(LOG_TAG, "PhoneStae Chnaged to " + stateString);
        }
    };

    /**
     * Registered for LISTEN_CALL_STATE in onCreate.
     */
    PhoneStateListener mPhoneStateListener = new MyPhoneStateListener();

    /**
     * Created with this service when the object is constructed, before onCreate runs. Every engine
     * call in this class goes through this one instance.
     */
    private BeehdServiceInt beehdInterface = new BeehdServiceInt(this);

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same Messenger, so all clients share one IncomingHandler queue.
        return mMessenger.getBinder();
    }

    @Override public void onCreate() {

        Log.i(LOG_TAG, "OnCreate started");
        // The order matters. Storage is initialised before the logger and the engine queries.
        // sCompileTimeCondition is filled before any client can bind and send a dial, which reads
        // it. The state is STARTED before the first registration triggers AutoStart.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Log.d(LOG_TAG, "Start storage init in AppService.OnCreate");
        mStorage.init(getApplicationContext());
        beehdInterface.startLogger();
        GlobalStorage.sCompileTimeCondition = beehdInterface.getCompileTimeCondition();
        mStorage.setServiceState(GlobalStorage.SERVICE_STATE_STARTED);
        // Moves the service to the foreground with notification id R.string.service_started;
        // showNotificationText and onDestroy reuse that id.
        showNotification();
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Register self for notification of Telephony/Phone events
        TelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        Log.i(LOG_TAG, "OnCreate finished");
    }

    @Override
    public void onDestroy() {

        // Teardown runs in order: unregister unless init failed, save storage, cancel the
        // notification, unregister the headset receiver, end the engine, then set the state to
        // STOPPED. An exception skips the rest of this sequence and is only logged.
        try {
            Log.d(LOG_TAG, " onDestroy Calling to stop activities");
            if (mStorage.getServiceState() == GlobalStorage.SERVICE_STATE_FAILED) {
                Log.d(LOG_TAG, " onDestroy ERROR mStorage.SERVICE_STATE_FAILED, can't unregister ");
            } else {
                Log.d(LOG_TAG, " onDestroy getServiceState OK, call unregister");
                beehdInterface.unregister();
            }
            mStorage.backupAllData();
            mNM.cancel(R.string.service_started);
            unregisterReceiver(headsetReceiver);
            beehdInterface.End();
            Toast.makeText(this, R.string.service_stopped, Toast.LENGTH_LONG).show();

            Log.i(LOG_TAG, "onDestroy finished");
            mStorage.setServiceState(GlobalStorage.SERVICE_STATE_STOPPED);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Exception: AppService onDestroy ");
        }
        // Placed outside the try, so the process exits with status 0 even when teardown throws.
        System.exit(0);
    }

    private void showNotification() {
        CharSequence text = getText(R.string.service_started);
        Notification notification = new Notification(R.drawable.statusbar_ipela, text, System.currentTimeMillis());
        // Tapping the service notification opens MainAct.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainAct.class), 0);
        notification.setLatestEventInfo(this, getText(R.string.service_label), text, contentIntent);
        startForeground(R.string.service_started, notification);
        Log.i(LOG_TAG, "showNotification finished");
    }

    public void showLocalizedNotificationText(int id) {
        this.showNotificationText(this.getText(id));
    }

    /**
     * name must be a string resource in the app package. getIdentifier returns 0 for an unknown
     * name, and getText cannot resolve id 0.
     */
    public void showLocalizedNotificationText(String name) {
        int id = getApplicationContext().getResources().getIdentifier(name,"string",getApplicationContext().getPackageName());
        this.showLocalizedNotificationText(id);
    }

    public String getLocalizedNotificationText(String name) {
        int id = getApplicationContext().getResources().getIdentifier(name,"string",getApplicationContext().getPackageName());
        return (String) getApplicationContext().getResources().getText(id);
    }

    /**
     * Reuses the foreground notification's id, so the text replaces that notification rather than
     * adding one. Tapping opens VideoAct while any call exists, unless the text is the call-ended
     * string. Otherwise it opens MainAct with SINGLE_TOP, which reuses a MainAct already on top.
     */
    public void showNotificationText(CharSequence text) {
        Log.i(LOG_TAG, "showNotificationText");
        Notification notification = new Notification(R.drawable.statusbar_ipela, text, System.currentTimeMillis());
        PendingIntent contentIntent;

        if (!getApplicationContext().getResources().getString(R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_ENDED).equals(text.toString())
                && ((beehdInterface.GetHeldCall() != null) || (beehdInterface.GetActiveCall() != null) || (beehdInterface.GetIncomingCall() != null))) {
            Log.i(LOG_TAG, "showNotificationText                 VideoAct");
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, VideoAct.class), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Log.i(LOG_TAG, "showNotificationText                 MainAct");
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainAct.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notification.setLatestEventInfo(this, getText(R.string.service_label), text, contentIntent);
        mNM.notify(R.string.service_started, notification);
    }


    /**
     * Packs one direction's resolution into a bundle under "direction", "width" and "height"; the
     * direction is sent as its get() value.
     */
    public void SendResolutionToVideoActivity(RvV2oipMediaDirection direction, int width, int height) {
        Bundle b = new Bundle();
        b.putInt("direction", direction.get());
        b.putInt("width", width);
        b.putInt("height", height);
        SendMessageToClients(MSG_VIDEO_ACTIVITY_CONFIGURE_SURFACE, 0, 0, b);
        Log.i(LOG_TAG, "Called to configure " + direction + " video surface " + width + "x" + height);
    }

    /**
     * Broadcasts to every registered client, obtaining a fresh Message for each send. Iterating
     * from the end lets a dead client at index i be removed without skipping anyone. With three
     * clients and the middle one dead, index 1 is removed and index 0 is still visited.
     */
    public void SendMessageToClients(int msgId, int arg1, int arg2, Object object) {
        Log.i(LOG_TAG, "Called to SendMessageToClients; what=" + msgId);
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, msgId, arg1, arg2, object));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
            }
        }
    }

    // Send messages to self
    public void SendMessageToSelf(int message_id, int arg1, int arg2, Bundle b) {
        // replyTo is set to the service's own Messenger, so handler code that reads msg.replyTo
        // gets it rather than null. Delivery is asynchronous: the message runs after whatever is
        // already queued.
        try {
            Message msg = Message.obtain(null, message_id, arg1, arg2, b);
            msg.replyTo = mMessenger;
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "send msg to service", e);
        }
    }

    public void RejectCall() {
        // Goes through MSG_SEND_COMMAND, so the reject runs on the handler in order with other
        // queued commands. The reject code 603 travels in the bundle.
        Bundle temp = new Bundle();
        temp.putString("Command", "Reject");
        temp.putInt( "RejectCode", 603);
        SendMessageToSelf(MSG_SEND_COMMAND, 0, 0, temp);
    }

    public void OpenVideoActivity() {
        Intent videoActInt = new Intent(this, VideoAct.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context, which
        // has no task of its own.
        videoActInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(videoActInt);
        Log.i(LOG_TAG, "Called to start videoAct");
    }

    public void OpenCallingActivity() {
    }

    /**
     * MuteChannel asks clients to change a mute, with arg1 as enable. ChannelMuted reports a
     * state, with arg2 marking a local (1) or remote (0) mute. Both pass the media type as obj.
     */
    public void MuteChannel(RvV2oipMediaType channel, boolean isEnable) {
        SendMessageToClients(MSG_MUTE_CHANNEL, isEnable?1:0, 0, channel);
    }

    public void ChannelMuted(RvV2oipMediaType channel, boolean bLocalMute, boolean isEnable) {
        SendMessageToClients(MSG_CHANNEL_MUTED, isEnable?1:0, bLocalMute?1:0, channel);
    }

    public void UpdateVideoDirection(CallVideoDirection direction) {
        SendMessageToClients(MSG_SET_VIDEO_DIRECTION, 0, 0, direction);
    }

    public void OpenOutgoingCall(BeehdCall beehdCall, String remoteDisplayName)
    {
        Bundle temp = new Bundle();
        // Clients receive only the remote party URI, under "uri".
        temp.putString("uri", beehdCall.remotePartyURI);
        Log.i(LOG_TAG, "OpenOutgoingCall "+beehdCall.remotePartyURI);
        SendMessageToClients(MSG_OUTGOING_CALL, 0, 0, temp);
    }

    public void ReportCallInfo(RvV2oipCallInfo callInfo) {
        Log.i(LOG_TAG, "ReportCallInfo");
        SendMessageToClients(MSG_CALL_INFO, 0, 0, callInfo);
        Log.i(LOG_TAG, "Called ReportCallInfo");
    }

    /**
     * Both branches first show the limited-access notice to clients. The immediate branch then
     * queues MSG_DROP_CALL_AUTO at once; the other queues it after 3*60*1000 = 180000 ms. With
     * both flags false nothing is sent or scheduled.
     */
    private void needAutoDropCall() {
        if (bAutoDropCallImmediately) {
            Message dropMsg = new Message();
            dropMsg.what = MSG_DROP_CALL_AUTO;
            SendMessageToClients(MSG_SHOW_LIMITED_ACCESS, 0, 0, null);
            mHandler.sendMessage(dropMsg);
        } else if (bAutoDropCall) {
            Message dropMsg = new Message();
            dropMsg.what = MSG_DROP_CALL_AUTO;
            SendMessageToClients(MSG_SHOW_LIMITED_ACCESS, 0, 0, null);
            mHandler.sendMessageDelayed(dropMsg, 3*60*1000);
        }
    }

    public void notifyCallConnected(BeehdCall beehdCall, String remote) {
        Log.i(LOG_TAG, "NotifyCallConnected");
        // Posted one second after connect, the check runs needAutoDropCall. notifyCallDisconnected
        // cancels it if the call ends first.
        Message dropMsg = new Message();
        dropMsg.what = MSG_CHECK_DROP_CALL_AUTO;
        mHandler.sendMessageDelayed(dropMsg, 1000);
        SendMessageToClients(MSG_CALL_CONNECTED, 0, 0, remote);
        // Only incoming H.323 video calls start TestCallTypeChange.
        if (beehdCall.bIncoming &&
            (beehdCall.eCallProtocol == RvV2oipCallProtocol.H323_CALL) && 
            (beehdCall.eCallType == RvV2oipCallType.RvV2oipCallTypeVideo)) {
            Log.i(LOG_TAG, "NotifyCallConnected-Setting timer");
            beehdCall.TestCallTypeChange();
        }
        Log.i(LOG_TAG, "Called NotifyCallConnected");
    }

    public void notifyCallDisconnected(BeehdCall beehdCall) {
        // Pending auto-drop timers are cancelled first, so no drop request reaches clients after
        // the call is gone.
        if (mHandler.hasMessages(MSG_CHECK_DROP_CALL_AUTO)) {
            mHandler.removeMessages(MSG_CHECK_DROP_CALL_AUTO);
        }
        if (mHandler.hasMessages(MSG_DROP_CALL_AUTO)) {
            mHandler.removeMessages(MSG_DROP_CALL_AUTO);
        }

        // The call's slot is captured before Clear, because Clear changes what the three getters
        // return.
        boolean bActiveDisconnected = false;
        boolean bIncomingDisconnected = false;
        boolean bHeldDisconnected = false;

        if (beehdInterface.GetActiveCall() == beehdCall) bActiveDisconnected = true;
        if (beehdInterface.GetIncomingCall() == beehdCall) bIncomingDisconnected = true;
        if (beehdInterface.GetHeldCall() == beehdCall) bHeldDisconnected = true;

        beehdInterface.Clear(beehdCall);

        Log.i(LOG_TAG, "notifyCallDisconnected disconnected " + beehdCall + " active:" + bActiveDisconnected + "/" + beehdInterface.GetActiveCall() + " incoming:" + bIncomingDisconnected + "/" + beehdInterface.GetIncomingCall() + " held:" + bHeldDisconnected + "/" + beehdInterface.GetHeldCall());

        // At most one client message is sent. If no call is left, the video activity closes. If
        // the active call ended and a held call remains, clients are asked to retrieve it (arg1 =
        // 1, arg2 = 1) unless a transfer just completed. If an incoming call ended,
        // MSG_CALL_DISCONNECTED is sent. Other cases, such as a held call ending while another is
        // active, send nothing.
        if (beehdInterface.GetHeldCall() == null && beehdInterface.GetIncomingCall() == null && beehdInterface.GetActiveCall() == null) {
            Log.i(LOG_TAG, "notifyCallDisconnected closing video activity");
            SendMessageToClients(MSG_CLOSE_VIDEO_ACTIVITY, 0, 0, null);
            Log.i(LOG_TAG, "Sent MSG_CLOSE_VIDEO_ACTIVITY");
        } else if (bActiveDisconnected && beehdInterface.GetHeldCall() != null) {
            if (!beehdInterface.m_isTransferComplete) {
                Log.i(LOG_TAG, "notifyCallDisconnected retrieving held call");
                SendMessageToClients(MSG_CALL_HELD, 1, 1, null);
            }
        }
        else if (bIncomingDisconnected) {
            SendMessageToClients(MSG_CALL_DISCONNECTED, 0, 0, null);
            Log.i(LOG_TAG, "Sent MSG_CALL_DISCONNECTED");
        }
    }

    public void notifyCallHoldEv(BeehdCall beehdCall, boolean bLocalHold ) {
        Log.i(LOG_TAG, "notifyCallHoldEv bLocalHold = "+bLocalHold );
        // arg2 is 1 when the held call is the active one, or when a local hold leaves no active or
        // incoming call. arg1 marks a local (1) or remote (0) hold.
        int active_held = 0;
        if (beehdInterface.GetActiveCall() == beehdCall)
            active_held = 1;
        if (bLocalHold) {
            if (beehdInterface.GetActiveCall() == null && 
                beehdInterface.GetIncomingCall() == null) { 
                active_held = 1;
            }
        }
        SendMessageToClients(MSG_CALL_HELD,bLocalHold?1:0,active_held, null);
    }

    public void notifyCallUnHoldEv(BeehdCall beehdCall, boolean bLocalUnHold) {
        int active_unheld = 0;
        int local = bLocalUnHold?1:0;

        if (beehdInterface.GetActiveCall() == beehdCall) {
            active_unheld =1;
        }

        Log.i(LOG_TAG, "notifyCallUnHoldEv bLocalUnHold = "+bLocalUnHold + "beehdCall.eCallType = "+ beehdCall.eCallType +" active_unheld = "+ active_unheld + " local = "+local);

        // Dropping a pending deferred answer stops a later MSG_SURFACE_READY from answering.
        // Clients then get the unhold with arg1 = local and arg2 = 1 for the active call, followed
        // by a surface request that is video only for video calls.
        mCallAnswerNeeded = false;
        SendMessageToClients(MSG_CALL_UNHELD, local, active_unheld, null);
        SendMessageToClients(MSG_CALL_SET_AUDIO_VIDEO_SURFACE, beehdCall.eCallType == RvV2oipCallType.RvV2oipCallTypeVideo?1:0, 0, null);
    }

    public void notifyCallPresentationStartedEv(BeehdCall beehdCall, boolean bIsIncoming) {
        Log.i(LOG_TAG, "notifyCallPresentationStartedEv bIsIncoming = "+bIsIncoming);
        // For an audio-only call clients are asked for a video surface (arg1 = 1); video calls get
        // no message.
        mStorage.setIsPresentationChannelActive(true);
        boolean bVideoCall = (beehdCall.eCallType == RvV2oipCallType.RvV2oipCallTypeVideo);
        if (!bVideoCall) {
            SendMessageToClients(MSG_CALL_SET_AUDIO_VIDEO_SURFACE, 1, 0, null);
        }
    }

    public void notifyCallPresentationStopedEv(BeehdCall beehdCall, boolean bIsIncoming) {
        Log.i(LOG_TAG, "notifyCallPresentationStopedEv bIsIncoming = "+bIsIncoming);
        mStorage.setIsPresentationChannelActive(false);
        boolean bVideoCall = (beehdCall.eCallType == RvV2oipCallType.RvV2oipCallTypeVideo);
        // bVideoCall is always false inside this branch, so audio-only calls switch back to an
        // audio surface (arg1 = 0).
        if (!bVideoCall) {
            SendMessageToClients(MSG_CALL_SET_AUDIO_VIDEO_SURFACE, bVideoCall?1:0, 0, null);
        }
    }

    public void NotifyCallVideoDowngraded(RvV2oipMediaDirection eNewVideoDirection) {
        Bundle b = new Bundle();
        // The new direction is sent as its get() value under "NewDirection".
        b.putInt("NewDirection", eNewVideoDirection.get());
        SendMessageToClients(MSG_CALL_VIDEO_DOWNGRADED, 0, 0, b);
        Log.i(LOG_TAG, "Called NotifyCallVideoDowngraded to " + eNewVideoDirection);
    }

    public void NotifyCallVideoUpgraded(CallVideoDirection eNewVideoDirection) {
        Bundle b = new Bundle();
        // Uses the same bundle key as the downgrade report, but under MSG_CALL_VIDEO_UPGRADED.
        b.putInt("NewDirection", eNewVideoDirection.get());
        SendMessageToClients(MSG_CALL_VIDEO_UPGRADED, 0, 0, b);
        Log.i(LOG_TAG, "Called NotifyCallVideoDowngraded to " + eNewVideoDirection);
    }

    public void NotifyRegState() {
        Log.i(LOG_TAG, "NotifyRegState");
        SendMessageToClients(MSG_SERVICE_REG_STATE_CHANGED, 0, 0, null);
        Log.i(LOG_TAG, "Called NotifyRegState");
    }

    public void messageSessionCreated(String sessionId, String remoteAddress) {
        Bundle temp = new Bundle();
        temp.putString("sessionId",sessionId);
        temp.putString("remoteAddress",remoteAddress);
        SendMessageToClients(MSG_MESSAGE_SESSION_CREATED, 0, 0, temp);
    }

    public void messageSessionDestroyed(String sessionId,String remoteAddress) {
        Bundle temp = new Bundle();
        temp.putString("sessionId",sessionId);
        temp.putString("remoteAddress",remoteAddress);
        SendMessageToClients(MSG_MESSAGE_SESSION_DESTROYED, 0, 0, temp);
    }

    public void messageRecieved(String remoteAddress, String text) {
        Bundle temp = new Bundle();
        temp.putString("remoteAddress",remoteAddress);
        temp.putString("text",text);
        SendMessageToClients(MSG_MESSAGE_RECIEVED, 0, 0, temp);
    }

    public void messageErrorRecieved(String remoteAddress, String text) {
        Bundle temp = new Bundle();
        temp.putString("remoteAddress",remoteAddress);
        temp.putString("text",text);
        SendMessageToClients(MSG_MESSAGE_SEND_ERROR, 0, 0, temp);
    }

    public void contactAdded(String uri, String name) {
        Bundle temp = new Bundle();
        temp.putString("uri",uri);
        temp.putString("name",name);
        SendMessageToClients(MSG_CONTACT_ADDED, 0, 0, temp);
    }

    public void contactRemoved(String uri, String name) {
        Bundle temp = new Bundle();
        temp.putString("uri",uri);
        temp.putString("name",name);
        SendMessageToClients(MSG_CONTACT_REMOVED, 0, 0, temp);
    }

    public void presenceUpdated(String uri, String name, int state) {
        Bundle temp = new Bundle();
        temp.putString("uri",uri);
        temp.putString("name",name);
        // The presence state is sent under the key "status".
        temp.putInt("status",state);
        SendMessageToClients(MSG_PRESENCE_UPDATED, 0, 0, temp);
    }

    public void presenceCleared() {
        Bundle temp = new Bundle();
        SendMessageToClients(MSG_PRESENCE_CLEARED, 0, 0, temp);
    }

    /**
     * Success and failure send the same MSG_SERVICE_INIT_COMPLETED_ACTIVITY; only the state stored
     * in mStorage, RUNNING or FAILED, tells them apart.
     */
    public void ServiceInitCompleted() {
        mStorage.setServiceState(GlobalStorage.SERVICE_STATE_RUNNING);

        SendMessageToClients(MSG_SERVICE_INIT_COMPLETED_ACTIVITY, 0, 0, null);
        Log.i(LOG_TAG, "Called to notify MSG_SERVICE_INIT_COMPLETED_ACTIVITY");
    }

    public void ServiceInitFailed() {
        mStorage.setServiceState(GlobalStorage.SERVICE_STATE_FAILED);

        SendMessageToClients(MSG_SERVICE_INIT_COMPLETED_ACTIVITY, 0, 0, null);
        Log.i(LOG_TAG, "Called to notify MSG_SERVICE_INIT_COMPLETED_ACTIVITY");
    }

    public void ServiceTermCompleted() {
        try {
            // Posting through mMessenger makes MSG_SERVICE_UNREG_COMPLETE run on the handler after
            // messages already queued, not inside this call. replyTo stays null.
            mMessenger.send(Message.obtain(null, MSG_SERVICE_UNREG_COMPLETE));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void CloseMainActivity() {
        SendMessageToClients(MSG_CLOSE_MAIN_ACTIVITY, 0, 0, null);
        Log.i(LOG_TAG, "Called to close mainAct");
    }

    /**
     * Stores the dial for the MSG_SEND_READY step without adding any prefix. The encryption, ICE,
     * BFCP and TLS-scheme fields keep whatever the last MSG_SEND_DIAL_STRING set.
     */
    public void OpenApiCallDial(String dialString, boolean bSecure) {
        Log.d(LOG_TAG , "OpenApiCallDial()" );
        bIncomingCall = false;
        mDialString = dialString;
        mSecureCall = bSecure;
        OpenVideoActivity();
    }
     
    public void OpenIncomingCall(BeehdCall beehdCall, String remote) {

        // Marks the call as incoming, so MSG_SEND_READY answers instead of dialing. Video use is
        // set from the call type and the build's video support.
        bIncomingCall = true;
        GlobalStorage.bVideoActUseVideo = (beehdCall.eCallType == RvV2oipCallType.RvV2oipCallTypeVideo) && GlobalStorage.sCompileTimeCondition.isEnableVideo();

        Log.i(LOG_TAG, "OpenIncomingCall from " + remote);
        // With no active or held call, auto-answer goes straight to the video activity. Otherwise
        // InCallAct starts, with the caller name left in GlobalStorage.strLastInCallerName. With a
        // call already in progress, clients get MSG_CALL_WAITING with "CallerName" instead.
        if (beehdInterface.GetActiveCall() == null && beehdInterface.GetHeldCall() == null) {
            if (GlobalStorage.mPrefs.getBoolean("autoAnswer", false)) {
                OpenVideoActivity();
            } else {
                GlobalStorage.strLastInCallerName = remote;
                Intent inCallActInt = new Intent(this, InCallAct.class);
                inCallActInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(inCallActInt);
                Log.i(LOG_TAG, "Called to start inCallAct");
            }
        }
        else
        {
            Bundle temp = new Bundle();
            temp.putString("CallerName", remote);
            Log.i(LOG_TAG, "OpenIncomingCall already have active call, send call waiting "+remote);
            SendMessageToClients(MSG_CALL_WAITING, 0, 0, temp);
        }
    }
}
