/*
 * Seven states declared from idle through connected to disconnected, with no numeric codes
 * attached.
 */
package com.calmelio.beehd.defs;

/** State of a call. */
public enum RvV2oipCallState {
	RvV2oipCallStateIdle, RvV2oipCallStateInviting, RvV2oipCallStateProceeding, RvV2oipCallStateOffering, RvV2oipCallStateConnected, RvV2oipCallStateDropping, RvV2oipCallStateDisconnected
}
