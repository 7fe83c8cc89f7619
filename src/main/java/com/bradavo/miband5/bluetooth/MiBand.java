/*
 * Empty lifecycle observer that holds no state and defines no callbacks.
 */
package com.bradavo.miband5.bluetooth;

import androidx.lifecycle.LifecycleObserver;

public final class MiBand implements LifecycleObserver {
    public MiBand() {
        super();
    }
}
