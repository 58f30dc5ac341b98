/*
 * Builds PKIFreeText values from SEQUENCEs of UTF8String and checks, through toString, that
 * setValue and decode replace the held texts. It also checks that a SEQUENCE with a non-string
 * element makes setValue throw CodingException while the earlier text is kept.
 */
package pl.pelritec.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import org.junit.Test;

/** setValue and decode replace the texts a PKIFreeText holds, and a rejected setValue leaves them as they were. */
public class PKIFreeTextTest {

    private static SEQUENCE texts(String... values) {
        SEQUENCE s = new SEQUENCE();
        for (String v : values) s.addComponent(new UTF8String(v));
        return s;
    }

    @Test
    public void setValueReplacesTexts() throws Exception {
        PKIFreeText text = new PKIFreeText(texts("old"));
        text.setValue(texts("new"));
        // The expected form is a line break followed by the one held text, so "new" reads "\nnew".
        assertEquals("\nnew", text.toString());
    }

    @Test
    public void rejectedSetValueKeepsTexts() throws Exception {
        PKIFreeText text = new PKIFreeText(texts("old"));
        SEQUENCE bad = texts("new");
        // The INTEGER comes after a valid UTF8String, so the sequence fails only at its second
        // element; the assertion below shows the valid first text was not stored before the error.
        bad.addComponent(new INTEGER(1));
        try {
            text.setValue(bad);
            fail();
        } catch (CodingException expected) {
        }
        assertEquals("\nold", text.toString());
    }

    @Test
    public void decodeReplacesTexts() throws Exception {
        PKIFreeText text = new PKIFreeText(texts("old"));
        text.decode(texts("new"));
        assertEquals("\nnew", text.toString());
    }
}
