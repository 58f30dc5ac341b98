package org.obdetor.etrades.unedocs.repository.codelists.xml.countrycode;

/**
 * Empty marker interface of this package.
 *
 */
interface CountryCodeMarker {
}
