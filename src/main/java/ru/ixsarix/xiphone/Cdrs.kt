/*
 * A mutable list of call detail records, empty by default.
 */
package ru.ixsarix.xiphone

data class Cdrs(val items: MutableList<CdrItem> = ArrayList())
