/*
 * Checks ResultPoint's ordering of three pattern points and its distance, and how BarcodeResult
 * gathers result points and metadata.
 */
package barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;

public class BarcodeTest {
    @Test
    public void orderBestPatternsPutsTheCornerPointInTheMiddle() {
        ResultPoint corner = new ResultPoint(0, 0);
        ResultPoint up = new ResultPoint(0, 1);
        ResultPoint right = new ResultPoint(1, 0);
        ResultPoint[] patterns = {right, corner, up};

        ResultPoint.orderBestPatterns(patterns);

        // The corner point at the origin, where the right angle lies, ends up in the middle, with
        // up before right.
        assertArrayEquals(new ResultPoint[] {up, corner, right}, patterns);
        // From up (0,1) to right (1,0) the distance is sqrt(1 + 1), about 1.414.
        assertEquals((float) Math.sqrt(2), ResultPoint.distance(up, right), 1e-6f);
    }

    @Test
    public void resultCollectsPointsAndMetadata() {
        ResultPoint first = new ResultPoint(1, 2);
        ResultPoint second = new ResultPoint(3, 4);
        BarcodeResult result = new BarcodeResult("text", new byte[3], new ResultPoint[] {first}, BarcodeFormat.AZTEC);

        result.addResultPoints(new ResultPoint[] {second});
        result.putMetadata(ResultMetadataType.ORIENTATION, 90);

        // Points added later are appended after those given to the constructor.
        assertArrayEquals(new ResultPoint[] {first, second}, result.getResultPoints());
        assertEquals(90, result.getResultMetadata().get(ResultMetadataType.ORIENTATION));
    }
}
