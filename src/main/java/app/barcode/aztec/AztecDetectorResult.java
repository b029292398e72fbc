package app.barcode.aztec;

import barcode.s_2;

import v3.b_2;
import v3.g_2;

/**
 * <p>
 * Encapsulates the result of detecting an Aztec Code in an image.
 * </p>
 */
public final class AztecDetectorResult extends g_2 {

  private final boolean compact;
  private final int nbDatablocks;
  private final int nbLayers;

  /**
   * bits and points go to the superclass; the other three values are kept unchanged for the
   * getters below.
   */
  public AztecDetectorResult(b_2 bits,
      s_2[] points,
      boolean compact,
      int nbDatablocks,
      int nbLayers) {
    super(bits, points);
    this.compact = compact;
    this.nbDatablocks = nbDatablocks;
    this.nbLayers = nbLayers;
  }

  public int getNbLayers() {
    return nbLayers;
  }

  public int getNbDatablocks() {
    return nbDatablocks;
  }

  public boolean isCompact() {
    return compact;
  }

}
