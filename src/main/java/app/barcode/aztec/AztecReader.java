package app.barcode.aztec;

import java.util.List;
import java.util.Map;

import barcode.c_2;
import barcode.e_2;
import barcode.h_2;
import barcode.m_2;
import barcode.o_2;
import barcode.q_2;
import barcode.r_2;
import barcode.s_2;
import barcode.t_2;

/**
 * This implementation can detect and decode Aztec codes in an image.
 */
public final class AztecReader implements o_2 {

  @Override
  public q_2 a(c_2 image) throws m_2, h_2 {
    // Same as the two-argument form with no hints.
    return b(image, null);
  }

  @Override
  public q_2 b(c_2 image, Map<e_2, ?> hints) throws m_2, h_2 {
    r3.a_2 detector = new r3.a_2(image.a());
    v3.e_2 decoderResult = null;
    AztecDetectorResult detectorResult = null;
    s_2[] points = null;
    m_2 firstError = null;
    h_2 firstNotFound = null;
    // The first pass calls detector.a(false). Its failures are stored rather than thrown, so the
    // second pass still runs.
    try {
      detectorResult = detector.a(false);
      points = detectorResult.b();
      decoderResult = new q3.a_2().c(detectorResult);
    } catch (m_2 e) {
      firstError = e;
    } catch (h_2 e) {
      firstNotFound = e;
    }

    // retry with the other detection mode before giving up
    if (decoderResult == null) {
      try {
        detectorResult = detector.a(true);
        points = detectorResult.b();
        decoderResult = new q3.a_2().c(detectorResult);
      } catch (m_2 | h_2 e) {
        // When both passes fail, the first pass's m_2 is thrown first, then its h_2, and only then
        // the second pass's error.
        if (firstError != null) {
          throw firstError;
        }
        if (firstNotFound != null) {
          throw firstNotFound;
        }
        throw e;
      }
    }

    if (hints != null) {
      t_2 rpcb = (t_2) hints.get(e_2.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        // Reports the points of whichever pass decoded successfully.
        for (s_2 point : points) {
          rpcb.a(point);
        }
      }
    }

    q_2 result = new q_2(decoderResult.i(),
        decoderResult.e(),
        decoderResult.c(),
        points,
        o3.a_2.AZTEC,
        System.currentTimeMillis());

    List<byte[]> byteSegments = decoderResult.a();
    if (byteSegments != null) {
      result.h(r_2.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(r_2.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    result.h(r_2.SYMBOLOGY_IDENTIFIER, "]z" + decoderResult.h());

    return result;
  }

  @Override
  public void c() {
    // do nothing
  }

}
