package ru.ixsarix.xiphone

import android.app.admin.DeviceAdminReceiver

// Компонент администратора устройства: нужен для режима владельца (lock task).
class XiDeviceAdminReceiver : DeviceAdminReceiver()
