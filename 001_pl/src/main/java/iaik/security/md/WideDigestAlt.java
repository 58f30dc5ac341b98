package iaik.security.md;

/**
 * Digest that delegates its work to an internal engine.
 */
final class WideDigestAlt extends DigestWrapper {

  /**
   * Default constructor.
   */
  public WideDigestAlt() {
    super(selectEngine());
  }

  /**
   * Selects the engine implementation matching the bit length.
   * 
   * @return the selected engine.
   */
  static KeccakState selectEngine() {
    // The engine is chosen once, when the object is built; bitLength 32 selects the block engine
    // and any other value the stream engine.
    return bitLength == 32 ? new BlockDigestEngineAlt() : new StreamDigestEngineAlt();
  }

  /**
   * These methods must never be called on this class.
   */

  protected void padMessage() {
    // All digest work goes to the engine, so these hooks throw if any code path still reaches
    // them.
    throw new AbstractMethodError();
  }

  protected void transformBlock(byte[] input, int offset) {
    throw new AbstractMethodError();
  }

  protected void encodeState(byte[] output, int offset) {
    throw new AbstractMethodError();
  }

  protected void engineReset() {
    throw new AbstractMethodError();
  }
}
