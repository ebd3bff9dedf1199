/*
 * Nine groups with no codes; the ordinal follows declaration order, from System at 0 to ASF at 8.
 */
package com.calmelio.beehd.defs;

/** Group of a configuration parameter. */
public enum RvV2oipCfgGroupType {
	RvV2oipCfgGroupTypeSystem, RvV2oipCfgGroupTypeNetwork, RvV2oipCfgGroupTypeSecurity, RvV2oipCfgGroupTypeAudio, RvV2oipCfgGroupTypeVideo, RvV2oipCfgGroupTypePreferences, RvV2oipCfgGroupTypeIdentity, RvV2oipCfgGroupTypeNatTraversal, RvV2oipCfgGroupTypeASF
}
