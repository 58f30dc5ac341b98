/*
 * Holds the time-stamp authority and signature properties that are passed to SignBase.process.
 * Both are set once in the constructor and only read afterwards.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base;

import pl.pelritec.socrates.cryptoagent.command.base.data.TimeStampAuthority;

public class SignSettings {

	private SignatureProperties signatureProperties;
	private TimeStampAuthority timeStampAuthority;

	public SignSettings(TimeStampAuthority timeStampAuthority, SignatureProperties signatureProperties) {

		this.signatureProperties = signatureProperties;
		this.timeStampAuthority = timeStampAuthority;
	}

	public SignatureProperties getSignatureProperties() {
		return signatureProperties;
	}

	public TimeStampAuthority getTimeStampAuthority() {
		return timeStampAuthority;
	}

}
