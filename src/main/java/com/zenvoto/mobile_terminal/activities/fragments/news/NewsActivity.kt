/*
 * Hosts the news screens in one fragment container under a toolbar whose selected state follows
 * the shared view model's loading flag. The view model is created with the repository as its
 * factory and scoped to this activity, so fragments that request it through the activity get the
 * same instance. On a fresh start, the list fragment is added to the back stack. Back then pops
 * fragments while more than one is stacked; otherwise it sets result 12 and finishes.
 */
package com.zenvoto.mobile_terminal.activities.fragments.news

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.binding.ToolbarBinding
import app.helpers.NewsRepository
import res.ViewIds
import app.viewmodel.ListViewModel

class NewsActivity : AppCompatActivity() {
    private val repository: NewsRepository by lazy { NewsRepository(application) }
    private val viewModel: ListViewModel by lazy {
        ViewModelProvider(this, repository).get(ListViewModel::class.java)
    }
    private lateinit var binding: ToolbarBinding
    private val resultCode: Int = 12

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.setLifecycleOwner(this)
        binding.setSelected(viewModel.loading.value ?: false)
        binding.backButton.setOnClickListener { handleBackClick() }
        if(savedInstanceState == null ){
            showNewsList()
        }
        observeLoading()
    }

    override fun setTitle(title: CharSequence?) { binding.titleView.text = title }

    override fun onSupportNavigateUp(): Boolean { onBackPressed(); return true }

    override fun onBackPressed() {
        // The list fragment is itself on the back stack, so a count of one means only the list is
        // showing, and back leaves the activity.
        if(supportFragmentManager.backStackEntryCount > 1) supportFragmentManager.popBackStack()
        else {  setResult(resultCode); finish() }
    }

    private fun showNewsList(){
        supportFragmentManager.beginTransaction().run {
            replace(ViewIds.fragmentContainer, NewsListFragment.newInstance())
            addToBackStack("NewsListFragment")
        }.also { it.commit() }
    }

    private fun observeLoading(){
        viewModel.loading.observe(this, this::applyLoadingState)
    }

    private fun applyLoadingState(loading: Boolean?){ binding.setSelected(loading ?: true) }

    private fun handleBackClick(){ onBackPressed() }
}
