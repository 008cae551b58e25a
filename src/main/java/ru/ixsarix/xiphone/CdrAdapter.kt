/*
 * Fills a list widget with call detail records, one row per item of cdrs.items. getCount, getItem
 * and getView all index straight into that list, so assigning a new Cdrs changes what later
 * redraws show. Each row sets an incoming or outgoing icon, a caller name and URI from CallerInfo,
 * and the time, durations, cost and reason.
 */
package ru.ixsarix.xiphone

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import java.util.Date

class CdrAdapter(val context: Context?) : BaseAdapter() {

    var cdrs = Cdrs()

    override fun getCount(): Int {
        return cdrs.items.size
    }

    override fun getItem(position: Int): Any {
        return cdrs.items[position]
    }

    override fun getItemId(position: Int): Long {
        // The row position doubles as the id, so ids are not stable across changes to the list.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val record = cdrs.items[position]
        // Reuses a recycled row when one is given; otherwise it inflates cdr_item, which needs a
        // non-null context.
        val view = convertView ?: (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.cdr_item, parent, false)

        if (context != null) {
            view.findViewById<ImageView>(R.id.cdr_icon)?.let { icon ->
                icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        context.resources,
                        if (record.incoming) R.drawable.incoming_call else R.drawable.outgoing_call,
                        null
                    )
                )
            }
        }

        val callerInfo = CallerInfo(record.numB)
        view.findViewById<TextView>(R.id.cdr_item_remote_name)?.let { item ->
            item.text = callerInfo.displayName
        }
        view.findViewById<TextView>(R.id.cdr_item_remote_uri)?.let { item ->
            item.text = callerInfo.remoteUri
        }
        view.findViewById<TextView>(R.id.cdr_item_time)?.let { item ->
            item.text = DateFormat.format("dd.MM.yyyy HH:mm:ss", Date(record.time))
        }
        view.findViewById<TextView>(R.id.cdr_item_duration)?.let { item ->
            item.text = String.format("%02d:%02d", record.duration / 60, record.duration % 60)
        }
        view.findViewById<TextView>(R.id.cdr_item_connect_duration)?.let { item ->
            item.text = if (record.connectTime == 0L) "" else String.format("%02d:%02d", record.connectDuration / 60, record.connectDuration % 60)
        }
        view.findViewById<TextView>(R.id.cdr_item_cost)?.let { item ->
            item.text = if (record.callCost == 0) "0 \u0420" else String.format("%.02f \u0420", record.callCost / 100f)
        }
        view.findViewById<TextView>(R.id.cdr_item_reason)?.let { item ->
            item.text = record.reason
        }

        return view
    }
}
