/*
 * Supplies superclass a with an engine at construction; createEngine passes 64 to class h when the
 * inherited static field a equals 32 and to class k for any other value.
 */
package iaik.security.md;

public final class Groestl512
extends a {
    public Groestl512() {
        super(createEngine());
    }

    private static f createEngine() {
        if (a == 32) {
            return new h(64);
        }
        return new k(64);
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
