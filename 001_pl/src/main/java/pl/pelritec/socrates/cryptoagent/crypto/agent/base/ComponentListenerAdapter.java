package pl.pelritec.socrates.cryptoagent.crypto.agent.base;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * {@link ComponentListener} with empty methods, so subclasses override only the events they need.
 */
public abstract class ComponentListenerAdapter implements ComponentListener {

    /**
     * All four methods do nothing, so an event that is not overridden is ignored.
     */
    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

}
