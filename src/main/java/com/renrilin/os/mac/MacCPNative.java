/*
 * JNA mapping for native battery state, charge level and a network-info handle checked for
 * low-data use.
 */
package com.renrilin.os.mac;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

public interface MacCPNative extends Library {
    boolean isRunningOnBattery();
    int batteryCharge();
    Pointer cp_network_info_create();
    boolean cp_network_info_is_low_data_network(Pointer p);
    void cp_network_info_free(Pointer p);
}
