package app.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ocr.TextRecognizer;

/**
 * Reads the text on a photo (the odometer for the mileage field) off the main thread and hands it
 * to the caller on the main thread.
 */
public class ImageScanner {

    /**
     * Receives the text read from the photo; empty when none was found.
     */
    public interface ScanCallback {
        void onTextRead(String text);
    }

    private static ImageScanner instance;

    private final TextRecognizer recognizer = new TextRecognizer();
    /**
     * A single worker thread runs scans one at a time, in the order they were asked.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private ImageScanner() {
    }

    public static synchronized ImageScanner getInstance(Context context) {
        if (instance == null) {
            // One scanner serves the whole process, so all scans share one recognizer and one
            // worker.
            instance = new ImageScanner();
        }
        return instance;
    }

    public void scan(Bitmap bitmap, ScanCallback callback, Context context) {
        // Built from the context's main looper, so the callback runs on the main thread whatever
        // thread calls scan.
        Handler mainThread = new Handler(context.getMainLooper());
        worker.execute(() -> {
            // A null bitmap gives an empty text without calling the recognizer.
            String text = bitmap == null ? "" : recognizer.recognize(bitmap).trim();
            mainThread.post(() -> callback.onTextRead(text));
        });
    }
}
