// Stand-in for the crypto library's debug output helper (iaik.xml.crypto.utils): the writer on the context's "iaik.xml.crypto.debug.OutputStream".
package iaik.xml.crypto.utils;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import javax.xml.crypto.XMLCryptoContext;

public class Debug {
    public static OutputStreamWriter getOutputStreamWriterFrom(XMLCryptoContext context) {
        Object o = context == null ? null : context.getProperty("iaik.xml.crypto.debug.OutputStream");
        return o instanceof OutputStream ? new OutputStreamWriter((OutputStream) o) : null;
    }

    public static void topLevelLog(String message) {
        System.err.println(message);
    }
}
