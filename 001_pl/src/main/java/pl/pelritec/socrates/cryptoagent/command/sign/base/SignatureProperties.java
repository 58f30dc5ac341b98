/*
 * Carries per-request signing options. The reason and commitment type are copied into engine
 * properties by SignBase helpers, which skip them when they are null. The two flags are only
 * stored here for callers to read.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base;

import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.CommitmentTypeIndication;

public class SignatureProperties {

	private String reason;
	private boolean onlyXmlContentType;
	private boolean oneSignForMultipleData;
	private CommitmentTypeIndication commitmentTypeIndication;

	/**
	 * The parameter order differs from the field order: oneSignForMultipleData comes before
	 * onlyXmlContentType, so swapping two boolean arguments compiles without error.
	 */
	public SignatureProperties(String signReason, boolean oneSignForMultipleData, boolean onlyXmlContentType, CommitmentTypeIndication signCommitmentTypeIndication) {
		this.reason = signReason;
		this.onlyXmlContentType = onlyXmlContentType;
		this.oneSignForMultipleData = oneSignForMultipleData;
		this.commitmentTypeIndication = signCommitmentTypeIndication;
	}

	public String getReason() {
		return reason;
	}

	public boolean isOnlyXmlContentType() {
		return onlyXmlContentType;
	}

	public boolean isOneSignForMultipleData() {
		return oneSignForMultipleData;
	}

	public CommitmentTypeIndication getCommitmentTypeIndication() {
		return commitmentTypeIndication;
	}

}
