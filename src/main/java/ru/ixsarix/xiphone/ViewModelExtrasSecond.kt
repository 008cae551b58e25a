/*
 * Returns the extras from the given producer if there is one, and otherwise falls back to the
 * activity's default ViewModel creation extras.
 */
package ru.ixsarix.xiphone

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasSecond(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity)
    : () -> CreationExtras {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
