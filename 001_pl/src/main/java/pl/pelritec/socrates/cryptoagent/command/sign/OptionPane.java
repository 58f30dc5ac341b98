/*
 * Single-method interface for showing a confirm dialog and returning an int result.
 */
package pl.pelritec.socrates.cryptoagent.command.sign;

import java.awt.Component;

public interface OptionPane {
  public int showConfirmDialog(Component dataContainer, Object component, String key, int optionType);
}
