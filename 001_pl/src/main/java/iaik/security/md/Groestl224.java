/*
 * Gives its superclass a an engine chosen at construction: createEngine passes 28 to class i when
 * the inherited static field a equals 32, and to class l otherwise.
 */
package iaik.security.md;

public final class Groestl224
extends a {
    public Groestl224() {
        super(createEngine());
    }

    private static f createEngine() {
        if (a == 32) {
            return new i(28);
        }
        return new l(28);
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
