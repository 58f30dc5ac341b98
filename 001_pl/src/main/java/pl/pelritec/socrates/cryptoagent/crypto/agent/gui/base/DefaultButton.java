package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import javax.swing.JRootPane;

/**
 * Common interface that allows to setup default panel button.
 */
public interface DefaultButton {

    /**
     * Implementations receive the root pane whose Enter-key button they should set.
     */
    void addDefaultButton(JRootPane jRootPane);

}
