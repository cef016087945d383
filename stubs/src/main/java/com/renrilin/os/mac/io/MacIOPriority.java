// Stand-in for the vendor's macOS I/O policy binding, written from its callers: the I/O policies of setiopolicy(3) that the config can name.
package com.renrilin.os.mac.io;

public enum MacIOPriority {
    DEFAULT, IMPORTANT, PASSIVE, THROTTLE, UTILITY, STANDARD
}
