/*
 * Two windows only, with no numeric codes attached.
 */
package com.calmelio.beehd.defs;

/** Video window: the local preview or the remote picture. */
public enum RvV2oipClientWinType {
	Local, Remote
}
