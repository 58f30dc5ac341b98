/*
 * Declares an empty interface, visible only within this package, with no methods to implement.
 */
package pl.gov.fenvoro.xml.schematy.instytucja._2009._03._06;

interface InstytucjaMarker
{
    // Marker interface
}
