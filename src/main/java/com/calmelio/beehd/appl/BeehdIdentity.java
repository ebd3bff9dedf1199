/*
 * Keeps four public flags in step with the identity's life: construction and onReady mark it
 * added, onReady also marks it ready, onRegistered records whether registration worked, and
 * unregister then onUnregistered clear them in that order.
 */
package com.calmelio.beehd.appl;

import com.calmelio.beehd.api.RvV2oipIdentity;
import com.calmelio.beehd.defs.RvV2oipRegType;

/**
 * An H.323 or SIP identity of the application, with the state BeehdServiceInt reads: added to the
 * engine, ready, registered, and waiting for its unregistration to complete.
 */
public class BeehdIdentity extends RvV2oipIdentity {

  public boolean bAdded = false;
  public boolean bReady = false;
  public boolean bRegistered = false;
  public boolean bRemoving = false;

  public BeehdIdentity(BeehdServiceInt client, RvV2oipRegType regType) {
    super(client, regType);
    // Set at construction too, so the identity counts as added before the engine reports it ready.
    bAdded = true;
  }

  @Override
  protected void onReady() {
    bAdded = true;
    bReady = true;
  }

  @Override
  protected void onRegistered(boolean success) {
    // A failed attempt clears the flag, so a later unregister waits for nothing.
    bRegistered = success;
  }

  /**
   * Only a registered identity has an unregistration to wait for; one that is not registered
   * (failed or never tried) leaves its server at once and is no longer in use.
   */
  @Override
  public int unregister() {
    bRemoving = bRegistered;
    bAdded = bRegistered;
    return super.unregister();
  }

  /** Once unregistered the identity has left its server and is no longer in use. */
  @Override
  protected void onUnregistered() {
    bRegistered = false;
    bRemoving = false;
    bAdded = false;
  }
}
