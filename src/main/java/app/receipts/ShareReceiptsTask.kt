package app.receipts

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidmads.library.qrgenearator.QRGEncoder
import app.model.ReceiptDto
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Draws each receipt to a PNG image in the cache's images folder, off the main thread, and hands
 * their content URIs (through the app's FileProvider) to the callback on the main thread; null
 * when there is no activity or an image could not be written.
 */
class ShareReceiptsTask(private val callback: ReceiptShareCallback, private val activity: FragmentActivity?) {

    fun execute(receipts: MutableList<ReceiptDto>) {
        val handler = Handler(Looper.getMainLooper())
        // The list is copied first, so changes the caller makes while the thread runs don't reach
        // the images.
        val items = ArrayList(receipts)
        Thread {
            val uris = activity?.let { makeImages(it, items) }
            // The callback runs on the main thread even when there is no activity, and then gets
            // null.
            handler.post { callback.shareReceipts(uris) }
        }.start()
    }

    private fun makeImages(activity: FragmentActivity, receipts: List<ReceiptDto>): ArrayList<Uri>? {
        val folder = File(activity.cacheDir, "images")
        // If the folder can't be made, opening a file below throws, and the whole share yields
        // null.
        folder.mkdirs()
        val uris = ArrayList<Uri>()
        try {
            for (receipt in receipts) {
                // The file name comes from the guid, so sharing a receipt again overwrites its
                // earlier image.
                val file = File(folder, "receipt_${receipt.guid}.png")
                FileOutputStream(file).use { draw(receipt.receipt).compress(Bitmap.CompressFormat.PNG, 100, it) }
                // The authority and the cache images folder must match the app's FileProvider
                // setup, or getUriForFile throws IllegalArgumentException.
                uris.add(FileProvider.getUriForFile(activity, "com.zenvoto.mobile_terminal.fileprovider", file))
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // One failed image drops the whole list, so the callback never gets a partial share.
            return null
        }
        return uris
    }

    /**
     * The receipt as the receipt screen shows it: the first "{FONT" line left out, the text before
     * the {QR:...} part, its QR code, then the text after it.
     */
    private fun draw(receiptText: String): Bitmap {
        var text = receiptText
        // Any "{FONT" in the text drops only the first line, where that tag is expected.
        if (text.contains("{FONT")) text = text.substringAfter("\n")
        // Only the first {QR:...} becomes a code, and its payload ends at the first "}".
        // "a{QR:xyz}b" gives qr "xyz", before "a" and after "b".
        val qr = if (text.contains("{QR:")) text.substringAfter("{QR:").substringBefore("}") else null
        val before = if (qr != null) text.substringBefore("{QR:") else text
        val after = if (qr != null) text.substringAfter("{QR:$qr}") else ""
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = TEXT_SIZE
            typeface = Typeface.MONOSPACE
        }
        // Trailing whitespace before the code and leading line breaks after it are dropped, so the
        // code follows the text directly.
        val lines = before.trimEnd().lines() to after.trimStart('\n').lines()
        val qrBitmap = qr?.let { QRGEncoder(it, null, "TEXT_TYPE", QR_SIZE).bitmap }
        // 24 * 1.3 = 31.2, so each line takes 31 pixels.
        val lineHeight = (TEXT_SIZE * 1.3f).toInt()
        // lines() always yields at least one line, so maxOf never meets an empty list. The width
        // is the widest line or the 320-pixel code, plus 24 on each side.
        val width = maxOf(QR_SIZE, (lines.first + lines.second).maxOf { paint.measureText(it).toInt() }) + 2 * MARGIN
        // Ten lines with no code give 48 + 310 = 358 pixels.
        val height = 2 * MARGIN + (lines.first.size + lines.second.size) * lineHeight + (qrBitmap?.height ?: 0)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        var y = MARGIN
        for (line in lines.first) {
            // drawText places text on its baseline, so y moves down first and the line sits above
            // it.
            y += lineHeight
            canvas.drawText(line, MARGIN.toFloat(), y.toFloat(), paint)
        }
        if (qrBitmap != null) {
            // The code is centred horizontally, with its top at the last baseline before it.
            canvas.drawBitmap(qrBitmap, ((width - qrBitmap.width) / 2).toFloat(), y.toFloat(), null)
            y += qrBitmap.height
        }
        for (line in lines.second) {
            y += lineHeight
            canvas.drawText(line, MARGIN.toFloat(), y.toFloat(), paint)
        }
        return bitmap
    }

    private companion object {
        const val TEXT_SIZE = 24f
        const val QR_SIZE = 320
        const val MARGIN = 24
    }
}
