// Stands in for IAIK's PKCS11Connector: connects to a PKCS#11 module through the served sunpkcs11-wrapper.
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

import iaik.pkcs.pkcs11.Module;

public class PKCS11Connector {

    private PKCS11Connector() {
    }

    /** Loads the module and reads its C_GetFunctionList; fails with IOException when it is no PKCS#11 library. */
    public static Module connectToPKCS11Module(String pkcs11ModulePath) throws IOException {
        return Module.getInstance(pkcs11ModulePath);
    }
}
