package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.awt.Component;
import java.util.function.Supplier;

import javax.swing.JPanel;

/**
 * Common interface that allows to manage layout mechanism of panels.
 */
public interface ManageLayout {

    void addCard(Component panel, String name);

    void showCard(String name);

    void showDefaultCard();

    <T> T showCardAndWait(String name, Supplier<T> supplier, Waitable waitable);

    void showOnceCardAndWait(JPanel jPanel);

}
