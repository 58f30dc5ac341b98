/*
 * Empty interface with no members; it declares no behavior of its own.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key.qualified;

public interface Feature {
}
