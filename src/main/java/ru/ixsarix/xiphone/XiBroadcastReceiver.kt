package ru.ixsarix.xiphone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Приёмник широковещательных сообщений, передающий их в заданный обработчик.
class XiBroadcastReceiver(private val callback: (Context, Intent) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = callback(context, intent)
}
