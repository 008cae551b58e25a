/*
 * Logs each uncaught throwable through Logger, then forwards it to oldHandler, which starts as the
 * previous default handler.
 */
package ru.ixsarix.utils

class ExceptionHandler(private val logger: Logger) : Thread.UncaughtExceptionHandler {
    var oldHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        logger.log(throwable)
        oldHandler?.uncaughtException(thread, throwable)
    }
}
