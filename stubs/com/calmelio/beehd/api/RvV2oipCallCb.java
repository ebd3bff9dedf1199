// Stand-in for the native call engine's Java bindings: the per-call events the engine reports.
package com.calmelio.beehd.api;

import com.calmelio.beehd.defs.RvV2oipCallState;
import com.calmelio.beehd.defs.RvV2oipCallStateReason;
import com.calmelio.beehd.defs.RvV2oipMediaDirection;
import com.calmelio.beehd.defs.RvV2oipMediaType;

public interface RvV2oipCallCb {
	void stateChangedEv(RvV2oipCall call, String remoteDisplayName, RvV2oipCallState state, RvV2oipCallStateReason stateReason, int status_code);
	void remoteNotStandardDataReceivedEv(RvV2oipCall call, char[] data, int dataLength, int countryCode, int extension, int manufacturerCode);
	void muteEv(RvV2oipCall call, RvV2oipMediaType mutedChannelType, boolean bLocalMute);
	void unmuteEv(RvV2oipCall call, RvV2oipMediaType unMutedChannelType, boolean bLocalMute);
	void resolutionChangeEv(RvV2oipCall call, RvV2oipMediaType stream, RvV2oipMediaDirection direction, int newWidth, int newHeight);
	void dtmfEv(RvV2oipCall call, char digit);
	void userDataChannelBufferReceivedEv(RvV2oipCall hV2oipCall, byte[] userData);
	void holdEv(RvV2oipCall hV2oipCall, boolean bLocalHold);
	void unholdEv(RvV2oipCall hV2oipCall, boolean bLocalHold);
	void PresentationStartedEv(RvV2oipCall hV2oipCall, boolean bIsIncoming);
	void PresentationStopedEv(RvV2oipCall hV2oipCall, boolean bIsIncoming);
	void openApiMuteEv(RvV2oipCall hV2oipCall, RvV2oipMediaType channel, boolean isEnabled);
	void openApiAnswerEv(RvV2oipCall hV2oipCall);
	void openApiRejectEv(RvV2oipCall hV2oipCall);
}
