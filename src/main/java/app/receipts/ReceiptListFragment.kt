/*
 * Shows the user's receipts as a paged, pull-to-refresh list, lets them select several to share as
 * PNG images, and opens one receipt in a detail fragment. The list state lives in an
 * activity-scoped ReceiptListViewModel. Setting its refresh trigger makes receiptPages fetch a
 * page, onReceiptsLoaded appends the result to receipts, and that change redraws the adapter.
 * Scrolling to the end asks for more only when the list holds whole pages, while pull-to-refresh
 * and view teardown reset paging to page 1. An unauthorized fetch leads to a logout dialog.
 */
package app.receipts

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenvoto.mobile_terminal.R
import host.HostActivityCallbacks
import host.RefuelHost
import app.binding.ListLayoutBinding
import app.helpers.ApplicationsHolder
import app.helpers.DialogFactory
import app.helpers.EndlessScrollListener
import app.helpers.PrefsUtils
import app.model.ApiResource
import app.model.ReceiptDto
import app.model.ResourceStatus

/**
 * A fragment representing a list of receipts.
 */
class ReceiptListFragment : Fragment(), ReceiptShareCallback {

    /**
     * Set in onCreateView, and every handler below reads it, so none of them may run before the
     * view exists.
     */
    private lateinit var binding: ListLayoutBinding
    /**
     * Serves as the view model factory and needs the activity, so it must not be read before the
     * fragment is attached.
     */
    private val applicationsHolder by lazy { ApplicationsHolder(activity!!.application) }
    private val viewModel by lazy {
        // Scoped to the activity rather than the fragment, so receipts, page and selection outlive
        // a destroyed and recreated view.
        ViewModelProvider(activity!!, applicationsHolder)[ReceiptListViewModel::class.java]
    }
    private lateinit var sessionExpiredDialog: AlertDialog
    /**
     * Read from preferences in onCreateView; it decides whether a tapped receipt opens on top with
     * a back stack entry or in the main container.
     */
    private var mobileDevice = false

    private fun setupShareButton() {
        binding.actionButton.setOnClickListener { onShareClicked(it) }
    }

    private fun onShareClicked(view: View) {
        // The progress shown here is hidden again in shareReceipts.
        if (activity != null) (activity as RefuelHost).showProgress()
        // The task gets the same selected list that select-all and the view model mutate; the view
        // model's init makes it non-null.
        ShareReceiptsTask(this, activity).execute(viewModel.selectedReceipts.value!!)
    }

    /**
     * Clear the selected receipts list, leave the selection mode, refresh the list and finally
     * hide the selection bar.
     */
    private fun resetReceiptList() {
        viewModel.selectedReceipts.value!!.clear()
        viewModel.selectionMode.value = false
        binding.recyclerView.adapter!!.notifyDataSetChanged()
        binding.container.visibility = View.GONE
    }

    private fun setupButtons() {
        binding.titleText.setOnClickListener { onSelectAllClicked(it) }
        setupShareButton()
    }

    private fun onSelectAllClicked(view: View) {
        // The title text doubles as the toggle state: while it reads the select-all label, a tap
        // selects everything, otherwise it deselects everything.
        if (binding.titleText.text == getString(R.string.select_all_selectable)) {
            for (receiptDto in viewModel.receipts.value!!) {
                // The contains check keeps an already selected receipt from being added twice.
                if (!viewModel.selectedReceipts.value!!.contains(receiptDto)) {
                    receiptDto.isSelected = true
                    viewModel.selectedReceipts.value!!.add(receiptDto)
                }
            }
            binding.titleText.text = getString(R.string.deselect_all)
            binding.recyclerView.adapter!!.notifyDataSetChanged()
        } else {
            // Deselecting also leaves selection mode and hides the bar, while select-all keeps the
            // bar open.
            for (receiptDto in viewModel.receipts.value!!) {
                receiptDto.isSelected = false
            }
            viewModel.selectedReceipts.value!!.clear()
            binding.titleText.text = getString(R.string.select_all_selectable)
            binding.recyclerView.adapter!!.notifyDataSetChanged()
            binding.container.visibility = View.GONE
            viewModel.selectionMode.value = false
        }
    }

    /**
     * Creates and show the logout dialog for expired session.
     */
    private fun showSessionExpiredDialog() {
        // Only makes and shows a dialog when none is already showing, so it is not shown over itself.
        if (::sessionExpiredDialog.isInitialized && sessionExpiredDialog.isShowing) return
        // The OK button logs out through onSessionExpiredLogout.
        sessionExpiredDialog = DialogFactory.createDialogWithTwoButtons(context,
                getString(R.string.authentication), getString(R.string.authentication_expired),
                getString(R.string.ok), { onSessionExpiredLogout(it) }, null, null)
        sessionExpiredDialog.show()
    }

    /**
     * Logs the user out by broadcasting a logout request and finishes the current activity.
     *
     * @param view current view
     */
    private fun onSessionExpiredLogout(view: View) {
        sessionExpiredDialog.dismiss()
        val logoutIntent = Intent("logout_current_user")
        // Sent through LocalBroadcastManager, so only receivers in this app process that are
        // registered for this action get it, and the activity is finished right after.
        LocalBroadcastManager.getInstance(activity!!).sendBroadcast(logoutIntent)
        activity!!.finish()
    }

    private fun onRefresh() {
        // Stops the swipe spinner at once, because loading is shown through progress instead.
        binding.swipeRefresh.isRefreshing = false
        // Resets the scroll listener's shared counter so load-more works from the top of the new
        // list.
        EndlessScrollListener.previousTotal = 0
        // Receipts must be emptied before triggerRefresh, because loadPage derives the page from
        // the list size: with 0 receipts it asks for page 1, but with 40 it would ask for page 3.
        viewModel.receipts.value = ArrayList()
        viewModel.page = 1
        viewModel.triggerRefresh(true)
        viewModel.progress.value = true
        resetReceiptList()
    }

    private fun observeViewModel() {
        // Every observer uses the view's lifecycle, so it stops when the view is destroyed and
        // gets the latest value again when the next view subscribes.
        viewModel.progress.observe(viewLifecycleOwner) { progress -> onProgressChanged(progress) }
        viewModel.receiptPages.observe(viewLifecycleOwner) { resource -> onReceiptsLoaded(resource) }
        viewModel.receipts.observe(viewLifecycleOwner) { transactions -> onTransactionsChanged(transactions) }
        viewModel.selectedReceipt.observe(viewLifecycleOwner) { selected -> onTransactionSelected(selected) }
        viewModel.selectionMode.observe(viewLifecycleOwner) { selectionMode -> onSelectionModeChanged(selectionMode) }
    }

    private fun onProgressChanged(progress: Boolean?) {
        // A null progress counts as loading.
        binding.isLoading = progress ?: true
    }

    private fun onReceiptsLoaded(apiResource: ApiResource<List<ReceiptDto>>?) {
        viewModel.progress.value = false
        // loadPage sets loadingInProgress to false for each new fetch and this method sets it to
        // true once the result is handled, so a result delivered again to a new view's observer is
        // not appended a second time.
        if (!viewModel.loadingInProgress && apiResource != null) {
            if (apiResource.status == ResourceStatus.ERROR) {
                // Any other error appends nothing, but this still re-emits receipts, so the list
                // or the empty state is redrawn.
                if (apiResource.message!!.contains("UNAUTHORIZED")) {
                    showSessionExpiredDialog()
                } else viewModel.appendReceipts(ArrayList())
            } else {
                // An empty page past the first steps the page counter back by one, for example
                // from 3 to 2.
                if (apiResource.data!!.isEmpty() && viewModel.page > 1) {
                    viewModel.page = viewModel.page - 1
                }
                viewModel.appendReceipts(apiResource.data!!)
                // After every successful load the title toggle is put back into its select-all
                // state.
                binding.titleText.text = getString(R.string.select_all_selectable)
            }
            viewModel.loadingInProgress = true
        }
    }

    private fun onTransactionsChanged(transactions: List<ReceiptDto>?) {
        // A null or empty list hides the recycler and raises the empty flag.
        if (transactions != null && transactions.isNotEmpty()) {
            viewModel.empty.value = false
            binding.recyclerView.visibility = View.VISIBLE
            // Either branch redraws the whole adapter rather than only the added rows.
            if (transactions.size <= viewModel.pageSize) {
                binding.recyclerView.adapter?.notifyDataSetChanged()
            } else {
                binding.recyclerView.adapter?.notifyDataSetChanged()
            }
        } else {
            binding.recyclerView.visibility = View.GONE
            viewModel.empty.value = true
        }
    }

    private fun onTransactionSelected(transaction: ReceiptDto?) {
        if (transaction != null) {
            // Cleared first so the same receipt is not opened again if the value is delivered to a
            // new observer.
            viewModel.selectedReceipt.value = null
            val fragment = ReceiptFragment()
            val bundle = Bundle()
            // The receipt fragment gets the receipt's fields as string arguments under these keys,
            // and comesFromRefuel is false for this entry point.
            bundle.putString("transactionGuid", transaction.guid)
            bundle.putString("transactionFlag", transaction.status)
            bundle.putString("receiptStartDate", transaction.startDateTime)
            bundle.putString("receiptEndDate", transaction.endDateTime)
            bundle.putString("receipt", transaction.receipt)
            bundle.putBoolean("comesFromRefuel", false)
            fragment.arguments = bundle
            // Throws if the fragment has no activity.
            val fragmentManager = activity?.supportFragmentManager!!

            /* On mobile devices add the receipt fragment on top and keep it in the back stack */
            if (mobileDevice) fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out,
                            R.anim.slide_left_in, R.anim.slide_right_out)
                    .add(R.id.receipt_container, fragment, "RECEIPT_FRAGMENT")
                    .addToBackStack("RECEIPT_FRAGMENT")
                    .commit()
            else
            /* On tablet devices show it in the main part of the screen. */
                fragmentManager.beginTransaction()
                        .add(R.id.main_fragment_container, fragment).commit()
        }
    }

    /**
     * Handles the visibility of the buttons in the filter bar.
     */
    private fun onSelectionModeChanged(visibility: Boolean?) {
        // A null value leaves the bar as it is.
        if (visibility != null) {
            if (visibility) {
                binding.container.visibility = View.VISIBLE
                // The select-all and share buttons are wired each time the bar opens, and setting
                // a click listener again replaces the previous one.
                setupButtons()
            } else binding.container.visibility = View.GONE
        }
    }


    // ReceiptShareCallback ------------------------------------------------------------------------

    override fun shareReceipts(uris: List<Uri>?) {
        // A null or empty list shows an error toast instead of opening the chooser.
        if (uris != null && uris.isNotEmpty()) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND_MULTIPLE
            // Lets the app picked in the chooser read the content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The cast requires the list to be an ArrayList at runtime.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris as ArrayList<Uri?>)
            val defaultMessage = getString(R.string.share_receipts_body)
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            intent.putExtra(Intent.EXTRA_TEXT, defaultMessage)
            intent.type = "image/png"
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)))
        } else Toast.makeText(context, getString(R.string.share_error_message),
                Toast.LENGTH_SHORT).show()
        // Runs in both branches and ends the progress shown in onShareClicked.
        if (activity != null) (activity as RefuelHost).hideProgress()
    }

    // Android lifecycle methods -------------------------------------------------------------------
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        binding.viewModel = viewModel
        EndlessScrollListener.previousTotal = 0
        // Starts the first fetch; with an empty list loadPage requests page 1, and progress stays
        // true until onReceiptsLoaded clears it.
        viewModel.triggerRefresh(true)
        viewModel.progress.value = true
        setupShareButton()
        observeViewModel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding.swipeRefresh.isRefreshing = false
        // Repeats onRefresh's reset on the activity-scoped view model, so the next view of this
        // fragment starts again from page 1 with nothing selected.
        EndlessScrollListener.previousTotal = 0
        viewModel.receipts.value = ArrayList()
        viewModel.page = 1
        viewModel.triggerRefresh(true)
        viewModel.progress.value = true
        resetReceiptList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = ListLayoutBinding.inflate(inflater, container, false)
        activity?.setTitle(getString(R.string.checked_receipts))
        (activity as HostActivityCallbacks).setToolbarTitle(getString(R.string.checked_receipts))
        mobileDevice = PrefsUtils.getBooleanPref(context, "is_mobile_device_key")
        (activity as HostActivityCallbacks).configureToolbar(true, true)
        // Here a missing progress value means not loading, unlike in onProgressChanged.
        binding.isLoading = viewModel.progress.value ?: false
        binding.isEmpty = viewModel.empty.value ?: false
        binding.swipeRefresh.setOnRefreshListener { onRefresh() }
        with(binding.recyclerView) {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            setHasFixedSize(true)
            adapter = ReceiptAdapter(viewModel)
            addOnScrollListener(object : EndlessScrollListener() {
                override fun onLoadMore() {
                    // Asks for more only when the list holds whole pages: 40 receipts with a
                    // pageSize of 20 loads page 3, while 45 means the last page was short and
                    // nothing is fetched.
                    if (viewModel.receipts.value != null && viewModel.receipts.value!!.size % viewModel.pageSize == 0) {
                        viewModel.triggerRefresh(true)
                    }
                }
            })
        }
        return binding.root
    }

    companion object
}
