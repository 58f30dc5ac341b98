// Stand-in for the crypto library's iaik.smime.ess.utils.ESSLayerException: a failure processing one ESS layer, with a reason code.
package iaik.smime.ess.utils;

public class ESSLayerException extends Exception {
  private final int reason;
  private final ESSLayer layer;

  public ESSLayerException(int reason, ESSLayer layer) { this(reason, "ESS layer error " + reason, null, layer); }
  public ESSLayerException(int reason, String msg, ESSLayer layer) { this(reason, msg, null, layer); }
  public ESSLayerException(int reason, Exception cause, ESSLayer layer) { this(reason, String.valueOf(cause), cause, layer); }
  public ESSLayerException(int reason, String msg, Exception cause, ESSLayer layer) {
    super(msg, cause);
    this.reason = reason;
    this.layer = layer;
  }

  public int getReason() { return reason; }
  public ESSLayer getLayer() { return layer; }
}
