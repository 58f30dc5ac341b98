package pl.pelritec.swing;

import javax.swing.JButton;

/**
 * Gives dialogs a way to expose the button that ENTER should trigger.
 */
public interface Accessible {
   /**
    * Zwraca referencję do przycisku, który powinien być używany jako ten, który ma zostać uruchomiony
    * kiedy użytkownik naciśnie ENTER. (Ustawiony jako "default")
    *
    * @return przycisk domyślny
    */
   JButton getDefaultButton ();
}
