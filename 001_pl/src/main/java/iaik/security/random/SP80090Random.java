package iaik.security.random;

/**
 * Base class for secure random number generators according to the
 * NIST Special Publication 800-90A. The random bits are produced by the
 * SecRandomSpi given to the constructor.
 */
class SP80090Random extends SecRandom {
  
  private static final long serialVersionUID = -4735950535431041655L;

  /**
   * Package-private: only subclasses in this package choose which SPI produces the bits.
   */
  SP80090Random(SecRandomSpi secRandomSpi) {
    // The SecRandom base delegates generation and seeding to this SPI.
    super(secRandomSpi);
  }

  /**
   * Generate random bytes.
   *
   * @param bytes Random bytes are written into this array.
   */
  protected void engineNextBytes(byte[] bytes) {
    //should never be called
    
    throw new java.lang.AbstractMethodError();
  }

  /**
   * Adds seed bytes into the generator.
   *
   * @param seed Seed bytes to be added into the generator.
   */
  protected void engineSetSeed(byte[] seed) {
    //should never be called
    
    throw new java.lang.AbstractMethodError();
  }

}
