/*
 * Subclass of the l2fprod button bar that adds accessibility support: it reports the bar to
 * assistive technology as a tool bar.
 */
package pl.pelritec.swing;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;

public class JButtonBar extends com.l2fprod.common.swing.JButtonBar implements javax.accessibility.Accessible
{
    private static final long serialVersionUID = 5683616518332430327L;

    public JButtonBar()
    {
        super();
    }

    public JButtonBar(int orientation)
    {
        super(orientation);
    }

    @Override
    public AccessibleContext getAccessibleContext()
    {
        // Created on the first request and cached in the accessibleContext field inherited from
        // JComponent, so later calls return the same object.
        if (accessibleContext == null)
            accessibleContext = new AccessibleJButtonBar();
        return accessibleContext;
    }

    protected class AccessibleJButtonBar extends JComponent.AccessibleJComponent
    {
        private static final long serialVersionUID = 5615772834170050776L;

        protected AccessibleJButtonBar()
        {
            super();
        }

        @Override
        public AccessibleRole getAccessibleRole()
        {
            // Fixed role, whatever buttons the bar holds.
            return AccessibleRole.TOOL_BAR;
        }
    }
};
