/*
 * Holds the latest call records for observers; updateCdrs sets the value directly, so call it on
 * the main thread.
 */
package ru.ixsarix.xiphone

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class CdrsViewModel: ViewModel() {
    var data = MutableLiveData<Cdrs>()

    fun updateCdrs(cdrs: Cdrs) {
        data.value = cdrs
    }
}
