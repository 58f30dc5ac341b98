/*
 * Declares an empty interface that is visible only within this package and has no members.
 */
package pl.gov.fenvoro.xml.schematy.osoba._2009._03._06;

interface OsobaMarker {
}
