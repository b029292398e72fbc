/*
 * Holds one decoded barcode: its text, raw bytes, bit count, points, format, optional metadata and
 * a timestamp. The constructors chain down to the six-argument one, filling in the current time
 * and a bit count derived from the bytes when these are not given. Points and metadata can grow
 * after construction through the add and put methods.
 */
package barcode;

import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;

public final class BarcodeResult {

    private final String text;
    private final byte[] rawBytes;
    private final int bitCount;
    private ResultPoint[] resultPoints;
    private final BarcodeFormat format;
    private Map<ResultMetadataType, Object> resultMetadata;
    private final long timestamp;

    public BarcodeResult(String text,
                     byte[] rawBytes,
                     ResultPoint[] resultPoints,
                     BarcodeFormat format) {
    this(text, rawBytes, resultPoints, format, System.currentTimeMillis());
  }

    public BarcodeResult(String text,
                     byte[] rawBytes,
                     ResultPoint[] resultPoints,
                     BarcodeFormat format,
                     long timestamp) {
    // The bit count is eight per raw byte, so 12 bytes give 96 bits; null bytes give 0.
    this(text, rawBytes, rawBytes == null ? 0 : 8 * rawBytes.length, resultPoints, format, timestamp);
  }

  public BarcodeResult(String text,
                   byte[] rawBytes,
                   int bitCount,
                   ResultPoint[] resultPoints,
                   BarcodeFormat format,
                   long timestamp) {
    this.text = text;
    this.rawBytes = rawBytes;
    this.bitCount = bitCount;
    this.resultPoints = resultPoints;
    this.format = format;
      // Metadata starts absent; putMetadata or addResultMetadata creates the map on first use.
      this.resultMetadata = null;
    this.timestamp = timestamp;
  }

  /**
   * @return raw text encoded by the barcode
   */
  public String getText() {
    return text;
  }

  /**
   * @return raw bytes encoded by the barcode, if applicable, otherwise {@code null}
   */
  public byte[] getRawBytes() {
    return rawBytes;
  }


  /**
   * @return {@link BarcodeFormat} representing the format of the barcode that was decoded
   */
  public BarcodeFormat getBarcodeFormat() {
    return format;
  }

  /**
   * @return {@link Map} mapping {@link ResultMetadataType} keys to values. May be
   *   {@code null}.
   */
  public Map<ResultMetadataType,Object> getResultMetadata() {
    return resultMetadata;
  }

  public void putMetadata(ResultMetadataType type, Object value) {
      if (resultMetadata == null) {
          // An EnumMap is created lazily, so getResultMetadata returns null until something is
          // stored.
          resultMetadata = new EnumMap<>(ResultMetadataType.class);
    }
      resultMetadata.put(type, value);
  }

  public void addResultMetadata(Map<ResultMetadataType,Object> metadata) {
    if (metadata != null) {
        if (resultMetadata == null) {
            // With no map yet, the caller's map becomes the store itself, so later putMetadata
            // calls write into that same map.
            resultMetadata = metadata;
      } else {
          resultMetadata.putAll(metadata);
      }
    }
  }

  /**
   * @return {@link ResultPoint}s describing points in the barcode
   */
  public ResultPoint[] getResultPoints() {
    return resultPoints;
  }

  public void addResultPoints(ResultPoint[] newPoints) {
      ResultPoint[] oldPoints = resultPoints;
    // With no points stored, the new array is taken as given, even if null or empty.
    if (oldPoints == null) {
        resultPoints = newPoints;
    } else if (newPoints != null && newPoints.length > 0) {
        // Appends after the old points, so 3 old and 2 new give a 5-element array, with the old
        // points first.
        ResultPoint[] allPoints = new ResultPoint[oldPoints.length + newPoints.length];
      System.arraycopy(oldPoints, 0, allPoints, 0, oldPoints.length);
      System.arraycopy(newPoints, 0, allPoints, oldPoints.length, newPoints.length);
        resultPoints = allPoints;
    }
  }

  @Override
  public String toString() {
    return text;
  }

}
