package ru.ixsarix.xiphone

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Yields the activity's ViewModelStore when invoked, scoping the ViewModels it holds to that
 * activity.
 */
class ViewModelStoreThird(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
