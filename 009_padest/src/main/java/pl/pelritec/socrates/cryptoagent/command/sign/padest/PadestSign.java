/*
 * Fixes the PAdES_T value passed to the parent class, so creating one needs only a context.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.padest;

import pl.pelritec.socrates.cryptoagent.command.sign.b.a.b;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.a.a;

public class PadestSign extends a {
	/**
	 * The second argument never varies, so every instance differs from another only by its ctx.
	 */
	public PadestSign(pl.pelritec.socrates.cryptoagent.command.a.d.a ctx) { super(ctx, b.PAdES_T); }
}
