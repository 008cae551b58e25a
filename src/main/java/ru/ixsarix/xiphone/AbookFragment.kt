/*
 * Shows the address book held by the activity-scoped AbookViewModel in a list and, on a tap,
 * broadcasts a "SipMessage" intent whose "msg" extra is ":input " plus the tapped address. The
 * observer stores the latest Abook in a field, so data that arrives before onViewCreated is handed
 * to the adapter when it is built there.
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

class AbookFragment : Fragment() {
    private var abook = Abook()
    private val abookViewModel: AbookViewModel by activityViewModels()
    private lateinit var addressList: ListView
    private var adapter: AbookAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed with the fragment as lifecycle owner; the adapter is still null until the view
        // exists, so only the field is updated then.
        abookViewModel.data.observe(this) {
            abook = it
            adapter?.let { adapter ->
                adapter.abook = abook
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.abook_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addressList = view.findViewById(R.id.cdrList)
        adapter = AbookAdapter(context).apply {
            this.abook = this@AbookFragment.abook
        }
        addressList.adapter = adapter
        addressList.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent("SipMessage")
            // Indexes the fragment's own abook, which the observer keeps equal to the adapter's
            // list, so positions line up.
            intent.putExtra("msg", ":input ${abook.items[position].addr}")
            context?.sendBroadcast(intent)
        }
    }
}
