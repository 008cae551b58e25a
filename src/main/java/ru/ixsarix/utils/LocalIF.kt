/*
 * Holds an interface's name, MAC and IP; toString joins them with spaces.
 */
package ru.ixsarix.utils

data class LocalIF(val name: String, val MAC: String, val IP: String) {
    override fun toString(): String {
        return "$name $MAC $IP"
    }
}
