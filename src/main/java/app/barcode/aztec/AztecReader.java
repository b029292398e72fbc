/*
 * Decodes an Aztec code from a binary bitmap using zxing's Aztec detector and decoder, trying
 * detection with false and then with true. The decoded text, raw bytes, points, AZTEC format and
 * current time go into a Result, and byte segments, error-correction level and symbology
 * identifier go into its metadata. A point callback in the hints is told each located point.
 */
package app.barcode.aztec;

import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;

/**
 * This implementation can detect and decode Aztec codes in an image.
 */
public final class AztecReader implements Reader {

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
    // No hints means no point callback.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, FormatException {
    // The image is binarized once here, and both detection passes use this same detector.
    com.google.zxing.aztec.detector.Detector detector = new com.google.zxing.aztec.detector.Detector(image.getBlackMatrix());
    com.google.zxing.common.DecoderResult decoderResult = null;
    AztecDetectorResult detectorResult = null;
    ResultPoint[] points = null;
    NotFoundException firstError = null;
    FormatException firstFormatError = null;
    // The first pass calls detector.detect(false). Its failures are stored, not thrown, so the
    // second pass still runs.
    try {
      detectorResult = detector.detect(false);
      points = detectorResult.getPoints();
      decoderResult = new com.google.zxing.aztec.decoder.Decoder().decode(detectorResult);
    } catch (NotFoundException e) {
      firstError = e;
    } catch (FormatException e) {
      firstFormatError = e;
    }

    // retry with the other detection mode before giving up
    if (decoderResult == null) {
      try {
        detectorResult = detector.detect(true);
        points = detectorResult.getPoints();
        decoderResult = new com.google.zxing.aztec.decoder.Decoder().decode(detectorResult);
      } catch (NotFoundException | FormatException e) {
        // If both fail, the first pass's not-found error is thrown, then its format error, then
        // the second pass's error.
        if (firstError != null) {
          throw firstError;
        }
        if (firstFormatError != null) {
          throw firstFormatError;
        }
        throw e;
      }
    }

    // The points reported are those of the pass that produced decoderResult, because the second
    // pass overwrites points when its detection succeeds.
    if (hints != null) {
      ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        for (ResultPoint point : points) {
          rpcb.foundPossibleResultPoint(point);
        }
      }
    }

    // The timestamp is the current wall-clock time in milliseconds.
    Result result = new Result(decoderResult.getText(),
        decoderResult.getRawBytes(),
        decoderResult.getNumBits(),
        points,
        com.google.zxing.BarcodeFormat.AZTEC,
        System.currentTimeMillis());

    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    // For example, a symbology modifier of 0 gives "]z0".
    result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]z" + decoderResult.getSymbologyModifier());

    return result;
  }

  /**
   * No state is kept between decode calls, so there is nothing to clear.
   */
  @Override
  public void reset() {
    // do nothing
  }

}
