/*
 * Checked SignatureException subtype for problems with the signing-certificate attribute; its four
 * constructors pass message and cause straight to the superclass.
 */
package pl.pelritec.itext.ext.exception;

import java.security.SignatureException;

/**
 * SigningCertificateAttribute exception.
 *
 */
public class SigningCertificateAttributeException extends SignatureException{


	private static final long serialVersionUID = -6275256092295227292L;

	public SigningCertificateAttributeException()
    {
        super();
    }

    public SigningCertificateAttributeException(String msg)
    {
        super(msg);
    }

    public SigningCertificateAttributeException(Throwable e)
    {
        super(e);
    }

    public SigningCertificateAttributeException(String msg, Throwable e)
    {
        super(msg, e);
    }


}
