/*
 * Holds the current Abook in LiveData so observers see each update.
 */
package ru.ixsarix.xiphone

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class AbookViewModel: ViewModel() {
    var data = MutableLiveData<Abook>()

    fun updateAbook(abook: Abook) {
        data.value = abook
    }
}
