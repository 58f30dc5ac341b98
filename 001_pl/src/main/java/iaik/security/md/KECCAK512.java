/*
 * Each instance hands superclass a an engine built with paddingWorkaround false, while the static
 * package-visible createEngine accepts either flag for other callers here, returning x if static
 * field a equals 32 and y otherwise.
 */
package iaik.security.md;

public final class KECCAK512
extends a {
    public KECCAK512() {
        super(KECCAK512.createEngine(false));
    }

    static p createEngine(boolean paddingWorkaround) {
        if (a == 32) {
            return new x(paddingWorkaround);
        }
        return new y(paddingWorkaround);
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
