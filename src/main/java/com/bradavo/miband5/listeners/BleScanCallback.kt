/*
 * Receives the picker's scan results and appends each band whose address is not yet in
 * FaceDetailBluetooth's devices list, refreshing the list's adapter; a single result takes the
 * same path as a batch.
 */
package com.bradavo.miband5.listeners

import com.bradavo.miband5.views.FaceDetailBluetooth
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult

/** Puts the bands that the picker's filtered scan finds into its list, each once. */
class BleScanCallback(private val screen: FaceDetailBluetooth) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        onBatchScanResults(listOf(result))
    }

    override fun onBatchScanResults(results: List<ScanResult>) {
        // The address check runs against the list as it stood before this batch, because map and
        // filter finish before forEach adds anything.
        results.map { it.device }.filter { found -> screen.devices.none { it.address == found.address } }.forEach {
            screen.devices.add(it)
            screen.devicesAdapter.notifyDataSetChanged()
        }
    }
}
