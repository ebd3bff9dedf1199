/*
 * The change came from this end, from the remote end, or from an error.
 */
package com.calmelio.beehd.defs;

/** Why a call changed state. */
public enum RvV2oipCallStateReason {
	RvV2oipCallStateReasonLocal, RvV2oipCallStateReasonRemote, RvV2oipCallStateReasonError
}
