/*
 * Wraps a button as an Action whose invocation calls doClick, so a key binding or menu triggers
 * the button just like a mouse press.
 */
package pl.pelritec.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

public class ClickAction extends AbstractAction
{
    private static final long serialVersionUID = -2250950478552533917L;

    private AbstractButton button;

    public ClickAction(AbstractButton button)
    {
        this.button = button;
    }

    @Override 
    public void actionPerformed(ActionEvent e)
    {
        button.doClick();
    }
};
