/*
 * Listener that callers hand each ResultPoint they report as a possible point.
 */
package barcode;

public interface ResultPointCallback {

    void foundPossibleResultPoint(ResultPoint point);

}
