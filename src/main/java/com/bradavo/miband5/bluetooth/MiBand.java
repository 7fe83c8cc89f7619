package com.bradavo.miband5.bluetooth;

import j.p.o_2;

public final class MiBand implements o_2 {
    public MiBand() {
        super();
    }
}
