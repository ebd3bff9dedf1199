/*
 * transferStart stores C's address, which every later report carries, so transferComplete relies
 * on transferStart having run first. Call B is the active call when there is one, else the held
 * one. After a consultation, transferComplete takes the active call as C and the held call as B.
 */
package com.calmelio.beehd.appl;

import android.util.Log;

import com.calmelio.beehd.defs.RvV2oipTransferParty;
import com.calmelio.beehd.defs.RvV2oipTransferState;
import com.calmelio.beehd.gui.AppService;

/**
 * Transfers the current call (this end is party A, the remote party B) to a third party C and
 * reports each state to the clients with message 142. A blind transfer hands B over to C at once.
 * Otherwise B is held while C is called, and completing the transfer ends the call to C here and
 * hands B over to C; aborting it ends the call to C and leaves B held.
 */
public class BeehdTransfer {
  private final String LOG_TAG = getClass().getName();

  /**
   * Static, so each new transfer object replaces the client that every instance reports through.
   */
  public static BeehdServiceInt m_client;

  private String m_uriC;

  public BeehdTransfer(BeehdServiceInt client) {
    m_client = client;
  }

  private void report(RvV2oipTransferState state) {
    m_client.mAppService.SendMessageToClients(AppService.MSG_TRANSFER_STATE, RvV2oipTransferParty.PartyA.get(), state.get(), m_uriC);
  }

  private BeehdCall callB() {
    return m_client.GetActiveCall() != null ? m_client.GetActiveCall() : m_client.GetHeldCall();
  }

  public void transferStart(String uri, boolean isBlind) {
    m_uriC = uri;
    report(RvV2oipTransferState.CallingC);
    if (isBlind) {
      int res = callB().transfer(uri);
      Log.d(LOG_TAG, "blind transfer to " + uri + " returned " + res);
      // A result of 0 or more counts as success: 0 reports Completed, -1 reports Failed.
      report(res >= 0 ? RvV2oipTransferState.Completed : RvV2oipTransferState.Failed);
      return;
    }
    if (m_client.GetActiveCall() != null) {
      m_client.HoldRetrieve();
    }
    // callDial runs only after a successful callConstruct; success reports nothing more, so the
    // state stays CallingC until transferComplete.
    if (m_client.callConstruct(uri) < 0 || m_client.callDial(uri, false, false, false, false, false, false) < 0) {
      Log.d(LOG_TAG, "call to " + uri + " failed");
      report(RvV2oipTransferState.Failed);
    }
  }

  public void transferComplete(Boolean isComplete) {
    BeehdCall callC = m_client.GetActiveCall();
    BeehdCall callB = m_client.GetHeldCall();
    // The call to C ends first, while B is still held, as when B takes this end's place with C.
    if (callC != null) {
      callC.drop();
    }
    // An abort reports Idle; a completion reports Failed when B is missing or its transfer returns
    // below 0.
    if (isComplete && callB != null && callB.transfer(m_uriC) >= 0) {
      report(RvV2oipTransferState.Completed);
    } else {
      report(isComplete ? RvV2oipTransferState.Failed : RvV2oipTransferState.Idle);
    }
  }
}
