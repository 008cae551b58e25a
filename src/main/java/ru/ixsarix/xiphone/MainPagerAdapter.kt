/*
 * Supplies the three ViewPager tabs (dial, address book and CDR list) by pairing each index with a
 * string-resource title and a newly created fragment.
 */
package ru.ixsarix.xiphone

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MainPagerAdapter(context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val tabTitles: Array<CharSequence> =
        arrayOf(context.resources.getText(R.string.tab_dial), context.resources.getText(R.string.tab_addr), context.resources.getText(R.string.tab_cdrs))
    /**
     * Must equal the size of tabTitles and the number of branches in getItem, or an extra index
     * throws.
     */
    private val pageCount = 3

    // 3 страницы дозвона, адресной книги и списка CDR
    override fun getCount(): Int = pageCount

    // Заголовок страницы
    override fun getPageTitle(position: Int): CharSequence = tabTitles[position]

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> DialFragment()
            1 -> AbookFragment()
            2 -> CdrsFragment()
            else -> throw Exception("invalid page index [$position]")
        }
    }

    /**
     * The position serves as the id, so the FragmentManager tags and reuses each page by its
     * index.
     */
    override fun getItemId(position: Int): Long = position.toLong()
}
