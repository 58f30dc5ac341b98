package pl.pelritec.socrates.cryptoagent.command.sign;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * {@link OptionPane} showing the confirmation as a {@link JOptionPane} dialog.
 */
public class DefaultConfirmPane implements OptionPane {

  @Override
  public int showConfirmDialog(Component dataContainer, Object component, String key, int optionType) {
    // Blocks until the dialog closes and returns the chosen JOptionPane option, for example
    // YES_OPTION. The key argument is shown as the dialog title.
    return JOptionPane.showConfirmDialog(dataContainer, component, key, optionType);
  }
}
