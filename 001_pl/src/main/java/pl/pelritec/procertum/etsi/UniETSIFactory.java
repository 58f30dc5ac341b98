/*
 * Returns a new UniETSIImpl on every call; no instance is cached or shared.
 */
package pl.pelritec.procertum.etsi;

public class UniETSIFactory {
    public static UniETSI getInstance(){
        return new UniETSIImpl();
    }

}
