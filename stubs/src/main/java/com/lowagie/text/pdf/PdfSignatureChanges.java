/*
 * Stand-in for com.lowagie.text.pdf.PdfSignatureChanges of the patched PDF library the project
 * was built against (itext 2.1.7 lacks it). Written from PdfSigner's calls on top of itext's
 * PdfReader: it splits the file into its incremental revisions (one per %%EOF), finds the revision
 * each signature closes (from its /ByteRange) and lists what the later revisions changed.
 */
package com.lowagie.text.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfSignatureChanges {

    private static final Pattern OBJ_HEADER = Pattern.compile("(?m)^(\\d+)\\s+(\\d+)\\s+obj\\b");

    private final List<PdfRevisionObject> changed = new ArrayList<PdfRevisionObject>();

    public PdfSignatureChanges(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        String text = new String(pdf, "ISO-8859-1");
        List<Integer> eofs = new ArrayList<Integer>();
        for (int i = text.indexOf("%%EOF"); i >= 0; i = text.indexOf("%%EOF", i + 5)) {
            eofs.add(i);
        }
        // revision number -> signature closing that revision
        TreeMap<Integer, String> signatures = new TreeMap<Integer, String>();
        AcroFields fields = reader.getAcroFields();
        for (Object name : fields.getSignatureNames()) {
            PdfArray range = fields.getSignatureDictionary((String) name).getAsArray(PdfName.BYTERANGE);
            if (range == null || range.size() < 4) {
                continue;
            }
            int end = range.getAsNumber(2).intValue() + range.getAsNumber(3).intValue();
            int revision = 0;
            while (revision < eofs.size() && eofs.get(revision) < end) {
                revision++;
            }
            signatures.put(revision, (String) name);
        }
        for (int revision = 2; revision <= eofs.size(); revision++) {
            Integer parent = signatures.lowerKey(revision);
            if (parent == null) {
                continue;
            }
            String parentName = signatures.get(parent);
            if (signatures.containsKey(revision)) {
                changed.add(new PdfRevisionObject(PdfName.SIG, parentName, parent));
                continue;
            }
            Matcher m = OBJ_HEADER.matcher(text).region(eofs.get(revision - 2) + 5, eofs.get(revision - 1));
            while (m.find()) {
                PdfObject obj = reader.getPdfObject(Integer.parseInt(m.group(1)));
                if (obj instanceof PdfDictionary) {
                    PdfName type = ((PdfDictionary) obj).getAsName(PdfName.TYPE);
                    if (type == null) {
                        type = ((PdfDictionary) obj).getAsName(PdfName.SUBTYPE);
                    }
                    if (type != null) {
                        changed.add(new PdfRevisionObject(type, parentName, parent));
                    }
                }
            }
        }
    }

    /** @return objects changed after each signature, in file order */
    public List<PdfRevisionObject> getChangedObject() {
        return changed;
    }
}
