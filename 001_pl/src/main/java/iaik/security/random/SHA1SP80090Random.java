package iaik.security.random;

/**
 * This class implements secure random number generation according to the
 * NIST Special Publication 800-90A, using SHA-1.
 * <p>
 * This class is identical to {@link iaik.security.random.SP80090Random}, except that it provides 
 * only the algorithm SHA1SP80090Random, essentially freeing the user from having to supply an algorithm name.
 *  
 */
public class SHA1SP80090Random extends SP80090Random {

  /**
   * Fixed so serialized instances stay compatible across builds of this class.
   */
  private static final long serialVersionUID = 2865253215543812868L;

  /**
   * Construct secure random algorithm
   */
  public SHA1SP80090Random() {
    // All random output comes from this SPI; the engine methods below are not meant to be reached.
    super(new SecRandomSpi.SHA1SP80090RandomSpi());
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
