/*
 * Swing helpers for keyboard handling: moving focus from a key event, and binding the Escape key
 * on a component or a window's root pane to hide, dispose or close that window. Bindings use
 * WHEN_IN_FOCUSED_WINDOW, so Escape triggers them whichever component of that window has focus.
 * The closing variants do not close anything directly. They post a WINDOW_CLOSING event, and the
 * window's own listeners and default close operation decide what happens.
 */
package pl.pelritec.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import org.apache.commons.lang.RandomStringUtils;

public class SwingUtilities {

    /**
     * Defaults to consuming the event, so the key does not also reach the focused component.
     */
    public static void transferFocusAndConsume(KeyEvent e) {
        SwingUtilities.transferFocusAndConsume(e, true);
    }

    public static void transferFocusAndConsume(KeyEvent e, boolean tab) {
        // Shift reverses the direction, giving Tab and Shift+Tab behaviour; the event is consumed
        // after the focus change and only when tab is true.
        if(e.isShiftDown()) {     		
    		  KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();	
    	  } else {
    		  KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
    	  }
    	  if(tab) {
    		  e.consume();
    	  }
    }
    
    public static void installHideWindowOnEscapeKeyAction(JComponent comp, final Window window) {
        if(comp == null || window == null) {
            throw new NullPointerException("Parameters of installHideWindowOnEscapeKeyAction(...) must be not-null");
        }
        // The action key is a fixed string, so installing again on the same component replaces the
        // earlier Escape action rather than adding another.
        comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "installHideWindowOnEscapeKeyAction");
        comp.getActionMap().put("installHideWindowOnEscapeKeyAction", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Hiding keeps the window and its resources so it can be shown again, unlike
                // dispose below.
                window.setVisible(false);
            }
        });
    }
    
    public static void installDisposeWindowOnEscapeKeyAction(JComponent comp, final Window window) {
        if(comp == null || window == null) {
            throw new NullPointerException("Parameters of installDisposeWindowOnEscapeKeyAction(...) must be not-null");
        }
        comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "installDisposeWindowOnEscapeKeyAction");
        comp.getActionMap().put("installDisposeWindowOnEscapeKeyAction", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                window.dispose();
            }
        });
    }

    public static void installFireWindowClosingEventOnEscapeKeyAction(JComponent comp, final Window window) {
        if(comp == null || window == null) {
            throw new NullPointerException("Parameters of installFireWindowClosingOnEscapeKeyAction(...) must be not-null");
        }
        comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "installFireWindowClosingOnEscapeKeyAction");
        comp.getActionMap().put("installFireWindowClosingOnEscapeKeyAction", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                SwingUtilities.fireWindowClosingEvent(window);
            }
        });
    }

    public static void installFireWindowClosingEventOnEscapeKeyAction(JDialog dialog) {
	    // Unlike the component variants, a null dialog is ignored silently instead of throwing.
	    if(dialog == null) {
	        return;
	    }
	    // A random key avoids clashing with other entries in the root pane's action map; each call
	    // adds a new entry, and the Escape stroke points at the latest one.
	    String actionMapKey = "WindowClosingAction-" + RandomStringUtils.randomAlphanumeric(10);
	    dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionMapKey);
	    dialog.getRootPane().getActionMap().put(actionMapKey, new WindowClosingAction(dialog));
	}

    public static void installFireWindowClosingEventOnEscapeKeyAction(JFrame frame) {
	    if(frame == null) {
	        return;
	    }
	    String actionMapKey = "WindowClosingAction-" + RandomStringUtils.randomAlphanumeric(10);
	    frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionMapKey);
	    frame.getRootPane().getActionMap().put(actionMapKey, new WindowClosingAction(frame));
	}

	public static void fireWindowClosingEvent(Window window) {
	    if(window == null) {
	        return;
	    }
	    // Posting to the system event queue makes the close asynchronous: listeners run later on
	    // the event dispatch thread, not before this method returns.
	    window.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * Named action used by the JDialog and JFrame variants; it keeps the window and forwards to
	 * fireWindowClosingEvent.
	 */
	public static class WindowClosingAction extends AbstractAction {

		private static final long serialVersionUID = 1066322427467837644L;

		private final Window window;

		public WindowClosingAction(Window window) {
			this.window = window;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
		    SwingUtilities.fireWindowClosingEvent(window);
		}
	}
}
