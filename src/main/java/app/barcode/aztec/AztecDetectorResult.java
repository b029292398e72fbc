/*
 * Carries what detection found for an Aztec symbol: the sampled bit matrix and located points held
 * by the superclass, plus the compact flag and the counts of data blocks and layers. All values
 * are fixed at construction and exposed through getters.
 */
package app.barcode.aztec;

import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

/**
 * <p>
 * Encapsulates the result of detecting an Aztec Code in an image.
 * </p>
 */
public final class AztecDetectorResult extends DetectorResult {

  private final boolean compact;
  private final int nbDatablocks;
  private final int nbLayers;

  public AztecDetectorResult(BitMatrix bits,
      ResultPoint[] points,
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
