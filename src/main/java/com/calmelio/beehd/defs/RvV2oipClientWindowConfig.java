/*
 * Mutable: one setter replaces all nine values together, and only the window type, the enabled
 * flag and the surface can be read back.
 */
package com.calmelio.beehd.defs;

/** Where the engine draws one video window: which window, whether it is shown, and its surface. */
public class RvV2oipClientWindowConfig {
	/**
	 * Before the setter runs, an instance is the local window, disabled, with zero geometry and no
	 * surface.
	 */
	private RvV2oipClientWinType eWinType = RvV2oipClientWinType.Local;
	private boolean bEnabled;
	private int x, y, width, height, rotation, zOrder;
	private Object surface;

	public void SetRvV2oipClientWindowConfig(RvV2oipClientWinType winType, boolean enabled, int x, int y,
			int width, int height, int rotation, int zOrder, Object surface) {
		this.eWinType = winType;
		this.bEnabled = enabled;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.rotation = rotation;
		this.zOrder = zOrder;
		this.surface = surface;
	}

	public RvV2oipClientWinType getWinType() { return eWinType; }
	public boolean isEnabled() { return bEnabled; }
	public Object getSurface() { return surface; }
}
