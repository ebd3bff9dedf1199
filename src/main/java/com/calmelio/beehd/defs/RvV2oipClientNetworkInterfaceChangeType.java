/*
 * An interface either appeared or went away; nothing else is represented.
 */
package com.calmelio.beehd.defs;

/** Change of a local network interface reported by the engine. */
public enum RvV2oipClientNetworkInterfaceChangeType {
	RvV2oipInterfaceAdded, RvV2oipInterfaceRemoved
}
