/*
 * Immutable: the constructor fixes all four values and the getters only read them.
 */
package com.calmelio.beehd.defs;

/**
 * One engine notification: its numeric code, the name of the string resource that describes it
 * (RV_V2OIP_NOTIFICATION_CODE_...), its severity and a suggested action.
 */
public class RvV2oipClientNotifierData {
	private final int code;
	/**
	 * A resource name rather than a resource id, so showing the text means looking the name up.
	 */
	private final String codeId;
	private final RvV2oipClientNotifierSeverityType severity;
	private final String suggestedAction;

	public RvV2oipClientNotifierData(int code, String codeId, RvV2oipClientNotifierSeverityType severity, String suggestedAction) {
		this.code = code;
		this.codeId = codeId;
		this.severity = severity;
		this.suggestedAction = suggestedAction;
	}

	public int getNotificationCode() { return code; }
	public String getNotificationCodeId() { return codeId; }
	public RvV2oipClientNotifierSeverityType getNotificationSeverity() { return severity; }
	public String getSuggestedAction() { return suggestedAction; }
}
