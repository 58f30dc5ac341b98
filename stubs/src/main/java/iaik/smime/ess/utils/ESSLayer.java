// Stand-in for the crypto library's iaik.smime.ess.utils.ESSLayer: one layer (signed, enveloped or plain content) of a nested S/MIME message, with the errors met reading it.
package iaik.smime.ess.utils;

import java.util.ArrayList;
import java.util.List;
import javax.activation.DataHandler;

public class ESSLayer {
  public static final int SIGNED = 0;
  public static final int ENVELOPED = 1;
  public static final int CONTENT = 2;

  protected Object content_;
  private final int type;
  private DataHandler dataHandler;
  private final List<ESSLayerException> errors = new ArrayList<ESSLayerException>();

  public ESSLayer() { this(null, CONTENT); }
  public ESSLayer(Object content) { this(content, CONTENT); }
  protected ESSLayer(Object content, int type) { this.content_ = content; this.type = type; }

  public Object getContent() throws java.io.IOException { return content_; }
  public int getType() { return type; }
  public DataHandler getDataHandler() { return dataHandler; }
  public void setDataHandler(DataHandler dataHandler) { this.dataHandler = dataHandler; }

  /** Records an error met while processing this layer (the library's package-private a). */
  void addError(ESSLayerException error) { errors.add(error); }
  public ESSLayerException[] getErrors() { return errors.toArray(new ESSLayerException[0]); }
}
