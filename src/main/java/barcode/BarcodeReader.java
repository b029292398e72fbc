/*
 * Declares a single decode operation that turns string data of a given ZXing format and size, with
 * hints, into a DecoderResult, or throws ReaderException.
 */
package barcode;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.DecoderResult;

public interface BarcodeReader {

    DecoderResult decode(String data, BarcodeFormat format, int width, int height,
                                  Map<DecodeHintType, ?> hints) throws ReaderException;

}
