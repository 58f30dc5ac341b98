/*
 * A CodingException whose cause can be any Exception, not only an IOException, and is returned by
 * `getCause`.
 */
package iaik.asn1;

final class DerCoder$2
		extends CodingException {
		private final Exception cause; 

		DerCoder$2(String msg, Exception e)
		{
			super(msg);
			cause = e;
		}

		public Throwable getCause()
		{
			return cause;
		}

		private static final long serialVersionUID = -2750278872950301254L;
	}
