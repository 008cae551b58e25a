/*
 * Feeds the entries of the abook property to a ListView, showing each entry's name and address in
 * one row of R.layout.abook_item.
 */
package ru.ixsarix.xiphone

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class AbookAdapter(
    val context: Context?
): BaseAdapter() {
    /**
     * Assigning a new Abook does not refresh the list; callers follow it with
     * notifyDataSetChanged.
     */
    var abook: Abook = Abook()

    override fun getCount(): Int = abook.items.size

    override fun getItem(position: Int): AbookItem = abook.items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = abook.items[position]
        // A recycled row view is reused; a new row is inflated only when none is passed in.
        val v = convertView ?: (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.abook_item, parent, false
        )
        val nameTxt = v.findViewById<TextView>(R.id.cdr_item_remote_name)
        nameTxt.text = item.name
        val addrTxt = v.findViewById<TextView>(R.id.cdr_item_time)
        addrTxt.text = item.addr
        return v
    }
}
