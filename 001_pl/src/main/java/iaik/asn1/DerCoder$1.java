/*
 * A CodingException that carries an IOException as its cause, which `getCause` returns, and passes
 * the message to the superclass.
 */
package iaik.asn1;

import java.io.IOException;

final class DerCoder$1
		extends CodingException
	{
		private final IOException cause; 

		DerCoder$1(String msg, IOException ioe)
		{
			super(msg);
			cause = ioe;
		}

		public Throwable getCause()
		{
			return cause;
		}

		private static final long serialVersionUID = -1887369766602152882L;
	}
