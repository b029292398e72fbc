/*
 * Checks that text survives an Aztec round trip: AztecWriter draws the string into a 120 by 120
 * BitMatrix, the test turns that matrix into opaque pixels, and AztecReader must read the same
 * string back from them.
 */
package app.barcode.aztec;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

public class AztecTest {
    @Test
    public void encodedTextDecodesBack() throws Exception {
        BitMatrix matrix = new AztecWriter().encode("Pump 4, 40.00 EUR", BarcodeFormat.AZTEC, 120, 120);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Row-major index, y times width plus x; a set module becomes opaque black and a
                // clear one opaque white, so the luminance source sees full contrast.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)));

        assertEquals("Pump 4, 40.00 EUR", new AztecReader().decode(image).getText());
    }
}
