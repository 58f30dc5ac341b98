/*
 * Base for ASN.1 structures: subclasses supply decode(ASN1Object) and toASN1Object, while the
 * stream decode wraps non-DER input, parses one object with DerCoder and hands it to the subclass,
 * and getEncoded DER-encodes whatever toASN1Object returns.
 */
package pl.pelritec.pki.electronicsignaturepolicies.utils;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;

import java.io.IOException;
import java.io.InputStream;

public abstract class ParentStructure implements ASN1Type {

	public void decode(InputStream is) throws CodingException, IOException {

		if (!(is instanceof DerInputStream)) {
			is = new DerInputStream(is);
		}

		ASN1Object obj = DerCoder.decode(is);
		decode(obj);

	}

	public abstract void decode(ASN1Object decoded) throws CodingException;

	public abstract ASN1Object toASN1Object() throws CodingException;

	public byte[] getEncoded() throws CodingException {
		return (DerCoder.encode(toASN1Object()));

	}

	public abstract String toString();

}
