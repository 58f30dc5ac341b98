package iaik.security.provider;

import java.security.PrivilegedAction;

/**
 * The IaikInitAction is a PrivilegedAction that lets the given IAIK provider
 * register its algorithms.
 */
 class IaikInitAction implements PrivilegedAction {
  
  /**
   * The IAIK that calls the PrivilegedAction.
   */
  private final IAIK iaik;

  /**
   * Create IaikInitAction for the given IAIK.
   * @param iaik the provider whose algorithms are registered
   * @see IaikInitAction
   */
  IaikInitAction (IAIK iaik) {
    this.iaik = iaik;
  } // IaikInitAction


  /**
   * Register all algorithms supported by IAIK.
   * @return null
   * @see IAIK#registerAlgorithms()
   */
  public Object run() {
    // Runs inside AccessController.doPrivileged, so registration happens with this class's
    // permissions rather than the caller's.
    iaik.registerAlgorithms();
    // PrivilegedAction requires a result; registration has none to return.
    return null;
  } // run

} // IaikInitAction
