package pl.pelritec.swing.system.mappings;

/**
 * An interface used to represent Windows 32 Errors.
 */
public interface W32Errors {

    /**
     * Values follow the Win32 system error codes, so they can be compared directly against codes
     * the native side returns.
     */
    public static final int NO_ERROR = 0; // dderror
    public static final int ERROR_INVALID_FUNCTION = 1; // dderror
    public static final int ERROR_FILE_NOT_FOUND = 2;
    public static final int ERROR_PATH_NOT_FOUND = 3;

    public static final int ERROR_RESOURCE_DATA_NOT_FOUND = 1812;

}
