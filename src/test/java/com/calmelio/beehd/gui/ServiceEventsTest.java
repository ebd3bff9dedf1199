/*
 * Drives the service with system broadcasts, far-end requests and MSG_SEND_COMMAND bundles, and
 * checks the resulting calls, audio routing and client events. call() stores the video setting,
 * starts the service and sets up a connected call through ServiceClient.connectedCall. command()
 * and transferStart() build the bundles the service reads by key. Tests that check client events
 * create their ServiceClient only after the service has started, so it records just what follows
 * its registration.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipCall;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.calmelio.beehd.appl.BeehdCall;
import com.calmelio.beehd.defs.RvV2oipCallInfo;
import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.calmelio.beehd.defs.RvV2oipCallType;
import com.calmelio.beehd.defs.RvV2oipMediaDirection;
import com.calmelio.beehd.defs.RvV2oipMediaType;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {
	private final Host host = new Host();

	private VideoAct call() throws Exception {
		return call(true);
	}

	/** A connected call; an audio call's screen shows its calling state in place, not in a dialog. */
	private VideoAct call(boolean video) throws Exception {
		// Committed before startService and launch, so the call is placed as video or audio
		// accordingly.
		host.app.getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).edit().putBoolean("useVideo", video).commit();
		host.startService();
		return ServiceClient.connectedCall(host, host.launch().get(), "127.0.0.1");
	}

	private static Bundle command(String command) {
		Bundle b = new Bundle();
		b.putString("Command", command);
		return b;
	}

	/**
	 * Carries the target uri and isBlind, which chooses between a blind transfer and one that
	 * first calls the target.
	 */
	private static Bundle transferStart(boolean blind) {
		Bundle b = command("TransferStart");
		b.putString("uri", "sip:carol@127.0.0.1");
		b.putBoolean("isBlind", blind);
		return b;
	}

	@Test
	public void headsetPlugSetsTheCallScreenSpeaker() throws Exception {
		call();
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// A plugged headset with a microphone turns the speaker off; an unplug (state 0) turns it
		// back on.
		host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		Host.idle();
		assertFalse(audio.isSpeakerphoneOn());
		host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		Host.idle();
		assertTrue(audio.isSpeakerphoneOn());
	}

	@Test
	public void thePhoneGoingOffHookDropsTheCall() throws Exception {
		VideoAct video = call();
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The phone going off hook ends the connected call and closes its screen.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Host.idle();
		assertNull(RvV2oipFarEnd.lastCall());
		assertTrue(video.isFinishing());
	}

	@Test
	public void aDialRequestOpensTheCallScreenAndDialsAsAskedThenAMuteRequestMutesIt() throws Exception {
		host.startService();
		host.launch();
		// By the assertions, the arguments are address, media type, authenticated flag and
		// protocol; an audio request clears bVideoActUseVideo and shows the audio layout.
		RvV2oipFarEnd.requestDial("127.0.0.1", "audio", true, "sip");
		Host.idle();
		assertFalse(GlobalStorage.bVideoActUseVideo);
		VideoAct video = host.callScreen();
		assertEquals(View.VISIBLE, video.findViewById(R.id.layout_audiocall).getVisibility());
		RvV2oipCall call = RvV2oipFarEnd.lastCall();
		RvV2oipCallInfo info = call.getInfo();
		assertEquals(RvV2oipCallType.RvV2oipCallTypeAudio, info.getCallType());
		assertEquals(RvV2oipCallProtocol.SIP_CALL, info.getCallProtocol());
		assertEquals("127.0.0.1", info.getRemotePartyURI());
		assertTrue(info.isAuthenticated());

		RvV2oipFarEnd.answer(call, "Bob");
		Host.idle();
		RvV2oipFarEnd.requestMute(RvV2oipMediaType.AUDIO, true);
		Host.idle();
		// Mute is checked on the transmitter direction, which is what the mute request changes.
		assertTrue(((BeehdCall) call).getMuteInfo(RvV2oipMediaType.AUDIO, RvV2oipMediaDirection.TRANSMITTER));
	}

	@Test
	public void answerAndRejectRequestsActOnTheIncomingCall() throws Exception {
		host.startService();
		host.launch();
		ServiceClient client = new ServiceClient(host);
		RvV2oipCall first = RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, "bob@127.0.0.1", "Bob", true);
		Host.idle();
		// A reject request declines the ringing call with 603. The answer request that follows
		// connects the next offer, which the client sees as exactly one MSG_CALL_CONNECTED.
		RvV2oipFarEnd.requestReject();
		Host.idle();
		assertEquals(603, RvV2oipFarEnd.rejectCode(first));

		RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, "carol@127.0.0.1", "Carol", true);
		Host.idle();
		RvV2oipFarEnd.requestAnswer();
		Host.idle();
		host.callScreen();
		assertEquals(1, client.args(AppService.MSG_CALL_CONNECTED).size());
	}

	@Test
	public void anAutoOutgoingCallBecomesTheActiveCall() throws Exception {
		host.startService();
		host.launch();
		ServiceClient client = new ServiceClient(host);
		RvV2oipCall call = RvV2oipFarEnd.autoOutgoingCall("sip:bob@127.0.0.1");
		Host.idle();
		// arg1 carries the digit as its char code, and the bundle names DTMF. The far end
		// receiving "5" shows the auto call became the active call.
		client.send(AppService.MSG_SEND_COMMAND, '5', 0, command("DTMF"));
		Host.idle();
		assertEquals("5", RvV2oipFarEnd.receivedDigits(call));
	}

	@Test
	public void cloudServicesSetTheEngineTags() throws Exception {
		host.startService();
		host.launch();
		ServiceClient client = new ServiceClient(host);
		// Each service name maps to its comma-joined tags; only Connect Me also sends a cloud
		// event, whose body starts with the name written without the space.
		String[][] serviceAndTags = { { "Connect Me", "CUSTOMER,CLIENT" }, { "Busy", "BUSY" }, { "Free", "FREE" } };
		for (String[] st : serviceAndTags) {
			Bundle b = new Bundle();
			b.putString("service", st[0]);
			client.send(AppService.MSG_CLOUD_SERVICE, 0, 0, b);
			Host.idle();
			assertEquals(st[1], RvV2oipFarEnd.cloudTags());
		}
		// Busy and Free change the tags without adding events, so one event remains.
		assertEquals(1, RvV2oipFarEnd.cloudEvents().size());
		assertTrue(RvV2oipFarEnd.cloudEvents().get(0).startsWith("5000:\t\t<name>ConnectMe</name>"));
	}

	@Test
	public void aBlindTransferHandsTheCallOverAndEndsIt() throws Exception {
		VideoAct video = call();
		RvV2oipCall b = RvV2oipFarEnd.lastCall();
		ServiceClient client = new ServiceClient(host);
		// For commands arg1 and arg2 are 0 and the bundle carries the request.
		client.send(AppService.MSG_SEND_COMMAND, 0, 0, transferStart(true));
		Host.idle();
		assertEquals("sip:carol@127.0.0.1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextCalling)).getText().toString());
		assertEquals("sip:carol@127.0.0.1", RvV2oipFarEnd.transferTarget(b));
		// The transfer states arrive with arg1 0 and arg2 counting 0, 1, 2. After them the
		// transferred call is gone and its screen is finishing.
		assertEquals(Arrays.asList("0,0", "0,1", "0,2"), client.args(AppService.MSG_TRANSFER_STATE));
		assertNull(RvV2oipFarEnd.lastCall());
		assertTrue(video.isFinishing());
	}

	@Test
	public void aCompletedTransferEndsBothCallsAndDoesNotRetrieveTheHeldOne() throws Exception {
		// An audio call, so the transfer's calling state shows in place instead of in the dialog
		// the blind test reads.
		VideoAct video = call(false);
		RvV2oipCall b = RvV2oipFarEnd.lastCall();
		ServiceClient client = new ServiceClient(host);
		client.send(AppService.MSG_SEND_COMMAND, 0, 0, transferStart(false));
		Host.idle();
		// A consultative transfer first dials the target, which becomes the latest call. Answering
		// it holds the original call, reported as one MSG_CALL_HELD with arg1 1.
		RvV2oipCall c = RvV2oipFarEnd.lastCall();
		assertEquals("carol@127.0.0.1", c.getInfo().getRemotePartyURI());
		RvV2oipFarEnd.answer(c, "Carol");
		Host.idle();
		assertEquals(Arrays.asList("1,0"), client.args(AppService.MSG_CALL_HELD));

		Bundle complete = command("TransferComplete");
		complete.putBoolean("isComplete", true);
		// Completing hands the held call to the target and ends both calls. MSG_CALL_HELD stays at
		// a single entry, so the held call is never retrieved.
		client.send(AppService.MSG_SEND_COMMAND, 0, 0, complete);
		Host.idle();
		assertEquals("sip:carol@127.0.0.1", RvV2oipFarEnd.transferTarget(b));
		assertEquals(Arrays.asList("0,0", "0,1", "0,2"), client.args(AppService.MSG_TRANSFER_STATE));
		assertEquals(Arrays.asList("1,0"), client.args(AppService.MSG_CALL_HELD));
		assertNull(RvV2oipFarEnd.lastCall());
		assertTrue(video.isFinishing());
	}
}
