// Stand-in for the crypto library's iaik.smime.SMimeEncryptedContentInfo: the EncryptedContentInfo of an S/MIME enveloped message, exposing its cipher engine.
package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.InputStreamCipherEngine;
import java.io.InputStream;

public class SMimeEncryptedContentInfo extends EncryptedContentInfoStream {
  public SMimeEncryptedContentInfo(ObjectID contentType, InputStream content) { super(contentType, content); }

  public InputStreamCipherEngine getCipher() { return (InputStreamCipherEngine) cipherEngine(); }
}
