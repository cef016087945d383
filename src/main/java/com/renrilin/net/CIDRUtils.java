package com.renrilin.net;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A network in CIDR notation ("10.1.0.0/16", "fd00::/8") and whether addresses fall in it.
 */
public class CIDRUtils {

    private final BigInteger start;
    private final BigInteger end;
    private final int length;

    public CIDRUtils(String cidr) {
        int slash = cidr.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("Not a CIDR network: " + cidr);
        }
        final byte[] base;
        final int prefix;
        try {
            base = InetAddress.getByName(cidr.substring(0, slash).trim()).getAddress();
            prefix = Integer.parseInt(cidr.substring(slash + 1).trim());
        } catch (UnknownHostException | NumberFormatException e) {
            throw new IllegalArgumentException("Not a CIDR network: " + cidr, e);
        }
        int bits = base.length * 8;
        if (prefix < 0 || prefix > bits) {
            throw new IllegalArgumentException("Bad prefix length in " + cidr);
        }
        BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
        BigInteger ip = new BigInteger(1, base);
        this.start = ip.andNot(hostMask);
        this.end = start.or(hostMask);
        this.length = base.length;
    }

    public boolean isInRange(String address) throws UnknownHostException {
        byte[] bytes = InetAddressUtil.getAddressBytes(address);
        if (bytes.length != length) {
            return false;
        }
        BigInteger ip = new BigInteger(1, bytes);
        return ip.compareTo(start) >= 0 && ip.compareTo(end) <= 0;
    }
}
