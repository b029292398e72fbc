package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import app.helpers.AbsentLiveData
import app.helpers.NewsRepository
import app.model.ApiResource
import app.model.NewsDto

/**
 * The news list shared by the news screens: the pages loaded so far, the loading state and the
 * news picked for the detail view.
 */
class ListViewModel(private val repository: NewsRepository) : ViewModel() {
    val loading = MutableLiveData<Boolean>()
    val newsList = MutableLiveData<List<NewsDto>>()
    val selectedNews = MutableLiveData<NewsDto?>()
    val pageSize = 10
    var currentPage = 1
        private set
    private var pending = false

    private val requestTrigger = MutableLiveData<Boolean>()
    val response: LiveData<ApiResource<List<NewsDto>>> = requestTrigger.switchMap { load ->
        if (load) loadPage() else AbsentLiveData.create()
    }

    init {
        newsList.value = ArrayList()
        loading.value = false
    }

    /**
     * Loads the page that follows the news already in the list: 20 news with a page size of 10
     * give page 3, an empty list page 1.
     */
    private fun loadPage(): LiveData<ApiResource<List<NewsDto>>> {
        currentPage = (newsList.value?.size ?: 0) / pageSize + 1
        return repository.fetchNews(currentPage, pageSize)
    }

    fun requestNews(load: Boolean) {
        pending = false
        requestTrigger.value = load
    }

    fun getNews(): LiveData<List<NewsDto>> = newsList

    fun setPage(page: Int) {
        currentPage = page
    }

    /** True once the last response was handled, so a redelivery of it is skipped. */
    fun isPending(): Boolean = pending

    fun setPending(pending: Boolean) {
        this.pending = pending
    }

    fun appendNews(news: List<NewsDto>) {
        newsList.value = (newsList.value ?: emptyList()) + news
    }

    fun onItemClick(position: Int) {
        selectedNews.value = newsList.value?.getOrNull(position)
    }
}
