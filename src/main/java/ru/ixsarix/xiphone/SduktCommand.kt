/*
 * Builds intents aimed at SduktService, with the command name as the intent action, and starts the
 * service with them. touch adds the sd and fullConfig extras, and sendCdr adds the optional call
 * record.
 */
package ru.ixsarix.xiphone

import android.content.Context
import android.content.Intent

class SduktCommand {
    companion object {
        private fun makeIntent(context: Context, command: String): Intent {
            val intent = Intent(context, SduktService::class.java)
            intent.action = command
            return intent
        }

        fun start(context: Context) {
            context.startService(makeIntent(context, SduktConstants.COMMAND_START))
        }

        /**
         * The defaults send sd 0 and fullConfig false, so both extras are always present in the
         * intent.
         */
        fun touch(context: Context, sd: Int = 0, fullConfig: Boolean = false) {
            val intent = makeIntent(context, SduktConstants.COMMAND_TOUCH)
            intent.putExtra(SduktConstants.PARAM_SD, sd)
            intent.putExtra(SduktConstants.PARAM_FULL_CONFIG, fullConfig)
            context.startService(intent)
        }

        fun sendCdr(context: Context, cdr: CdrItem? = null) {
            val intent = makeIntent(context, SduktConstants.COMMAND_SEND_CDR)
            intent.putExtra(SduktConstants.PARAM_CDR, cdr)
            context.startService(intent)
        }
    }
}
