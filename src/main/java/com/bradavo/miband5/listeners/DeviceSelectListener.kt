package com.bradavo.miband5.listeners

import android.bluetooth.BluetoothDevice
import android.view.View
import com.bradavo.miband5.views.FaceDetailBluetooth
import java.util.Locale
import prefs.PreferenceStore

/** Choosing a band in the picker: its address is kept, the picker closes and the band connects. */
class DeviceSelectListener(
    adapter: FaceDetailBluetooth.DeviceAdapter,
    private val holder: FaceDetailBluetooth.DeviceAdapter.DeviceViewHolder,
    private val device: BluetoothDevice,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val screen = holder.itemView.context as FaceDetailBluetooth
        PreferenceStore().putString("bluetoothAddress", device.address.uppercase(Locale.ENGLISH), screen)
        screen.dialogSheet?.dismiss()
        screen.viewModel.connectDevice(device, screen)
    }
}
