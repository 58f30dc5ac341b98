package pl.pelritec.procertum.util.policy;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.exception.PKIException;

/** 
 * Interfejs definiujący informacje (wytyczne) pochodzące z Polityki Bezpieczenstwa konieczne w podpisie XAdES z "T".
 * Predykaty hasXxx() pozwalaja upewnic sie czy dana PB zawiera jakies wytyczne czy nie.
 * Kazdy obiekt implementujacy ten interfejs musi posiadac powiazanie z konkretnym obiektem Polityki Bezpieczenstwa. 
 */
public interface PolicyInfo {

    /**
     * Zwraca URL do Polityki Bezpieczenstwa
     * @return URL do Polityki Bezpieczenstwa
     */
    String getPolicyURL();

    
    /**
     * Zwraca OID Polityki Bezpieczenstwa
     * @return OID Polityki Bezpieczenstwa
     * @throws PKIException - rzucany w przypadku wystapienia bledu
     */
    String getPolicyId() throws PKIException;


    /**
     * Zwraca informacje o polityce odwolan strony ufajacej w szczegolnosci czy ma sprawdzac caCerts dla znacznika czasu
     * @return flage bedaca zawecha wyliczeniowa revReqEnumerated
     * @throws PKIException - rzucany gdy w polityce nie definiowano pola TimestampTrustCondition::ttsRevReq::caCerts
     */
    int getCAEnuRevReqTTS() throws PKIException;


    /**
     * Zwraca informacje o polityce odwolan strony ufajacej w szczegolnosci czy ma sprawdzac endCertificate dla znacznika czasu
     * @return flage bedaca zawecha wyliczeniowa revReqEnumerated
     * @throws PKIException - rzucany gdy w polityce nie definiowano pola TimestampTrustCondition::ttsRevReq::endCertRevReq
     */
    int getEndEnuRevReqTTS() throws PKIException;


    /**
     * Zwraca informacje o polityce odwolan strony ufajacej w szczegolnosci czy ma sprawdzac CA w certyfikacie weryfikowanego podpisu
     * @return flage bedaca zawecha wyliczeniowa revReqEnumerated
     * @throws PKIException - rzucany w przypadku wystapienia bledu podczas parsowania polityki
     */
    int getCAEnuRevReqSigner() throws PKIException;


    /**
     * Zwraca informacje o polityce odwolan strony ufajacej w szczegolnosci czy ma sprawdzac certyfikat koncowy w certyfikacie weryfikowanego podpisu
     * @return flage bedaca zawecha wyliczeniowa revReqEnumerated
     * @throws PKIException - rzucany w przypadku wystapienia bledu podczas parsowania polityki
     */
    int getEndEnuRevReqSigner() throws PKIException;


    /**
     * Metoda sprawdza czy podany parametr bedacy OID typu atrybutu jest wymagany przez Polityke Bezpieczenstwa
     * @param objectID - OID typu atrybutu
     * @return True, jesli atrybut jest wymagany, w przeciwnym razie False
     * @throws PKIException - rzucany w przypadku wystapienia bledu podczas parsowania Polityki Bezpieczenstwa
     */
    boolean isSignedPropertyRequired(ObjectID objectID) throws PKIException;


    /**
     * Metoda weryfikuje czy polisa narzuca atrybut niepodpisany
     * @param objectID - identyfikator atrybutu
     * @return True jesli atrybut niepodpisany wymagany, w przeciwnym razie False
     * @throws PKIException - rzucany w przypadku wystapienia bledu podczas parsowania polityki
     */
    boolean isUnsignedPropertyRequired(ObjectID objectID) throws PKIException;

    /**
     * @return Kolekcja OID reprezentującą atrybuty wymagane przez polisę w atrybutach podpisanych
     * @throws PKIException
     */
    Collection<ObjectID> getMandatedSignedAttr() throws PKIException;

    /**
     * @return Kolekcja OID reprezentującą atrybuty wymagane przez polisę w atrybutach niepodpisanych
     * @throws PKIException
     */
    Collection<ObjectID> getMandatedUnsignedAttr() throws PKIException;

    /**
     * Zwraca certyfikaty akceptowane przez Polityke Beszpieczenstwa dla certyfikatu weryfikowanego podpisu (SigningCertTrustCondition)
     * @return kolekcje akceptowanych certyfikatow X509Certificate  przez Polityke Beszpieczenstwa dla certyfikatu weryfikowanego podpisu
     * @throws CertificateException - rzucany w przypadku problemow z przetwarzaniem certyfikatow
     * @throws PKIException - rzucany w przypadku wystapienia bledu podczas parsowania polityki
     */
    Collection<X509Certificate> getSignerTrustPoints() throws CertificateException, PKIException;


    /**
     * Zwraca certyfikaty akceptowane przez Polityke Beszpieczenstwa dla serwisu dostarczajacego znacznik czasu (TimestampTrustCondition)
     * @return kolekcje akceptowanych certyfikatow X509Certificate  przez Polityke Beszpieczenstwa dla certyfikatu serwisu TSA
     * @throws CertificateException - rzucany w przypadku problemow z przetwarzaniem certyfikatow
     * @throws PKIException - rzucany w przypadku wystapienia bledu podczas parsowania polityki
     */
    Collection<X509Certificate> getTtsTrustPoints() throws CertificateException, PKIException;


    /**
     * Zwraca dane Polityki Bezpieczenstwa w formie binarnej
     * @return dane Polityki Bezpieczenstwa w formie binarnej
     * @throws PKIException - rzucany w przypadku wystapienia bledu podczas parsowania polityki
     */
    byte[] getContent() throws PKIException;


    /**
     * Zwraca DeltaTime dla podanej Polityki Bezpieczenstwa
     * @return czas zwloki
     * @throws PKIException - rzucany w przypadku wystapienia bledu podczas parsowania polityki
     */
	DeltaTime getCautionPeriodTTS() throws PKIException;
	
    /** 
     * True jesli PolicyInfo specyfikuje tresc SigningCertTrustCondition hasSigningCertTrustCondition(). 
     */
    boolean hasSigningCertTrustCondition();

    /** 
     * True jesli PolicyInfo specyfikuje tresc TimeStampTrustCondition hasTimeStampTrustCondition(). 
     */
    boolean hasTimeStampTrustCondition();

    /** 
     * True jesli PolicyInfo specyfikuje tresc CommitmentRules hasNonEmptyCommitmentRules(). 
     */
    boolean hasNonEmptyCommitmentRules() throws PKIException;
}
