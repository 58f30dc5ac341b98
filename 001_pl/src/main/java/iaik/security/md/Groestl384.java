/*
 * Builds its engine once per instance and gives it to superclass a: createEngine passes 48 to
 * class h when the inherited static field a equals 32, otherwise to class k.
 */
package iaik.security.md;

public final class Groestl384
extends a {
    public Groestl384() {
        super(createEngine());
    }

    private static f createEngine() {
        if (a == 32) {
            return new h(48);
        }
        return new k(48);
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
