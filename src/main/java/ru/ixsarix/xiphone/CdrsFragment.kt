/*
 * Shows call records from a view model shared across the activity and, when a row is tapped,
 * broadcasts a "SipMessage" intent with ":input " and that record's remote URI. The observer set
 * up in onCreate keeps cdrs and the adapter in step. onViewCreated seeds the adapter from cdrs, so
 * data that arrived before the view existed is still shown.
 */
package ru.ixsarix.xiphone

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

class CdrsFragment: Fragment() {
    private val cdrsViewModel: CdrsViewModel by activityViewModels()
    private lateinit var cdrList: ListView
    private var adapter: CdrAdapter? = null
    private var cdrs = Cdrs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cdrsViewModel.data.observe(this) { newCdrs ->
            cdrs = newCdrs
            adapter?.cdrs = cdrs
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cdrs_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cdrList = view.findViewById(R.id.cdrList)
        adapter = CdrAdapter(context).also { it.cdrs = cdrs }
        cdrList.adapter = adapter
        cdrList.setOnItemClickListener { _, _, i, _ ->
            Intent("SipMessage").also {
                // Position i indexes cdrs.items directly, so the adapter must list rows in that
                // same order.
                it.putExtra("msg", ":input " + CallerInfo(cdrs.items[i].numB).remoteUri)
                context?.sendBroadcast(it)
            }
        }
    }
}
