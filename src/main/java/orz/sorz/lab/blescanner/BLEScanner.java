/*
 * Builds a static two-entry array of property references, one per getter signature for
 * bluetoothAdapter and bluetoothLeScanner. stopScan reads the scanner entry from it, and e
 * delegates to l1.l with this instance.
 */
package orz.sorz.lab.blescanner;

import h.a.l1;

import j.p.i_2;
import j.p.o_2;
import j.p.y;

import java.util.Objects;

import q.q.c.n_2;
import q.q.c.r_2;
import q.q.c.s_2;
import q.t.f;

import u.a.a.a;

public final class BLEScanner implements o_2, a {
    // Property references backing the lazily initialised bluetoothAdapter and bluetoothLeScanner
    public static final f[] delegatedProperties;

    static {
        // Order matters: index 0 holds the adapter reference and index 1 the scanner reference,
        // which stopScan reads.
        f[] properties = new f[2];
        n_2 adapterProperty = new n_2(r_2.a(BLEScanner.class), "bluetoothAdapter",
                "getBluetoothAdapter()Landroid/bluetooth/BluetoothAdapter;");
        s_2 reflectionFactory = r_2.a;
        // Throws NullPointerException if r_2.a is null, so class initialisation fails before
        // delegatedProperties is assigned.
        Objects.requireNonNull(reflectionFactory);
        properties[0] = adapterProperty;
        n_2 scannerProperty = new n_2(r_2.a(BLEScanner.class), "bluetoothLeScanner",
                "getBluetoothLeScanner()Landroid/bluetooth/le/BluetoothLeScanner;");
        Objects.requireNonNull(reflectionFactory);
        properties[1] = scannerProperty;
        delegatedProperties = properties;
    }

    @y(i_2.a.ON_DESTROY)
    public final void stopScan() {
        l1.f(this, "Stop LE scanning", null, 2);
        f leScannerProperty = delegatedProperties[1];
        throw null;
    }

    @Override
    public String e() {
        return l1.l(this);
    }
}
