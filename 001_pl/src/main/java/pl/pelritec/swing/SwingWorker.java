package pl.pelritec.swing;

/**
 * SwingWorker, ktorego przerwanie jest tylko prosba: watek nie jest przerywany, zadanie samo
 * sprawdza isCancelled() i konczy prace.
 */
public abstract class SwingWorker<T, V> extends javax.swing.SwingWorker<T, V>
{
    /**
     * Passing false never interrupts a running doInBackground thread, so the task must poll
     * isCancelled() itself.
     */
    public void requestCancel()
    {
        cancel(false);
    }
}
