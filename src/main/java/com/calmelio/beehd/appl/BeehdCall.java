/*
 * Wraps one engine call object and registers itself as that call's callback sink, so outgoing
 * requests (dial, answer, drop, mute, hold and the rest) and the engine's events meet in one
 * instance, each method guarded by the instance monitor. dial chooses H.323 or SIP and builds the
 * address from the dial string. stateChangedEv walks the call from inviting or offering through
 * connected to dropping and disconnected, forwarding each step to AppService. Mute flags, the
 * incoming/answered/dropping flags and two timers are shared between requests, events and timer
 * threads. The Disconnected event destructs the native call and then clears per-call fields
 * through release.
 */
package com.calmelio.beehd.appl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.calmelio.beehd.api.RvV2oipCall;
import com.calmelio.beehd.api.RvV2oipCallCb;
import com.calmelio.beehd.api.RvV2oipIdentity;
import com.calmelio.beehd.defs.CallVideoDirection;
import com.calmelio.beehd.defs.RvV2oipCallConfig;
import com.calmelio.beehd.defs.RvV2oipCallInfo;
import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.calmelio.beehd.defs.RvV2oipCallState;
import com.calmelio.beehd.defs.RvV2oipCallStateReason;
import com.calmelio.beehd.defs.RvV2oipCallType;
import com.calmelio.beehd.defs.RvV2oipMediaDirection;
import com.calmelio.beehd.defs.RvV2oipMediaType;
import com.calmelio.beehd.gui.AppService;
import com.calmelio.beehd.gui.GlobalStorage;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class inherits class RvV2oipCall from API and implements callbacks interface.
 */
public class BeehdCall extends RvV2oipCall implements RvV2oipCallCb {

  private final String LOG_TAG = getClass().getName();
  /**
   * Set by dial to H.323 or SIP; its URI prefix is prepended to remote URIs shown for incoming
   * calls and written to history.
   */
  public RvV2oipCallProtocol eCallProtocol;

  /**
   * Set on the Offering event; together with bAnswered (set on Connected) it decides whether
   * Disconnected writes a history entry and of which kind. release clears both.
   */
  public Boolean bIncoming = false;
  public Boolean bAnswered = false;
  /**
   * Set on the Dropping event so that the later Disconnected event does not notify the service a
   * second time.
   */
  public Boolean bDropping = false;
  
  /**
   * Local means this side's transmitter and remote means the receiver, as read by getMuteInfo;
   * muteEv/unmuteEv set and clear them, and Dropping and Disconnected reset all four to false.
   */
  public boolean isLocalMuteAudio = false;
  public boolean isLocalMuteVideo = false;
  public boolean isRemoteMuteAudio = false;
  public boolean isRemoteMuteVideo = false;

  /**
   * Video by default; dial, the Offering event and the call-type check task change it, and
   * SetVideoDirectionForNewCall derives eVideoDirection from it.
   */
  public RvV2oipCallType       eCallType = RvV2oipCallType.RvV2oipCallTypeVideo;
  public CallVideoDirection    eVideoDirection = CallVideoDirection.None;
  public String remotePartyURI = null;

  private GlobalStorage mStorage = new GlobalStorage();
  
  /**
   * Repeating call-info poller and one-shot call-type checker, null when not running; drop, reject
   * and the Dropping/Disconnected events cancel and null them.
   */
  private Timer callInfoTimer = null;
  private Timer callTypeTimer = null;
  
  private AppService mAppService;

  public BeehdCall(AppService appService, RvV2oipIdentity id) {
    super(id);
    
    mAppService = appService;
    
    // Registering this object as the callback sink routes engine events to the Ev methods below.
    super.setCallbacks(this);
  }

  /**
   * Clears only per-call flags and the URI; it is called from the Disconnected event after
   * destruct.
   */
  public synchronized void release() {
    bIncoming = false;
    bAnswered = false;
    remotePartyURI = null;
  }
  
  public synchronized int answer() {
    return super.answer();
  }
  
  public synchronized int drop() {
    // The native drop runs first, then both timers are stopped so neither keeps polling a finished
    // call.
    int result = super.drop();
    
    if(callInfoTimer != null)
    {  
      callInfoTimer.cancel();
      callInfoTimer.purge();
      callInfoTimer = null;
    }
    
    if(callTypeTimer != null) {
      callTypeTimer.cancel();
      callTypeTimer.purge();
      callTypeTimer = null;
    }
    
    return result;
  }
  
  
  public synchronized RvV2oipCallInfo getInfo() {
    return super.getInfo();
  }
  
  /**
   * Answers from the cached flags, not from the engine; any combination other than audio/video
   * with transmitter/receiver logs an error and returns false.
   */
  public synchronized boolean getMuteInfo(RvV2oipMediaType channelType, RvV2oipMediaDirection direction){
	  Log.i(LOG_TAG,"getMuteInfo channelType " +channelType+" direction= "+direction);
	  if(RvV2oipMediaType.AUDIO == channelType){
		  if(RvV2oipMediaDirection.TRANSMITTER == direction)
			  return isLocalMuteAudio;
		  else if(RvV2oipMediaDirection.RECEIVER == direction)
			  return isRemoteMuteAudio;
	  }
	  else if(RvV2oipMediaType.VIDEO == channelType)
	  {if(RvV2oipMediaDirection.TRANSMITTER == direction)
			  return isLocalMuteVideo;
		  else if(RvV2oipMediaDirection.RECEIVER == direction)
			  return isRemoteMuteVideo;
	  }
	  Log.i(LOG_TAG,"getMuteInfo error in parameters ");
	  return false;		
  }
  
  /**
   * Acts as a switch: if the poller runs it is stopped, the service gets null to clear its display
   * and the preference is stored false; otherwise the preference is stored true and a poller
   * starts. Always returns 0.
   */
  public synchronized int ToggleCallInfoTask() {
    if(callInfoTimer != null) {
      callInfoTimer.cancel();
      callInfoTimer.purge();
      callInfoTimer = null;
      
      mAppService.ReportCallInfo(null);

      // Save data to preferences:
      SharedPreferences.Editor ed = mStorage.mPrefs.edit();
      ed.putBoolean("showCallInfo", false);
      ed.commit();
      
    } else {
      SharedPreferences.Editor ed = mStorage.mPrefs.edit();
      ed.putBoolean("showCallInfo", true);
      ed.commit();
      
      callInfoTimer = new Timer();

      Log.i(LOG_TAG, "schedule CallInfoTask");
      class CallInfoTask extends TimerTask
      {
        /**
         * Runs on the timer thread; getInfo is synchronized, so each tick waits while another call
         * method or event holds this object.
         */
        public void run()
        {
          Log.i(LOG_TAG,"CallInfoTask.run()");
          RvV2oipCallInfo callInfo = getInfo();
          mAppService.ReportCallInfo(callInfo);
        }
      }

      

      // First tick immediately, then every 1000 ms until cancelled.
      callInfoTimer.schedule(new CallInfoTask(), 0, 1000);
    }

    return 0;
  }
  
  /**
   * Acts only on video calls, scheduling one check that switches the local type to audio when the
   * engine reports a non-video call. Returns 0 either way.
   */
  public synchronized int TestCallTypeChange() {
    if(eCallType == RvV2oipCallType.RvV2oipCallTypeVideo)
    {
      callTypeTimer = new Timer();

      Log.i(LOG_TAG, "schedule CallTypeChangeTask");
      class CallTypeChangeTask extends TimerTask
      {
        public void run()
        {
          Log.i(LOG_TAG,"CallInfoTask.run()");
          RvV2oipCallInfo callInfo = getInfo();
          
          Log.i(LOG_TAG,"CallTypeChangeTask-" + callInfo.getCallType());
          
          // Downgrade path: the service is told with direction NONE and the video direction is
          // recomputed to None.
          if(callInfo.getCallType() != RvV2oipCallType.RvV2oipCallTypeVideo) {
            eCallType = RvV2oipCallType.RvV2oipCallTypeAudio;
            mAppService.NotifyCallVideoDowngraded(RvV2oipMediaDirection.NONE);
            SetVideoDirectionForNewCall();
          }
          
          // A drop, reject or disconnect may have stopped the timer meanwhile.
          synchronized (BeehdCall.this) {
            if (callTypeTimer != null) {
              callTypeTimer.cancel();
              callTypeTimer.purge();
              callTypeTimer = null;
            }
          }
        }
      }

      // One-shot after 100 ms; the task clears callTypeTimer itself once it has run.
      callTypeTimer.schedule(new CallTypeChangeTask(), 100);
    }

    return 0;
  }


  private static boolean checkIp(String sip) {
    return sip.matches("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(:(\\d+))?")
        || sip.matches("\\[([a-zA-Z0-9:]+)\\](:(\\d+))?");
  }

  /**
   * Returns -1 without dialing when the string starts with neither H323: nor SIP:/SIPS:
   * (case-insensitive only for SIP); otherwise returns the engine's dial result.
   */
  public synchronized int dial(String dialString, boolean bAuthentication, boolean bEncryption, boolean bForceNoIce, boolean bForceNoBfcp, boolean bForceBfcpOnTcp, boolean bUseTlsSipScheme) {

    int result = -1;
    
    // Video is the default. The call falls back to audio when the build disables video or the
    // caller asked for audio (GlobalStorage.bVideoActUseVideo, set before the call is constructed).
    eCallType = RvV2oipCallType.RvV2oipCallTypeVideo;
    if(!mStorage.sCompileTimeCondition.isEnableVideo() || !GlobalStorage.bVideoActUseVideo) 
      eCallType = RvV2oipCallType.RvV2oipCallTypeAudio;
    
    // Runs after eCallType is settled and before the config is built, so the service is told the
    // direction that matches the type being dialed.
    SetVideoDirectionForNewCall();

    RvV2oipCallConfig callConfig = new RvV2oipCallConfig(eCallType, bAuthentication, bEncryption, bForceNoIce, bForceNoBfcp, bForceBfcpOnTcp, bUseTlsSipScheme);

    // check for dialstring matches "H323:TA" or "H323:TEL"
    // and call with appropriate address, otherwise call with alias name 
    if (dialString.startsWith("H323:TA:") 
        || dialString.startsWith("H323:TEL:") 
        || dialString.startsWith("H323:NAME:")) {
      // direct dialing (no alias)
      Log.d(LOG_TAG,"callMgr.V2oipCallDial() calling to: "+dialString);
      eCallProtocol = RvV2oipCallProtocol.H323_CALL;
      // Strips only "H323:" and keeps the explicit type, e.g. H323:TEL:1234 dials TEL:1234.
      result = super.dial(dialString.substring(5), callConfig);
    }
    else if (dialString.startsWith("H323:")) {
      eCallProtocol = RvV2oipCallProtocol.H323_CALL;
      // use extracted H.323 type (IP, phone number, name) dialing
      if (checkIp(dialString.substring(5))) {    
        Log.d(LOG_TAG,"veCall.dial() calling to H.323 IP: "+dialString.substring(5));
        result = super.dial("TA:"+dialString.substring(5), callConfig);  // type TA - transport address
      }
      else {
        String regex = "^[0-9]+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(dialString.substring(5));
  
        // The ^ and $ anchors make find() succeed only when the whole remainder is digits; an
        // empty remainder fails and is dialed as NAME:.
        if (m.find()){       // phone number
          Log.d(LOG_TAG,"veCall.dial() calling to H.323 Telephone: "+dialString.substring(5));
          result = super.dial("TEL:"+dialString.substring(5), callConfig);  // type TEL - telephone number
        }
        else {      // name
          Log.d(LOG_TAG,"veCall.dial() calling to H.323 Telephone: "+dialString.substring(5));
          result = super.dial("NAME:"+dialString.substring(5), callConfig);  // type NAME - name (E.164 as well)
        }
      }
    }
    else if (dialString.regionMatches(true, 0, "SIP:", 0, 4)
            || dialString.regionMatches(true, 0, "SIPS:", 0, 5)) {
      eCallProtocol = RvV2oipCallProtocol.SIP_CALL;
      String remoteAddress;
      int scheme;
      // For SIPS: the first four characters are "SIPS", not "SIP:", so the scheme length becomes
      // 5.
      if (dialString.substring(0, 4).equalsIgnoreCase("SIP:")) {
        scheme=4;
      }
      else {
        scheme=5;
      }
      remoteAddress = dialString.substring(scheme);

      // check for IP
      if (checkIp(remoteAddress)){
        Log.d(LOG_TAG,"veCall.dial() calling to IP: "+remoteAddress);
      }
      // check for a full URI
      else if (remoteAddress.contains("@")){
        Log.d(LOG_TAG,"veCall.dial() calling to URI: "+remoteAddress);
      }
      else if (mStorage.mPrefs.getBoolean("sip_useRegistrar", false)){
        // Registrar is used.. add according "@..." to the dial string
        remoteAddress = remoteAddress + "@" + mStorage.getRegistrarIp();
        if (mStorage.getRegistrarPort() != Integer.parseInt("5060")) {
          // non-default port assigned, adding
          remoteAddress = remoteAddress + ":" + mStorage.getRegistrarPort();
        }
        Log.d(LOG_TAG,"veCall.dial() calling to telephone number: "+remoteAddress);
      }
      else {
        // Registrar not used, using only URI in dial string
        Log.d(LOG_TAG,"veCall.dial() calling to URI: "+remoteAddress);
      }
      result = super.dial(remoteAddress, callConfig);
    }
    return result;
  }

  /**
   * true mutes the channel and false unmutes it; the cached mute flags change only when the engine
   * raises muteEv or unmuteEv.
   */
  public synchronized int mute(RvV2oipMediaType muteChannel, boolean bEnable) {
    int res;
    if(bEnable)
    {
      Log.d(LOG_TAG, "calling mute(" + muteChannel + ")");
      res = super.mute(muteChannel);
    }
    else
    {
      Log.d(LOG_TAG, "calling unmute(" + muteChannel + ")");
      res = super.unmute(muteChannel);
    }

    return res;
  }

  public synchronized int switchCamera(int cameraId) {
    Log.d(LOG_TAG, "calling switchCamera()");
    int res = super.switchCamera(cameraId);
    return res;
  }

  public synchronized int setBitrate(RvV2oipMediaType channelType, RvV2oipMediaDirection direction, int bitrate) {
    Log.d(LOG_TAG, "calling setBitrate()");
    int res = super.setBitrate(channelType, direction, bitrate);
    return res;
  }

  public synchronized int setMutePicture(String pictureFilePath) {
    Log.d(LOG_TAG, "calling setMutePicture()");
    int res = super.setMutePicture(pictureFilePath);
    return res;
  }

  public synchronized int captureScreen(int side, String captureFilePath) {
    Log.d(LOG_TAG, "calling captureScreen()");
    int res = super.captureScreen(side, captureFilePath);
    return res;
  }

  public synchronized int speaker(boolean bEnable) {
    Log.d(LOG_TAG, "calling speaker()");
    int res = super.speaker(bEnable);
    return res;
  }

  /**
   * Handles call state changes and notifies the application service.
   */
  public synchronized void stateChangedEv(RvV2oipCall call, String remoteDisplayName, RvV2oipCallState state, RvV2oipCallStateReason stateReason, int status_code) {
    // The cast requires the engine to pass a BeehdCall; destruct and release at Disconnected act
    // on this object.
    BeehdCall beehdCall = (BeehdCall) call;
    Log.d(LOG_TAG, "+++stateChangedEv():entering state(" + state + "), reason(" + stateReason + ")");
    RvV2oipCallInfo callInfo;

    switch (state) {
    case RvV2oipCallStateInviting:
      Log.d(LOG_TAG, "stateChangedEv():RvV2oipCallStateInviting - " +
                      "nothing to do ");      
      mAppService.OpenOutgoingCall(this, remoteDisplayName);
      break;
    case RvV2oipCallStateProceeding:
      Log.d(LOG_TAG, "stateChangedEv():RvV2oipCallStateProceeding - " +
                      " nothing done");
      break;
    case RvV2oipCallStateOffering:
      
      Log.d(LOG_TAG, "stateChangedEv():RvV2oipCallStateOffering - " +
                      "opening video activity");
      
      // Offering is the incoming path: the flag, the remote URI and the engine's call type are
      // captured before the video direction is set and the service opens the incoming call.
      bIncoming = true;
      
      callInfo = getInfo();
      remotePartyURI = callInfo.getRemotePartyURI();
      beehdCall.eCallType = callInfo.getCallType();
      
      SetVideoDirectionForNewCall();
      
      // The text passed is prefix plus URI, a blank line, then the display name.
      mAppService.OpenIncomingCall(this, eCallProtocol.getUriPrefix() + remotePartyURI + "\n" 
              + "\n" + remoteDisplayName);
      
      
      
      break;
    case RvV2oipCallStateConnected:
      Log.d(LOG_TAG, "stateChangedEv():RvV2oipCallStateConnected - " +
                      "notify clients");
      bAnswered = true;
      mAppService.notifyCallConnected(this, remoteDisplayName);
      
      break;
    case RvV2oipCallStateDropping:
      Log.d(LOG_TAG, "stateChangedEv():RvV2oipCallStateDisconnecting - " +
          "notify clients");

      // Dropping stops both timers without purge, clears mute state and sets bDropping, so the
      // Disconnected step skips its own disconnect notification.
      if(callInfoTimer != null) {
        callInfoTimer.cancel();
        callInfoTimer = null;
      }

      if(callTypeTimer != null) {
        callTypeTimer.cancel();
        callTypeTimer = null;
      }

      isLocalMuteAudio = false;
      isLocalMuteVideo = false;
      isRemoteMuteAudio = false;
      isRemoteMuteVideo = false;

      // The service's auto-drop flag is set back to true on drop and disconnect, whatever
      // remoteNotStandardDataReceivedEv decided.
      mAppService.bAutoDropCall = true;
      
      bDropping = true;
      
      mAppService.notifyCallDisconnected(beehdCall);
      
      break;
    case RvV2oipCallStateDisconnected:
      if(callInfoTimer != null) {
        callInfoTimer.cancel();
        callInfoTimer = null;
      }

      if(callTypeTimer != null) {
        callTypeTimer.cancel();
        callTypeTimer = null;
      }

      isLocalMuteAudio = false;
      isLocalMuteVideo = false;
      isRemoteMuteAudio = false;
      isRemoteMuteVideo = false;

      mAppService.bAutoDropCall = true;
      
      // Runs before release, which clears bIncoming, bAnswered and remotePartyURI. Only incoming
      // calls are logged: type 0 when answered, 2 when Connected was never reached.
      if(bIncoming && (remotePartyURI != null)) {
        Bundle temp = new Bundle();
        temp.putString("uri", eCallProtocol.getUriPrefix() + remotePartyURI);
        temp.putString("name", remoteDisplayName);
        
        int typeOfCallLog = 0;
        if(!bAnswered) {
          typeOfCallLog = 2;
        }
        mAppService.SendMessageToSelf(AppService.MSG_NEW_HISTORY_ENTRY, typeOfCallLog, 0, temp);
      }
      
      // Destruct the call and free memory
      Log.d(LOG_TAG, "callStateChangedEv():RvV2oipCallStateDisconnected - " +
                      " destucting the call ");
      // destruct frees the native call and release then clears the Java-side per-call fields, so
      // nothing after this may rely on them.
      int result = beehdCall.destruct();
      Log.d(LOG_TAG, "callStateChangedEv():destruct(hV2oipCall)returned " + Integer.toString(result));
      beehdCall.release();
      
      Log.d(LOG_TAG, "callStateChangedEv():call.Release()  ");
      // Notifies here only when no Dropping event came first.
      if(!bDropping) {
        mAppService.notifyCallDisconnected(beehdCall);
      }
      
      break;
    }
  }

  /**
   * Upper-case hex text of the first dataLength characters, two digits for each (the low byte).
   */
  private static String bytesToHex(char[] data, int dataLength) {
    StringBuilder hex = new StringBuilder();
    // Stops at the shorter of dataLength and the array, and keeps only the low byte of each char;
    // e.g. {0x12, 0x1AB} gives 12AB.
    for (int i = 0; i < dataLength && i < data.length; i++) {
      hex.append(String.format("%02X", data[i] & 0xFF));
    }
    return hex.toString();
  }

  /**
   * Handles non-standard data from the remote side and decides whether the call is auto-dropped.
   */
  public synchronized void remoteNotStandardDataReceivedEv(RvV2oipCall call, final char[] data, int dataLength, int countryCode, int extension, int manufacturerCode) {

    String hex = bytesToHex(data, dataLength);
    Log.d(LOG_TAG, "remoteNotStandardDataReceivedEv()  country code:" + countryCode + " extension:" + extension + " manufacturer code:" + manufacturerCode + " data hex:" + hex + " data length:" + dataLength);

    // Default for any sender is to drop, and to drop immediately; only manufacturer code 0x2D00
    // clears the immediate drop and may clear the drop itself.
    mAppService.bAutoDropCall = true;
    mAppService.bAutoDropCallImmediately = true;
    
    if(manufacturerCode == 0x2D00) {
      mAppService.bAutoDropCallImmediately = false;
      
      String receivedData = hex;
      
      // If the hex text contains F9, that marker, the next byte and a run of further bytes are cut
      // out; the run's length is the first hex digit of the byte after F9. Example: AAF920CCDDB6
      // has F9 at 2 and a count of 2, so F9 20 CC DD go and subStr is AAB6.
      int index = receivedData.indexOf("F9");
      
      String subStr = null;
      
      if(index == 0) {
        if(receivedData.length() > 4) {
          String lenHex = receivedData.substring(2, 3);
          int ignoreLen = Integer.parseInt(lenHex, 16);
          
          // The cut happens only when enough text follows; otherwise subStr stays null and the
          // flags keep drop-but-not-immediately.
          if(ignoreLen * 2 <= (receivedData.length() - 4)) {
            subStr = receivedData.substring(4 + ignoreLen * 2);
          }
        }
      }
      else if(index > 0) {
        if((receivedData.length() - index) > 4) {
          String lenHex = receivedData.substring(index+2, index+3);
          int ignoreLen = Integer.parseInt(lenHex, 16);
          
          if(ignoreLen * 2 <= (receivedData.length() - index - 4)) {
            subStr = receivedData.substring(0, index) + receivedData.substring(index + 4 + ignoreLen * 2);
          }
        }
      }
      else {
        // Without F9 the whole hex text is searched.
        subStr = receivedData;
      }

      if(subStr != null) {
        int liscenseIndex = subStr.indexOf("B6");
        
        // The call is kept only when the remaining hex text contains B6 anywhere; in the example
        // above AAB6 does, so auto-drop is cleared.
        mAppService.bAutoDropCall = (liscenseIndex == -1);
      }
    }    
  }

  public synchronized void muteEv(RvV2oipCall call, RvV2oipMediaType mutedChannelType, boolean bLocalMute) {
    Log.d(LOG_TAG, "muteEv() mutedChannelType=" + mutedChannelType + " bLocalMute = " + bLocalMute);
    
    // bLocalMute picks the local or the remote flag; types other than audio and video change no
    // flag but are still passed to the service as muted.
    if(RvV2oipMediaType.AUDIO == mutedChannelType) {
      if(bLocalMute) isLocalMuteAudio = true; else isRemoteMuteAudio = true;
    }
    else if(RvV2oipMediaType.VIDEO == mutedChannelType) {
      if(bLocalMute) isLocalMuteVideo = true; else isRemoteMuteVideo = true;
    }
    
    mAppService.ChannelMuted(mutedChannelType, bLocalMute, true);
  }

  public synchronized void unmuteEv(RvV2oipCall call, RvV2oipMediaType unMutedChannelType, boolean bLocalMute) {
    Log.d(LOG_TAG, "unmuteEv() unMutedChannelType=" + unMutedChannelType + " bLocalMute = " + bLocalMute);
    
    // Mirror of muteEv: clears the chosen flag and reports false to the service.
    if(RvV2oipMediaType.AUDIO == unMutedChannelType) {
      if(bLocalMute) isLocalMuteAudio = false; else isRemoteMuteAudio = false;
    }
    else if(RvV2oipMediaType.VIDEO == unMutedChannelType) {
      if(bLocalMute) isLocalMuteVideo = false; else isRemoteMuteVideo = false;
    }
    
    mAppService.ChannelMuted(unMutedChannelType, bLocalMute, false);
  }

  public synchronized void resolutionChangeEv(RvV2oipCall call, RvV2oipMediaType stream, RvV2oipMediaDirection direction, int newWidth, int newHeight) {
    Log.d(LOG_TAG, "resolutionChangeEv() stream=" + stream + " direction=" + direction + " newWidth = " + newWidth + " newHeight = " + newHeight);
    
    mAppService.SendResolutionToVideoActivity(direction, newWidth, newHeight);
  }

  public synchronized void dtmfEv(RvV2oipCall call, char digit) {
    Log.d(LOG_TAG, "dtmfEv(digit='" + digit + "')");
    
    // Remote DTMF digits surface as a toast through the service's own message queue.
    Bundle temp = new Bundle();
    temp.putString("text", "DTMF: " + digit);
    mAppService.SendMessageToSelf(AppService.MSG_TOAST, 0, 0, temp);
  }

  public synchronized void userDataChannelBufferReceivedEv(RvV2oipCall hV2oipCall, byte[] userData) {
    // Decoded with the platform default charset and shown as a toast the same way as DTMF.
    String ud = new String(userData);
    Log.d(LOG_TAG, "userDataChannelBufferReceivedEv(userData='" + ud + "')");
    
    Bundle temp = new Bundle();
    temp.putString("text", "User Data: " + ud);
    mAppService.SendMessageToSelf(AppService.MSG_TOAST, 0, 0, temp);
  }
  
  public synchronized void holdEv(RvV2oipCall hV2oipCall, boolean bLocalHold){
    Log.d(LOG_TAG, "holdEv() bLocalhold=" + bLocalHold);
    mAppService.notifyCallHoldEv(this,bLocalHold);

  }
  
  public synchronized void unholdEv(RvV2oipCall hV2oipCall, boolean bLocalHold){
    Log.d(LOG_TAG, "unholdEv() bLocalhold=" + bLocalHold);
    mAppService.notifyCallUnHoldEv(this,bLocalHold);
 }
  
  public synchronized void PresentationStartedEv(RvV2oipCall hV2oipCall, boolean bIsIncoming){
    Log.d(LOG_TAG, "PresentationStartedEv() bLocalHold = " + bIsIncoming);
    mAppService.notifyCallPresentationStartedEv(this,bIsIncoming);
  }

  public synchronized void PresentationStopedEv(RvV2oipCall hV2oipCall, boolean bIsIncoming){
    Log.d(LOG_TAG, "PresentationStopedEv() bIsIncoming = " + bIsIncoming);
    mAppService.notifyCallPresentationStopedEv(this,bIsIncoming);
    
  }

  public synchronized void openApiMuteEv(RvV2oipCall hV2oipCall, RvV2oipMediaType channel, boolean isEnabled){
    Log.d(LOG_TAG, "openApiMuteEv()");
    // An engine-originated mute request is handed to the service rather than applied here.
    mAppService.MuteChannel(channel,isEnabled);
  }

  public synchronized void openApiAnswerEv(RvV2oipCall hV2oipCall){
    Log.d(LOG_TAG, "openApiAnswerEv()");
    // Open-API answer and reject requests go to the service, which opens the video screen or
    // rejects the call.
    mAppService.OpenVideoActivity();
  }
  public synchronized void openApiRejectEv(RvV2oipCall hV2oipCall){
    Log.d(LOG_TAG, "openApiRejectEv()");
    mAppService.RejectCall();
  }
  
  public synchronized int reject(int rejectCode) {
    // Same timer cleanup as drop, after the engine's reject.
    int result = super.reject(rejectCode);
    
    if(callInfoTimer != null)
    {  
      callInfoTimer.cancel();
      callInfoTimer.purge();
      callInfoTimer = null;
    }
    
    if(callTypeTimer != null)
    {
      callTypeTimer.cancel();
      callTypeTimer.purge();
      callTypeTimer = null;
    }
    
    return result;
  }

  /**
   * Send HOLD to the call
   * 
   * @return status
   */
  public synchronized int hold() {
	  Log.d(LOG_TAG, "qaz beehdCall hold()");
    int result = super.hold();
    Log.d(LOG_TAG, "qaz beehdCall after hold() result="+result);
    return result;
  }

  /**
   * Send UNHOLD to the call
   * 
   * @return status
   */
  public synchronized int unhold() {
	  Log.d(LOG_TAG, "qaz beehdCall unhold()");
    int result = super.unhold();
    Log.d(LOG_TAG, "qaz beehdCall after unhold() result="+result);
    return result;
  }
  
  /**
   * Send info about backgroud state to the call
   * 
   * @return status
   */
  public synchronized int setBackgroundState(boolean isBackground) {
    Log.d(LOG_TAG, "calling setBackgroundState()");
    int res = super.setBackgroundState(isBackground);
    return res;
  }


  private void SetVideoDirectionForNewCall() {
    
    // Audio calls get None and any other type gets InOut; the service is told every time, so the
    // video direction follows the current call type.
    if(eCallType == RvV2oipCallType.RvV2oipCallTypeAudio)
      eVideoDirection = CallVideoDirection.None;
    else
      eVideoDirection = CallVideoDirection.InOut;
    
    mAppService.UpdateVideoDirection(eVideoDirection);
    
  }

  
}
