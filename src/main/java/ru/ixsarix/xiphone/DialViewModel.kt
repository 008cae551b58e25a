/*
 * Keeps the current DialInfo in LiveData, and updateDialInfo replaces it through setValue, which
 * requires the main thread.
 */
package ru.ixsarix.xiphone

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DialViewModel : ViewModel() {
    val dialInfo: MutableLiveData<DialInfo> = MutableLiveData()

    fun updateDialInfo(item: DialInfo) {
        dialInfo.value = item
    }
}
