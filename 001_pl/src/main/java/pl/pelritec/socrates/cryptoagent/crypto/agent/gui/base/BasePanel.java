/*
 * Gives Swing panels a white background and shared fonts, sizes and colours through protected
 * getters that subclasses can override. It can also register one callback to run whenever the
 * panel gains focus or becomes shown.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JPanel;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.ComponentListenerAdapter;

public class BasePanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	private static final Color BASE_BACKGROUND = new Color(255, 255, 255);
	private static final Font LABEL_FONT = new Font("Tahoma", Font.BOLD, 12);
	private static final Font TEXT_FONT = new Font("Tahoma", Font.PLAIN, 12);
	private static final Dimension TEXT_DIMENSION = new Dimension(65, 22);
	private static final Dimension BUTTON_DIMENSION = new Dimension(100, 23);
	private static final Dimension BUTTON_MAX_DIMENSION = new Dimension(125, 23);
	private static final Color LABEL_BUTTON_FOREGROUND = new Color(128, 128, 128);
	private static final Color LABEL_BUTTON_BORDER_COLOR = new Color(122, 138, 153);
	private static final Color STATUS_LABEL_COLOR = new Color(255, 0, 0);
	
	/**
	 * The constructor calls the overridable getBaseBackground, so a subclass override runs before
	 * that subclass's own fields are initialised and must not depend on them.
	 */
	public BasePanel() {
		initBackground();
	}

	private void initBackground() {
		setBackground(getBaseBackground());
	}

	protected Color getBaseBackground() {
		return BASE_BACKGROUND;
	}

	protected Font getLabelFont() {
		return LABEL_FONT;
	}

	protected Font getTextFont() {
		return TEXT_FONT;
	}

	/**
	 * The dimension getters hand out the same shared instances, so changing a returned Dimension
	 * changes it for every panel.
	 */
	protected Dimension getTextDimension() {
		return TEXT_DIMENSION;
	}

	protected Dimension getButtonDimension() {
		return BUTTON_DIMENSION;
	}

	protected Dimension getButtonMaxDimension() {
		return BUTTON_MAX_DIMENSION;
	}

	protected Color getLabelButtonForeground() {
		return LABEL_BUTTON_FOREGROUND;
	}

	protected Color getLabelButtonBorderColor() {
		return LABEL_BUTTON_BORDER_COLOR;
	}

	protected Color getStatusLabelColor() {
		return STATUS_LABEL_COLOR;
	}

	/**
	 * Both listeners run the same Runnable, so a panel that is shown and then focused runs it
	 * twice. Each call adds another pair of listeners. A null onFocus fails only when an event
	 * fires, not here.
	 */
	protected void addFocusListeners(final Runnable onFocus) {
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent focusEvent) {
				onFocus.run();
			}
		});
		addComponentListener(new ComponentListenerAdapter() {
			public void componentShown(ComponentEvent componentEvent) {
				onFocus.run();
			}
		});
	}
}
