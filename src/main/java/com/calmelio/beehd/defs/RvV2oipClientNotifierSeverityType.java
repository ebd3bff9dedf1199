/*
 * Three levels, declared as info, warning and error.
 */
package com.calmelio.beehd.defs;

/** Severity of an engine notification. */
public enum RvV2oipClientNotifierSeverityType {
	RvV2oipNotifierSeverityInfo, RvV2oipNotifierSeverityWarning, RvV2oipNotifierSeverityError
}
