/*
 * Empty package-private marker interface in the address schema package.
 */
package pl.gov.fenvoro.xml.schematy.adres._2009._03._06;

interface AddressMarker {
}
