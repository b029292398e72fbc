/*
 * Displays a news item's HTML in a web view and sets the activity title to the item's header.
 * onCreateView reads both values from the fragment arguments, and onActivityCreated loads the
 * content later. The arguments must therefore carry an html string, or the non-null assertion
 * throws. When the view is destroyed, the title reverts to the news title and the binding is
 * released.
 */
package com.zenvoto.mobile_terminal.activities.fragments.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.binding.WebBinding
import res.StringIds

class DetailedNewsFragment: Fragment() {
    private var binding: WebBinding? = null
    private fun getBinding(): WebBinding = binding!!

    private var html: String? = null
    companion object{ fun newInstance(): DetailedNewsFragment { return DetailedNewsFragment() } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = WebBinding.inflate(inflater, container, false)
        activity?.title = arguments?.getString("header")
        html = arguments?.getString("html")
        return getBinding().root
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        binding?.webView?.settings?.javaScriptEnabled
        binding?.webView?.settings?.builtInZoomControls = true
        binding?.webView?.loadDataWithBaseURL("", html!!, "text/html", "UTF-8", "")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.setTitle(getString(StringIds.newsTitle))
        binding = null
    }
}
