/*
 * Declares an empty class with no fields or methods.
 */
package pl.pelritec.socrates.cryptoagent.enforcer;

public class ApplicationSingleInstanceEnforcer {
}
