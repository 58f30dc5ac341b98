/*
 * Each constructor hands superclass a an engine from createEngine, which passes 32 to class i if
 * the inherited static field a equals 32 and to class l in every other case.
 */
package iaik.security.md;

public final class Groestl256
extends a {
    public Groestl256() {
        super(createEngine());
    }

    private static f createEngine() {
        if (a == 32) {
            return new i(32);
        }
        return new l(32);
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
