/*
 * Names each supported signature format and ties it to a case-insensitive input string, an output
 * file extension and the fully qualified name of the class that produces it. A format counts as
 * enabled only when that class can be loaded at run time. The static family checks report whether
 * any variant of XAdES, PAdES or CAdES is loaded, and the instance predicates group the basic and
 * -T/-C variants by family.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base.enums;

public enum SignFormatEnum {

    /**
     * Podpis w formacie XAdeS.
     */
    XAdES("xades", "xades", "xades.XadesSign"),
    /**
     * Podpis w formacie XAdeS-T.
     */
    XAdES_T("xades-t", "xades", "xadest.XadestSign"),
    /**
     * Podpis w formacie XAdeS-C.
     */
    XAdES_C("xades-c", "xades", "xadesc.XadescSign"),
    /**
     * Podpis w formacie CAdeS.
     */
    CAdES("cades", "sig", "cades.CadesSign"),
    /**
     * Podpis w formacie CAdeS-T.
     */
    CAdES_T("cades-t", "sig", "cadest.CadestSign"),
    /**
     * Podpis w formacie PAdeS.
     */
    PAdES("pades", "pdf", "pades.PadesSign"),
    /**
     * Podpis w formacie PAdeS-T.
     */
    PAdES_T("pades-t", "pdf", "padest.PadestSign");

    private final String value;
    private final String extension;
    private final String className;

    SignFormatEnum(String value, String extension, String className) {
        this.value = value;
        this.extension = extension;
        // The short name is prefixed with the package root, so CAdES resolves to
        // "pl.pelritec.socrates.cryptoagent.command.sign.cades.CadesSign".
        this.className = "pl.pelritec.socrates.cryptoagent.command.sign." + className;
    }

    public String getExtension() {
        return extension;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Matches on the input string and not on the extension, because several formats share one
     * extension: "CADES-T" gives CAdES_T. A null or unknown value matches nothing and ends in
     * IllegalArgumentException.
     */
    public static SignFormatEnum fromString(String value) {
        for (SignFormatEnum formatEnum : SignFormatEnum.values()) {
            if (formatEnum.value.equalsIgnoreCase(value)) {
                return formatEnum;
            }
        }
        throw new IllegalArgumentException("Przekazano nie obsługiwaną wartość: " + value);
    }

    public static boolean isXadesModulesEnabled() {
        return XAdES.isModuleEnabled() || XAdES_C.isModuleEnabled() || XAdES_T.isModuleEnabled();
    }

    public static boolean isPadesModulesEnabled() {
        return PAdES.isModuleEnabled() || PAdES_T.isModuleEnabled();
    }

    public static boolean isCadesModulesEnabled() {
        return CAdES.isModuleEnabled() || CAdES_T.isModuleEnabled();
    }

    /**
     * Class.forName loads and initializes the named class. A LinkageError, such as a failing
     * static initializer or a missing dependency, is treated like an absent class, so it yields
     * false and is not thrown.
     */
    public boolean isModuleEnabled() {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;//Brak klasy oznacza, że moduł nie jest włączony
        }

        return true;//Natomiast w przeciwnym wypadku moduł jest włączony
    }

    public boolean isXAdES() {
        return this == XAdES || this == XAdES_T || this == XAdES_C;
    }

    public boolean isCAdES() {
        return this == CAdES || this == CAdES_T;
    }

    public boolean isPAdES() {
        return this == PAdES || this == PAdES_T;
    }
}
