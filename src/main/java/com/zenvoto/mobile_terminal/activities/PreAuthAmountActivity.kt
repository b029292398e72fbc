/*
 * Shows a list of selectable amounts from 20 up to a received pre-authorization amount and hands
 * the picked one back to the caller. onCreate reads the amount and currency extras, builds the
 * list in steps of 20, and passes it to the adapter. A row tap puts the chosen value in the result
 * intent as new_amount and finishes. The back button just delegates to the normal back handling.
 */
package com.zenvoto.mobile_terminal.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.adapter.AmountAdapter
import res.LayoutIds
import res.ViewIds

class PreAuthAmountActivity : AppCompatActivity() {
    private var listView: ListView? = null
    private var adapter: AmountAdapter? = null

    @SuppressLint("LongLogTag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityPreAuthAmount)
        findViewById<View>(ViewIds.backButton)!!.setOnClickListener{ handleBackClick() }
        listView = findViewById(ViewIds.listView)
        adapter = AmountAdapter(this, LayoutIds.amountItem)

        // Falls back to 120 when the caller sent no amount.
        val preAuthAmount = intent.getIntExtra("pre_auth_amount", 120)
        val preCurrency = intent?.getStringExtra("pre_auth_currency")

        Log.d("ROBIN PreAuthAmountActivity ", "Received preAuthAmount: $preAuthAmount, Currency: $preCurrency")

        val list: MutableList<Int> = ArrayList()
        // With 120 this yields 20, 40, 60, 80 and 100, because until excludes the end; the next
        // line then appends 120 once. For an amount of 20 or less the loop adds nothing, so the
        // list holds only that amount.
        for (amount in 20 until preAuthAmount step 20) {
            list.add(amount)
        }
        list.add(preAuthAmount)
        adapter!!.updateItems(list, preCurrency)

        listView?.adapter = adapter
        listView?.run {
            onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                onItemClick(parent, view, position, id)
            }
        }
        adapter!!.updateItems(list, intent?.getStringExtra("pre_auth_currency") )
    }

    private fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val model = adapter!!.getItem(position)

        val resultIntent = Intent().apply {
            putExtra("new_amount", model as Int)
        }
        setResult(RESULT_CANCELED, resultIntent)
        finish()
    }

    private fun handleBackClick() {
        onBackPressed()
    }
}
