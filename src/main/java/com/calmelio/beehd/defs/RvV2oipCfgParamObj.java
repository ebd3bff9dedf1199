package com.calmelio.beehd.defs;

/** One configuration parameter the engine hands to the application's config callbacks. */
public class RvV2oipCfgParamObj {
}
