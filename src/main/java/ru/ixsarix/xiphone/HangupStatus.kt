package ru.ixsarix.xiphone

/**
 * Codes are not contiguous: TIMEOUT is 100, while LIMIT and TAR_ERROR are 92 and 91.
 */
class HangupStatus {
    companion object {
        const val BUTTON = 2  // Нажали красную кнопку
        const val HANG = 4  // Потеряли сигнал
        const val REMOTE = 5  // Повесил удалённый абонент
        const val CREDIT = 6  // Закончились деньги на счёте
        const val INT_ERROR = 10
        const val TIMEOUT = 100  // Превышен лимит дозвона
        const val LIMIT = 92  // Превышен лимит разговора
        const val TAR_ERROR = 91  // Ошибка тарификации
        const val RED_BUTTON = 98  // red button (invalid RTP)
    }
}
