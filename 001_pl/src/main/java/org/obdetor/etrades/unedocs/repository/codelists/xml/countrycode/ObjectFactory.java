/*
 * JAXB registry that lets a JAXB context build CountryCodeType objects for this code-list package.
 */
package org.obdetor.etrades.unedocs.repository.codelists.xml.countrycode;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * Create an instance of {@link CountryCodeType }
     * 
     */
    public CountryCodeType createCountryCodeType() {
        // Every field of the new object is null, so its ID, agency and version getters return
        // their defaults.
        return new CountryCodeType();
    }

}
