/*
 * Checked exception declared by BarcodeReader.decode, with an optional message.
 */
package barcode;

public final class ReaderException extends Exception {

    public ReaderException() {
    }

    public ReaderException(String message) {
        super(message);
    }

}
