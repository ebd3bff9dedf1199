/*
 * Two reasons, busy or declined, with no numeric codes attached.
 */
package com.calmelio.beehd.defs;

/** Why the engine refused an incoming call. */
public enum RvV2oipCallRejectReason {
	RvV2oipCallRejectReasonBusy, RvV2oipCallRejectReasonDeclined
}
