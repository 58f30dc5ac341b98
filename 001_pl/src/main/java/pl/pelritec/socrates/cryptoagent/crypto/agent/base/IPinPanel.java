package pl.pelritec.socrates.cryptoagent.crypto.agent.base;

/**
 * Panel with a secure code entry field, focused when the main window comes to the front.
 */
public interface IPinPanel {

    /**
     * These match the Swing Component methods of the same names, so a JPanel subclass satisfies
     * them without extra code.
     */
    boolean isShowing();

    boolean isVisible();

    /**
     * Gives focus to the panel's first entry field.
     */
    void addFieldFocus();

}
