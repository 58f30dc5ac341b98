/*
 * Enumerates exactly two constants, IMPLICIT and EXPLICIT, with no fields or behaviour.
 */
package pl.pelritec.procertum.etsi;

public enum SignatureType {
     IMPLICIT,
     EXPLICIT
}
