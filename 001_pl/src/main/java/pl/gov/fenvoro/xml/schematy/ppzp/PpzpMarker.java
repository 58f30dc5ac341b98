/*
 * Declares an empty package-private interface with no methods or constants to implement.
 */
package pl.gov.fenvoro.xml.schematy.ppzp;

interface PpzpMarker {
}
