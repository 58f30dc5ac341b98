/*
 * Empty marker interface that declares no methods or constants.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.add.mark;

public interface Feature {
}
