/*
 * Three levels, declared as user, admin and developer.
 */
package com.calmelio.beehd.defs;

/** Permission level under which a configuration value is set or read. */
public enum RvV2oipClientPermissionType {
	RvV2oipPermissionTypeUser, RvV2oipPermissionTypeAdmin, RvV2oipPermissionTypeDeveloper
}
