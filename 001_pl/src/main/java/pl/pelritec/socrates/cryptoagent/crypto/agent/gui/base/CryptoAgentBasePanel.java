/*
 * Base Swing panel that gives its subclasses one shared look: a white background set at
 * construction and protected getters for fonts, component sizes and colours, all backed by static
 * constants. It also offers addFocusListeners, which runs a callback whenever the panel gains
 * focus or is shown.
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

public class CryptoAgentBasePanel extends JPanel {

    /**
     * Base constants.
     */
    private static final long serialVersionUID = 1L;
    private static final Color BASE_BACKGROUND = new Color(255, 255, 255);
    private static final Font LABEL_FONT = new Font("Tahoma", Font.BOLD, 12);
    private static final Font TEXT_FONT = new Font("Tahoma", Font.PLAIN, 12);
    private static final Dimension TEXT_DIMENSION = new Dimension(65, 22);
    /**
     * Buttons prefer 100 by 23 pixels and may grow to at most 125 pixels wide, with the height
     * unchanged.
     */
    private static final Dimension BUTTON_DIMENSION = new Dimension(100, 23);
    private static final Dimension BUTTON_MAX_DIMENSION = new Dimension(125, 23);
    /**
     * Grey text and a grey-blue border for labels styled to look like an inactive button.
     */
    private static final Color LABEL_BUTTON_FOREGROUND = new Color(128, 128, 128);
    private static final Color LABEL_BUTTON_BORDER_COLOR = new Color(122, 138, 153);
    private static final Color STATUS_LABEL_COLOR = new Color(255, 0, 0);

    public CryptoAgentBasePanel() {
        initComponents();
    }

    /**
     * Runs inside the base constructor, so the background is already set before a subclass
     * constructor builds its components.
     */
    private void initComponents() {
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
     * Both listeners call the same callback, so showing a panel and then focusing it runs the
     * callback twice; it must tolerate repeated calls. Each listener keeps a reference to the same
     * Runnable.
     */
    protected void addFocusListeners(Runnable function) {
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                function.run();
            }
        });
        addComponentListener(new ComponentListenerAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                function.run();
            }
        });
    }

}
