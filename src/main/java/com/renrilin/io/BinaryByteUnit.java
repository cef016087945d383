package com.renrilin.io;

import java.math.BigInteger;

/**
 * Byte units in powers of 1024.
 */
public enum BinaryByteUnit {
    BYTE(0), KILOBYTE(1), MEGABYTE(2), GIGABYTE(3), TERABYTE(4);

    private final BigInteger bytesPerUnit;

    BinaryByteUnit(int power) {
        this.bytesPerUnit = BigInteger.valueOf(1024).pow(power);
    }

    /**
     * Takes any whole number, so Java longs and Kotlin ints both fit.
     */
    public BigInteger asBytes(Number amount) {
        return bytesPerUnit.multiply(BigInteger.valueOf(amount.longValue()));
    }
}
