/*
 * Declares only a nested enum of ten action constants: most come in once/all pairs, plus
 * do-nothing and cancel.
 */
package pl.pelritec.swing;

public interface Overridable
{
    public enum Action
    {
        OVERRIDE_ONCE,
        OVERRIDE_ALL,
        ADD_TO_EXISTING_SIGNATURE_ONCE,
        ADD_TO_EXISTING_SIGNATURE_ALL,
        COUNTER_SIGNATURE_ONCE,
        COUNTER_SIGNATURE_ALL,
        SKIP_ONCE,
        SKIP_ALL,
        DO_NOTHING,
        CANCEL
    }
}
