// Stand-in for the crypto library's iaik.cms.DebugCMS: global debug switch (system property iaik.cms.debug).
package iaik.cms;

public final class DebugCMS {
  private DebugCMS() { }

  public static boolean getDebugMode() { return Boolean.getBoolean("iaik.cms.debug"); }
}
