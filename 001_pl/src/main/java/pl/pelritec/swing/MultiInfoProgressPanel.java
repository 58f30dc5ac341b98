/*
 * Shows a heading label, a read-only wrapping message area and a progress bar stacked in one
 * column, and lets callers move the bar step by step while swapping the message text as work goes
 * on. An optional worker reference lets cancel() ask the user with a yes/no dialog before calling
 * requestCancel on that worker. prepare() queues its reset on the Swing event thread through
 * invokeLater. Every other setter and step method acts at once on whichever thread calls it.
 */
package pl.pelritec.swing;

import javax.swing.SwingUtilities;

public class MultiInfoProgressPanel extends javax.swing.JPanel
{
    /**
     * Loaded when the panel is built; it supplies the title and message of the stop dialog in
     * cancel().
     */
    private java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    /**
     * Stays null until setWorker is called, and cancel() does nothing while it is null.
     */
    private SwingWorker<? extends Object,? extends Object> worker = null;

    public MultiInfoProgressPanel()
    {
        // Starts with an empty 0..0 range in indeterminate mode, so prepare or the setters must
        // give a real range before counted steps mean anything.
        this(0,0,true,false);
    }

    public MultiInfoProgressPanel(int min, int max, boolean indeterminate, boolean stringPainted)
    {
        // Must run before the lines below, because prgBar is only created inside initComponents.
        initComponents();

        prgBar.setIndeterminate(indeterminate);
        prgBar.setMinimum(min);
        prgBar.setMaximum(max);
        prgBar.setStringPainted(stringPainted);
    }

    public void setWorker(SwingWorker<? extends Object,? extends Object> worker)
    {
        this.worker = worker;
    }

    public SwingWorker<? extends Object,? extends Object> getWorker()
    {
        return worker;
    }

    public void cancel()
    {
        if(worker != null)
        {
            // The dialog blocks until it is answered; any answer other than Yes, including closing
            // the window, leaves the worker untouched.
            int n = javax.swing.JOptionPane.showConfirmDialog(getParent(),
                                                              bundle.getString("MultiInfoProgressPanel.stopProcessQuestion.message"),
                                                              bundle.getString("MultiInfoProgressPanel.stopProcessQuestion.title"),
                                                              javax.swing.JOptionPane.YES_NO_OPTION);

            if(n == javax.swing.JOptionPane.YES_OPTION)
            {
                worker.requestCancel();
            }
        }
    }

    public void setMinimum(int min)
    {
        prgBar.setMinimum(min);
    }

    public int getMinimum()
    {
        return prgBar.getMinimum();
    }

    public void setMaximum(int max)
    {
        prgBar.setMaximum(max);
    }

    public int getMaximum()
    {
        return prgBar.getMaximum();
    }

    public void setIndeterminate(boolean b)
    {
        prgBar.setIndeterminate(b);
    }

    public boolean isIndeterminate()
    {
        return prgBar.isIndeterminate();
    }

    public void setString(String s)
    {
        prgBar.setString(s);
    }

    public void setStringPainted(boolean b)
    {
        prgBar.setStringPainted(b);
    }

    public boolean isStringPainted()
    {
        return prgBar.isStringPainted();
    }

    public void prepare(final int min, final int max, final boolean isIndeterminate, final boolean isStringPainted)
    {
        // Runs later on the event thread, so calling this from a background thread is allowed, but
        // reads made right after it returns may still see the old range.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setMinimum(min);
                setMaximum(max);
                // Moves the bar back to the start of the new range so that a previous run's
                // position does not carry over, for example prepare(0, 10, false, true) shows 0 of
                // 10 with its text drawn.
                prgBar.setValue(min);
                setIndeterminate(isIndeterminate);
                setStringPainted(isStringPainted);
            }
        });
    }

    public void nextStep()
    {
        // Adds one to the current value; at the maximum the bar's model clamps, so in a 0..10
        // range a value of 10 asks for 11 and stays at 10.
        int val = prgBar.getValue();
        prgBar.setValue(++val);
    }

    public void nextStep(String msg)
    {
        int val = prgBar.getValue();
        // Replaces the message text rather than appending to it.
        taMessage.setText(msg);
        prgBar.setValue(++val);
    }

    public void finalStep()
    {
        // Fills the bar no matter how many steps were actually taken.
        prgBar.setValue(prgBar.getMaximum());
    }

    public void finalStep(String msg)
    {
        taMessage.setText(msg);
        prgBar.setValue(prgBar.getMaximum());
    }

    public void setStepValue(int value)
    {
        prgBar.setValue(value);
    }

    public void startProgress()
    {
        // An empty string clears the heading label.
        startProgress("");
    }

    public void startProgress(String message)
    {
        // Changes only the heading label and leaves the bar as it is.
        setStaticMessage(message);
    }

    public void stopProgress()
    {
        // Leaves indeterminate mode first so that the full bar set next is shown as complete.
        setIndeterminate(false);
        setStepValue(getMaximum());
    }

    public void setStaticMessage(String msg)
    {
      staticMessageLabel.setText(msg);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */

    private void initComponents()//GEN-BEGIN:initComponents
    {
        java.awt.GridBagConstraints gridBagConstraints;

        staticMessageLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        taMessage = new javax.swing.JTextArea();
        prgBar = new javax.swing.JProgressBar();

        setLayout(new java.awt.GridBagLayout());

        staticMessageLabel.setFont(staticMessageLabel.getFont());
        staticMessageLabel.setLabelFor(taMessage);
        // This local bundle hides the field of the same name and supplies only the label's first
        // text.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
        staticMessageLabel.setText(bundle.getString("MultiInfoProgressPanel.staticMessageLabel.text"));
        staticMessageLabel.setPreferredSize(new java.awt.Dimension(150, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(15, 15, 0, 15);
        add(staticMessageLabel, gridBagConstraints);

        jScrollPane1.setBorder(null);
        taMessage.setEditable(false);
        taMessage.setFont(taMessage.getFont());
        taMessage.setLineWrap(true);
        taMessage.setAutoscrolls(false);
        taMessage.setBorder(null);
        taMessage.setOpaque(false);
        jScrollPane1.setViewportView(taMessage);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // The padding makes the message area at least 300 pixels wider and 20 taller than its own
        // minimum size.
        gridBagConstraints.ipadx = 300;
        gridBagConstraints.ipady = 20;
        gridBagConstraints.weightx = 1.0;
        // Only this row has weights, so the message area takes all extra space when the panel is
        // resized.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 15, 10, 15);
        add(jScrollPane1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 15, 15, 15);
        add(prgBar, gridBagConstraints);

    }//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Protected so that subclasses can work on the bar directly.
     */
    protected javax.swing.JProgressBar prgBar;
    private javax.swing.JLabel staticMessageLabel;
    private javax.swing.JTextArea taMessage;
    // End of variables declaration//GEN-END:variables

}
