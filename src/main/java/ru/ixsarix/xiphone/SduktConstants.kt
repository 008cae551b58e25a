/*
 * Holds the strings shared between the command senders and the service: command names used as
 * intent actions and parameter names used as extra keys.
 */
package ru.ixsarix.xiphone

object SduktConstants {
    const val BROADCAST_MESSAGE = "SduktMessage"

    const val COMMAND_TOUCH = "touch"
    const val COMMAND_CONFIG = "config"
    const val COMMAND_PULL = "pull"
    const val COMMAND_START = "start"
    const val COMMAND_SEND_CDR = "sendCdr"
    const val COMMAND_STOP = "stop"

    /**
     * Holds the same string as COMMAND_TOUCH, so the two compare equal.
     */
    const val SRC_TOUCH = COMMAND_TOUCH
    const val SRC_COMMAND = "command"

    const val PULL_TYPE_ROM = "rom"

    const val PARAM_SD = "sd"
    const val PARAM_VER = "ver"
    const val PARAM_OPT = "opt"
    const val PARAM_TYPE = "type"
    const val PARAM_ARGS = "args"
    const val PARAM_CDR = "cdr"
    const val PARAM_FULL_CONFIG = "fullConfig"
}
