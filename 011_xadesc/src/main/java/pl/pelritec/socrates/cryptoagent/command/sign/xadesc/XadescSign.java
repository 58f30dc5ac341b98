package pl.pelritec.socrates.cryptoagent.command.sign.xadesc;

import pl.pelritec.socrates.cryptoagent.command.sign.b.a.b;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.a.a;

/**
 * Only fixes the signature form passed to the superclass; all signing behaviour comes from a.
 */
public class XadescSign extends a {

	/**
	 * Creates XAdES-C signing command.
	 * @param context Command context.
	 */
	public XadescSign(pl.pelritec.socrates.cryptoagent.command.a.d.a context) {
		// XAdES_C from b selects the signature form the inherited signing logic produces.
		super(context, b.XAdES_C);
	}
}
