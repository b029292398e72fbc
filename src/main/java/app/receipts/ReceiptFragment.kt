/*
 * Shows a receipt passed in through fragment arguments and lets the user share it as an image.
 * onActivityCreated splits the receipt text into a title, a rendered QR image and trailing status
 * text. The share button snapshots the content layout, and saveAndShare writes it as a JPEG under
 * the cache's images folder, wraps it in a FileProvider URI and opens a chooser whose first entry
 * saves to the gallery. The host activity supplies toolbar control, and onResume takes over the
 * back key.
 */
package app.receipts

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.zenvoto.mobile_terminal.R
import app.binding.PageItemBinding
import app.helpers.PaymentConfig
import app.helpers.PrefsUtils
import app.stations.StationsTabsFragment
import androidmads.library.qrgenearator.QRGEncoder
import com.zenvoto.mobile_terminal.activities.SaveToGalleryActivity
import host.HostActivityCallbacks
import host.FragmentNavigator
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import com.google.zxing.WriterException

class ReceiptFragment : Fragment() {

    private var transactionGuid: String? = null
    private var transactionFlag: String? = null
    private var receiptStartDate: String? = null
    private var receiptEndDate: String? = null
    private var comesFromRefuel = false
    private var isOtherPayment = false

    private var receiptText: String? = null

    private var _binding: PageItemBinding? = null
    /**
     * Throws if read before onCreateView has inflated the layout.
     */
    private val binding get() = _binding!!



    /**
     * requireArguments throws if the fragment was created without a bundle, while a missing key
     * gives a null string or false for the refuel flag.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {  transactionGuid = requireArguments().getString(KEY_TRANSACTION_GUID)
        transactionFlag = requireArguments().getString(KEY_TRANSACTION_FLAG)
        receiptStartDate = requireArguments().getString(KEY_RECEIPT_START_DATE)
        receiptEndDate = requireArguments().getString(KEY_RECEIPT_END_DATE)
        receiptText = requireArguments().getString(KEY_RECEIPT)
        comesFromRefuel = requireArguments().getBoolean(KEY_COME_FROM_REFUEL)
        // True only when the stored payment type string equals the enum constant's name exactly.
        isOtherPayment = PrefsUtils.getStringPref(context, "payment_type_value") == PaymentConfig.PaymentType.OTHER_PAYMENT.name
        _binding = PageItemBinding.inflate(inflater, container, false)

        // The host activity must implement HostActivityCallbacks, or this cast throws. Coming from refuel
        // locks the drawer and hides its toggle.
        val hostNav = activity as HostActivityCallbacks
        if (comesFromRefuel) {
            hostNav.configureToolbar(true, true)
            hostNav.setToolbarVisibility(View.GONE)
        } else {
            hostNav.setToolbarVisibility(View.VISIBLE)
            hostNav.configureToolbar(false, false)
        }

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        activity?.title = getString(R.string.receipt_title)
    }

    /**
     * Displays the QR code on the screen
     * @param qrString - the QR string to display on the screen
     */
    private fun showQrCode(qrString: String) {
        val manager = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.getDefaultDisplay()
        val point = Point()
        display.getSize(point)
        val width = point.x
        val height = point.y
        // The QR side is four fifths of the shorter screen side, so it fits in either orientation;
        // a 1080 by 1920 display gives 1080 * 4 / 5 = 864 pixels, and integer division drops any
        // fraction.
        var dimen = if (width < height) width else height
        dimen = dimen * 4 / 5

        val qrgEncoder = QRGEncoder(qrString, null, "TEXT_TYPE", dimen)
        try {
            val bitmap = qrgEncoder.bitmap
            binding.pageImage.setImageBitmap(bitmap)
        } catch (v: WriterException) {
            v.printStackTrace()
        }
    }

    /**
     * Drawing the background colour first gives any transparent area of the view that colour in
     * the snapshot; createBitmap throws if the view has zero width or height.
     */
    private fun captureView(view: View, bgColor: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(bgColor)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Every activity that answers the generic ACTION_SEND becomes an explicit LabeledIntent with
     * the same extras and read grant, and the Save to Gallery entry goes in at index 0. Returns
     * null when the fragment is detached.
     */
    private fun createShareIntent(
        context: Context,
        uri: android.net.Uri,
        bitmap: Bitmap,
        fileName: String
    ): Intent? {
        if (activity == null) return null

        val pm = context.packageManager

        // Standard share intent (for chooser)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(uri, activity!!.contentResolver.getType(uri))
            putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_receipt_title))
            putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_receipt))
            putExtra(Intent.EXTRA_STREAM, uri)
            type = "image/png"
        }

        // Base intents for other apps
        val resolveInfos = pm.queryIntentActivities(shareIntent, 0)
        val targetedShareIntents = resolveInfos.map { info ->
            val pkg = info.activityInfo.packageName
            Intent().apply {
                component = ComponentName(pkg, info.activityInfo.name)
                setPackage(pkg)
                action = Intent.ACTION_SEND
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setDataAndType(uri, activity!!.contentResolver.getType(uri))
                putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_receipt_title))
                putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_receipt))
                putExtra(Intent.EXTRA_STREAM, uri)
                type = "image/png"
            }.let { intent ->
                LabeledIntent(
                    intent,
                    pkg,
                    info.loadLabel(pm),
                    info.iconResource
                )
            }
        }.toMutableList()

        // Add "Save to Gallery" entry
        val saveToGalleryLabeled = createSaveToGalleryIntent(context, bitmap, fileName)
        targetedShareIntents.add(0, saveToGalleryLabeled)

        // Chooser
        return Intent.createChooser(
            shareIntent,
            resources.getString(R.string.share_receipt_chooser)
        ).apply {
            val initialIntentsArray = targetedShareIntents.toTypedArray()
            putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntentsArray)
        }
    }


    /**
     * The path extra is built from cacheDir/images and fileName in the same way that saveAndShare
     * builds its file, so the two locations must change together.
     */
    private fun createSaveToGalleryIntent(
        context: Context,
        bitmap: Bitmap,
        fileName: String
    ): LabeledIntent {
        val intent = Intent(context, SaveToGalleryActivity::class.java).apply {
            // The image travels as the path of the JPEG that saveAndShare wrote to the cache, not
            // as bytes inside the intent.
            putExtra(
                "receipt_image_file",
                File(File(context.cacheDir, "images"), fileName).path
            )
            putExtra("receipt_file_name", fileName)
        }

        return LabeledIntent(
            intent,
            "com.zenvoto.mobile_terminal",
            resources.getString(R.string.save_to_gallery_title),
            R.drawable.ic_download
        )
    }


    /**
     * Returns false if the fragment is detached, the write fails, or no URI or context is
     * available, and true once the chooser has started. The file is written first because both the
     * URI and the gallery entry point at it.
     */
    private fun saveAndShare(bitmap: Bitmap) : Boolean {
        if (activity == null) return false

        val fileName = buildFileName()

        // Save bitmap as JPEG to cache for sharing
        try {
            val cachePath = File(activity!!.cacheDir, "images")
            cachePath.mkdirs()
            // fileName begins with a slash, so plain concatenation gives a path inside the folder,
            // such as images/1700000000.jpg.
            val stream = FileOutputStream("$cachePath$fileName")
            // FileOutputStream overwrites an existing file, so receipts with the same date share
            // one file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        // Build share intents
        val imagePath = File(activity!!.cacheDir, "images")
        val newFile = File(imagePath, fileName)
        // The authority must name the app's FileProvider, and its configured paths must cover the
        // cache images folder.
        val contentUri = FileProvider.getUriForFile(
            activity!!,
            "com.zenvoto.mobile_terminal.fileprovider",
            newFile
        )


        return contentUri?.let { uri ->
            context?.let { ctx ->
                val shareIntent = createShareIntent(ctx, uri, bitmap, fileName) ?: return@let false
                // The intent is already a chooser, so it is started as it is.
                startActivity(shareIntent)
                true
            } ?: false
        } ?: false

    }

    /**
     * closeButton acts as the share button: each tap takes a fresh snapshot, so what is shared is
     * what is on screen at that moment, and a false result shows a toast.
     */
    private fun setupShareButton() {
        // Share action
        binding.closeButton.setOnClickListener { v ->
            binding.contentLayout.buildDrawingCache()
            val contentBitmap = captureView(binding.contentLayout, Color.WHITE)
            val shared = saveAndShare(contentBitmap)

            if (!shared) {
                Toast.makeText(
                    context,
                    resources.getString(R.string.share_receipt_fail),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * For example, "{FONT:B}\nTotal {QR:abc}\nThanks" becomes " \nTotal {QR:abc}\nThanks", which
     * gives the QR payload "abc", the title " \nTotal " and the status "\nThanks".
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Process receipt text
        var receipt = receiptText
        if(receipt != null) {

            if(receipt.contains("{FONT"))
                // replace swaps every occurrence of the first line's text, not only the first
                // line.
                receipt = receipt.replace(receipt.substringBefore("\n"), " ")// Replace the first line (font attribute) with a space

            if(receipt.contains("QR:")){
                // The payload runs from just after the first QR: to the next closing brace, or to
                // the end of the text if there is no brace.
                val qrString = receipt.substringAfter("QR:").substringBefore("}")
                binding.headerLayout.setVisibility(View.VISIBLE)
                binding.titleView.setText(receipt.substringBefore("{QR"))

                showQrCode(qrString) // Show QR Code on the screen

                var text = receipt.substringAfter(qrString+"}")
                // The length check alone decides this, so a remainder of only whitespace or line
                // breaks is still shown, and only an empty remainder hides the view.
                if(text.length > 0 || !text.isBlank()){
                    binding.statusView.setText(text)
                    binding.statusView.setVisibility(View.VISIBLE)
                }
                else
                    binding.statusView.setVisibility(View.GONE)

            }else
                binding.titleView.setText(receipt)
        }

        // Animate view
        val mTimer = Handler()
        // Handler() uses the current thread's looper, here the main thread, and the animated zoom
        // to 0.9 runs 100 ms later.
        mTimer.postDelayed({
            binding.zoomLayout.zoomTo(
                0.9f, true
            )
        }, 100)

        setupShareButton()
    }

    /**
     * Argument keys read in onCreateView, which must match the keys used by whatever builds the
     * bundle.
     */
    companion object {
        private const val KEY_TRANSACTION_GUID = "transactionGuid"
        private const val KEY_TRANSACTION_FLAG = "transactionFlag"
        private const val KEY_RECEIPT_START_DATE = "receiptStartDate"
        private const val KEY_RECEIPT_END_DATE = "receiptEndDate"
        private const val KEY_COME_FROM_REFUEL = "comesFromRefuel"
        private const val KEY_RECEIPT = "receipt"
    }

    override fun onResume() {
        super.onResume()

        // Update toolbar title via callback
        if (activity != null) {
            val toolbarTitle = getString(R.string.receipt_toolbar_title)
            (activity as HostActivityCallbacks).setToolbarTitle(toolbarTitle)
        }

        // Back key handling
        if (view != null) {
            // Key events reach the view's listener only while it holds focus.
            view!!.isFocusableInTouchMode = true
            view!!.requestFocus()
            // The back key is consumed. Coming from refuel replaces the screen with the stations
            // tabs instead of popping the back stack, which requires the activity to implement
            // FragmentNavigator.
            view!!.setOnKeyListener { v, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Both the down and the up event are consumed; only the up event acts.
                    if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener true
                    (activity as HostActivityCallbacks).onBackKey()
                    if (comesFromRefuel) {
                        val navigator = activity as FragmentNavigator
                        navigator.showFragment(
                            StationsTabsFragment(),
                            "STATIONS_VIEW_TABS_FRAGMENT"
                        )
                    } else if (fragmentManager != null) {
                        fragmentManager!!.popBackStack()
                    }
                    return@setOnKeyListener true
                }
                false
            }
        }
    }

    /**
     * Prefers the end date, then the start date, then Unix seconds; with no dates at 1700000000123
     * ms the name is "/1700000000.jpg", and saveAndShare relies on the leading slash.
     */
    private fun buildFileName(): String {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val base =
            when {
                !receiptEndDate.isNullOrEmpty() -> receiptEndDate!!
                !receiptStartDate.isNullOrEmpty() -> receiptStartDate!!
                else -> timestamp
            }
        return "/$base.jpg"
    }
}
