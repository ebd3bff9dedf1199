/*
 * Two kinds, H.323 and SIP, with no numeric codes attached.
 */
package com.calmelio.beehd.defs;

/** Kind of identity (and of its registration). */
public enum RvV2oipRegType {
	H323, Sip
}
