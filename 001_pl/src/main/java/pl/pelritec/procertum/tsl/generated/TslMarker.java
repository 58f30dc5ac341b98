package pl.pelritec.procertum.tsl.generated;

/**
 * Znacznik pakietu generowanego do biblioteki JAXB.
 */
interface TslMarker {

}
