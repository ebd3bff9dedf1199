// Stand-in for the native call engine's Java bindings (the engine itself is not part of this
// project): the callbacks the engine makes to the application's client object.
package com.calmelio.beehd.api;

import com.calmelio.beehd.asf.RvAsfContact;
import com.calmelio.beehd.defs.RvV2oipCallRejectReason;
import com.calmelio.beehd.defs.RvV2oipCallSignalingInfo;
import com.calmelio.beehd.defs.RvV2oipCfgParamObj;
import com.calmelio.beehd.defs.RvV2oipClientNetworkInterfaceChangeType;
import com.calmelio.beehd.defs.RvV2oipClientNotifierData;
import com.calmelio.beehd.defs.RvV2oipClientPermissionType;
import com.calmelio.beehd.defs.RvV2oipClientWindowConfig;
import com.calmelio.beehd.defs.RvV2oipIncomingCallParams;
import com.calmelio.beehd.defs.RvV2oipRegType;
import com.calmelio.beehd.utils.RvHV2OIPCALL;
import com.calmelio.beehd.utils.RvHV2OIPCALLAPP;

public interface RvV2oipClientCb {
	void registeredEv(RvV2oipClient eClient, RvV2oipRegType regType, boolean isSuccess);
	void unregisteredEv(RvV2oipClient eClient, RvV2oipRegType regType);
	void readyEv(RvV2oipClient eClient, RvV2oipRegType regType);
	void contactAddedEv(RvV2oipClient eClient, RvAsfContact contact);
	void onNetworkInterfaceChangeEv(RvV2oipClient eClient, String address, RvV2oipClientNetworkInterfaceChangeType state, boolean isInterfaceInUse, boolean doAutoRegister);
	void troubleNotifierEv(RvV2oipClient eClient, RvV2oipClientNotifierData notifierData);
	void setVideoWindowEv(RvV2oipClient eClient, RvV2oipClientWindowConfig windowConfig);
	void setExternalVideoWindowsControlEv(RvV2oipClient eClient, boolean enable);
	void setAppCfgParamEv(RvV2oipClient eClient, RvV2oipClientPermissionType permissionType, RvV2oipCfgParamObj paramData);
	void getAppCfgParamsEv(RvV2oipClient eClient, RvV2oipClientPermissionType permissionType, RvV2oipCfgParamObj[] aValues);
	void callRejectedEv(RvV2oipClient eClient, RvV2oipCallSignalingInfo remotePartyInfo, RvV2oipCallRejectReason reason);
	RvV2oipCall callNewEv(RvV2oipIncomingCallParams newEvParams);
	RvV2oipCall openApiCallDialEv(String src, String callType, boolean secure, String protocolType);
	RvHV2OIPCALLAPP newAutoOutgoingCall(RvHV2OIPCALL hCall, String destinationURI);
}
