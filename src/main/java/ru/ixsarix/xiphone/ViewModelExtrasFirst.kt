/*
 * Supplies CreationExtras for a ViewModel lookup: the caller's producer result when one is given,
 * otherwise the activity's default extras.
 */
package ru.ixsarix.xiphone

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasFirst(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity)
    : () -> CreationExtras {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
