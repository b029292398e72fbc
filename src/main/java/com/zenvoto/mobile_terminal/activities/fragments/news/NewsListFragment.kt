/*
 * Shows a paged, pull-to-refresh news list backed by a view model shared with the host activity,
 * and opens a detail fragment when an item is selected. Scrolling to the end requests the next
 * page, while refresh clears the list and restarts at page 1. Each response is merged into the
 * list by handleResponse. Observers on the response, the list and the selected item drive the view
 * through empty-state toggling, adapter refresh and navigation. An UNAUTHORIZED error shows a
 * session-expired dialog whose button broadcasts a logout and finishes the activity.
 */
package com.zenvoto.mobile_terminal.activities.fragments.news

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter.NewsAdapter
import app.binding.ListBinding
import app.helpers.DialogFactory
import app.helpers.EndlessScrollListener
import app.helpers.NewsRepository
import app.model.ApiResource
import app.model.NewsDto
import app.model.ResourceStatus
import res.StringIds
import res.ViewIds
import app.viewmodel.ListViewModel

class NewsListFragment: Fragment() {
    private var binding: ListBinding? = null
    private lateinit var alertDialogSessionExpired: AlertDialog

    /**
     * Scoped to the activity, so NewsActivity and this fragment share one ListViewModel;
     * activity!! requires the fragment to be attached the first time this is read.
     */
    private val repository: NewsRepository by lazy { NewsRepository(activity!!.application) }
    private val viewModel: ListViewModel by lazy {
        ViewModelProvider(activity!!, repository).get(ListViewModel::class.java)
    }

    private fun getBinding(): ListBinding = binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.title = getString(StringIds.newsTitle)
        binding = ListBinding.inflate(inflater, container, false)
        getBinding().refreshLayout.setOnRefreshListener { handleRefresh() }
        getBinding().recyclerView.apply {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            setHasFixedSize(true)
            adapter = NewsAdapter(viewModel)
            addOnScrollListener(object : EndlessScrollListener(){
                override fun onLoadMore() {
                    val totalEntries = viewModel.newsList.value?.size
                    // Loads more only when the list size is a whole multiple of the page size.
                    // With a page size of 20, for example, 40 items trigger a request but 37 do
                    // not, so a partly filled last page stops further requests.
                    val shouldTrigger = totalEntries != null && (totalEntries % viewModel.pageSize == 0)
                    if (shouldTrigger){
                        viewModel.requestNews(true)
                    }
                }
            })
        }

        return getBinding().root
    }

    override fun onActivityCreated( savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getBinding().setViewModel(viewModel)
        // The scroll listener's running total is static and shared, so it is reset before this
        // view makes its first request.
        EndlessScrollListener.previousTotal = 0
        viewModel.requestNews(true)
        viewModel.loading.value = true
        observeViewModel()
    }

    private fun showSessionExpiredDialog() {
        val dialog = DialogFactory.createDialogWithTwoButtons(
            context,
            resources.getString(StringIds.sessionExpiredTitle),
            resources.getString(StringIds.sessionExpiredMessage),
            resources.getString(StringIds.sessionExpiredButton),
            { handleLogoutClick()},
            null,
            null
        )
        alertDialogSessionExpired = dialog

        if (!alertDialogSessionExpired.isShowing) {
            alertDialogSessionExpired.show()
        }
    }

    private fun handleLogoutClick(){
        alertDialogSessionExpired.dismiss()
        // Notify the activity to handle singOut
        LocalBroadcastManager.getInstance(activity!!).sendBroadcast(Intent("logout_current_user"))
        activity!!.finish()
    }

    private fun handleRefresh() {
        // The swipe spinner is hidden at once; the loading flag set below is what the host
        // activity observes instead.
        getBinding().refreshLayout.isRefreshing = false
        EndlessScrollListener.previousTotal = 0
        // Emptying the list and resetting both the scroll total and the page lets the next request
        // start again from page 1.
        viewModel.newsList.value = mutableListOf<NewsDto>()
        viewModel.setPage(1)
        viewModel.requestNews(true)
        viewModel.loading.value = true
    }

    private fun observeViewModel(){
        viewModel.response.observe(viewLifecycleOwner, this::handleResponse)
        viewModel.newsList.observe(viewLifecycleOwner, this::handleNewsList)
        viewModel.selectedNews.observe(viewLifecycleOwner, this::openNewsDetail)
    }

    private fun handleResponse(response: ApiResource<List<NewsDto>>?){
        viewModel.loading.value = false
        // Loading is cleared before this check, so it is cleared even for skipped deliveries. The
        // setPending(true) at the end makes later deliveries return here until that flag is reset
        // elsewhere.
        if(viewModel.isPending() || response == null) return
        if(response.status == ResourceStatus.ERROR) {
            if(response.message!!.contains("UNAUTHORIZED")){
                showSessionExpiredDialog()
            }
            else{
                viewModel.appendNews(mutableListOf())
            }
        }
        else {
            // An empty page beyond the first steps the counter back; for example, page 3 returning
            // no items sets the page back to 2.
            if(response.data?.size == 0 && viewModel.currentPage > 1) viewModel.setPage(viewModel.currentPage-1)
            viewModel.appendNews(response.data!!)
        }
        viewModel.setPending(true)
    }

    private fun handleNewsList(list: List<NewsDto>?) {
        if(list.isNullOrEmpty()){
            getBinding().recyclerView.visibility = View.GONE
            getBinding().emptyView.visibility = View.VISIBLE
        }
        else{
            getBinding().emptyView.visibility = View.GONE
            getBinding().recyclerView.visibility = View.VISIBLE
            if (list.size <= viewModel.pageSize) {
                getBinding().recyclerView.adapter?.notifyDataSetChanged()
            } else {
                getBinding().recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun openNewsDetail(news: NewsDto?){
        news ?: return
        // The selection is cleared before navigating, so the observer does not reopen the detail
        // when the list view is recreated and the LiveData redelivers its last value.
        viewModel.selectedNews.value = null
        DetailedNewsFragment.newInstance().also { fragment ->
            Bundle().also { bundle ->
                bundle.putString("html", news.messageHtml)
                bundle.putString("header", news.headerText)
                fragment.arguments = bundle
            }

            // Replaces the list in the activity's container and stacks the detail, so back in
            // NewsActivity pops to the list again.
            parentFragmentManager.beginTransaction().run {
                replace(ViewIds.fragmentContainer, fragment)
                addToBackStack("DetailedNewsFragment")
            }.also { it.commit() }
        }
    }

    companion object{ fun newInstance(): NewsListFragment { return NewsListFragment() } }
}
