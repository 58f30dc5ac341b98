/*
 * A CodingException that carries an IOException as its cause, which `getCause` returns, and also
 * keeps the ASN1 instance passed to it.
 */
package iaik.asn1;

import java.io.IOException;

class ASN1$1
		extends CodingException
	{
		private final ASN1 outer;
		private final IOException cause;
		
		ASN1$1(ASN1 asn1, String msg, IOException ioe){
			super(msg);
			outer = asn1;
			cause = ioe;
		}

		public Throwable getCause()
		{
			return cause;
		}

		private static final long serialVersionUID = -5532766842768993177L;
	}
