package pl.pelritec.procertum;

import java.util.ArrayList;

/**
 * Lista informacji o podpisach odczytanych z dokumentu.
 */
public class SignatureInfoList extends ArrayList<SignatureInfo> {

    /**
     * Fixed serial version; the class adds no state or behaviour to ArrayList.
     */
    private static final long serialVersionUID = 1L;
}
