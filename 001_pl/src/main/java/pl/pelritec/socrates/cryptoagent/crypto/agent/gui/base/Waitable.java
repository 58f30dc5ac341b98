/*
 * Declares one method, waitForIt, which takes no arguments and returns nothing.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

public interface Waitable {

    public void waitForIt();

}
