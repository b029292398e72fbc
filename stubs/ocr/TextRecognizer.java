// Stand-in for the text-recognition engine behind app.scanner.ImageScanner: no package that a
// registry serves here reads text from a photo on the JVM without native code. It cannot really
// read text: it finds none in any picture and answers with an empty string.
package ocr;

import android.graphics.Bitmap;

public class TextRecognizer {

    /** The text found in the picture, lines joined by '\n'; empty when there is none. */
    public String recognize(Bitmap picture) {
        return "";
    }
}
