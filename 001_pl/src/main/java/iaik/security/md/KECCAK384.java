/*
 * The constructor always gives superclass a an engine with paddingWorkaround false; other classes
 * in this package may call the static createEngine directly to pass true, getting class v when a
 * equals 32, else w.
 */
package iaik.security.md;

public final class KECCAK384
extends a {
    public KECCAK384() {
        super(KECCAK384.createEngine(false));
    }

    static p createEngine(boolean paddingWorkaround) {
        if (a == 32) {
            return new v(paddingWorkaround);
        }
        return new w(paddingWorkaround);
    }

    protected void a() {
        throw new AbstractMethodError();
    }

    protected void a(byte[] buffer, int offset) {
        throw new AbstractMethodError();
    }

    protected void b(byte[] buffer, int offset) {
        throw new AbstractMethodError();
    }

    protected void engineReset() {
        throw new AbstractMethodError();
    }
}
