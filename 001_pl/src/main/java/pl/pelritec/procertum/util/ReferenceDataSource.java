package pl.pelritec.procertum.util;

import javax.activation.DataSource;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Rozszerzenie interfejsu {@link DataSource} dla referencji XAdES.
 */
public interface ReferenceDataSource extends DataSource {

    /**
     * Identyfikatory typów źródeł danych.
     */
    enum Type {

        /** Identifies a byte array data source. */
        ByteArrayDataSource,

        /** Identifies a {@link javax.activation.URLDataSource} object. */
        URLDataSource,

        /** Identifies a {@link javax.activation.FileDataSource} object. */
        FileDataSource,

        /** Identifies a stream based data source. */
        InputStreamDataSource

    }

    /**
     * Zwraca {@link ReferenceDataSource.Type}.
     * 
     * @return {@link ReferenceDataSource.Type}
     */
    Type getType();

    /**
     * Zwraca identyfikator elementu do referencji.
     * 
     * @return identyfikator elementu do referencji.
     */
    String getReferenceID();

    /**
     * Zwraca wartość atrybutu {@code URI} używanego w generowaniu wartości do
     * referencji dla tego źródła danych.
     * 
     * @return atrybut {@code URI} dla referencji.
     */
    String getReferenceURI();

    /**
     * Zwraca typ podpisu dla obiektu do podpisania. Pod pojęciem obiektu do
     * podpisania rozumiany jest obiekt reprezentowany przez tę referencję.
     * 
     * @return obiekt {@link SignatureType} oznaczający typ podpisu dla obiektu
     *         do podpisania
     */
    SignatureType getSignatureType();

    /**
     * Ustawia elementy do podpisania (sformatowane jako XPath)
     * @param elements
     */
	void setElementsToSign(String elements);
	
	/**
     * @return elementy do podpisania
     */
    String getElementsToSign();
    
    /**
     * Marks whether the referenced data is binary; all implementations shown default to true.
     */
    void setBinary(boolean binary);
    
    boolean isBinary();
}
