package com.calmelio.beehd.defs;

/** Signalling details of the remote party of a call the engine rejected. */
public class RvV2oipCallSignalingInfo {
}
