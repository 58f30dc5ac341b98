package pl.pelritec.procertum.smime;

import javax.activation.MailcapCommandMap;

/**
 * Domyslna mapa komend typow mime (javax.activation): obiekty obslugi tresci S/MIME dopisane do
 * mapy, z ktorej korzysta JavaMail przy czytaniu i zapisie wiadomosci.
 */
final class CommandMap {

  private CommandMap() {
  }

  /**
   * Dopisuje typy S/MIME (podpis, koperta, zadanie PKCS#10) do domyslnej mapy komend; wpisy
   * JavaMail (text/*, multipart/*, message/rfc822) pozostaja bez zmian.
   */
  static synchronized void initDefaultCommandMap() {
    // Synchronized so two callers cannot both read the default map and overwrite each other's
    // result.
    javax.activation.CommandMap current = javax.activation.CommandMap.getDefaultCommandMap();
    // An existing MailcapCommandMap is extended, so entries added earlier stay. Any other map type
    // is replaced by a new MailcapCommandMap.
    MailcapCommandMap map = current instanceof MailcapCommandMap ? (MailcapCommandMap) current : new MailcapCommandMap();
    map.addMailcap("application/pkcs7-signature;; x-java-content-handler=iaik.smime.signed_content");
    // The x- types map to the same handler as the standard ones.
    map.addMailcap("application/x-pkcs7-signature;; x-java-content-handler=iaik.smime.signed_content");
    map.addMailcap("multipart/signed;; x-java-content-handler=iaik.smime.signed_content");
    map.addMailcap("application/pkcs7-mime;; x-java-content-handler=iaik.smime.encrypted_content");
    map.addMailcap("application/x-pkcs7-mime;; x-java-content-handler=iaik.smime.encrypted_content");
    map.addMailcap("application/pkcs10;; x-java-content-handler=iaik.smime.pkcs10_content");
    javax.activation.CommandMap.setDefaultCommandMap(map);
  }
}
