package com.mitavex.vhservice;

import java.net.NetworkInterface;

public class Utils {

    /**
     * Returns the MAC address of the named interface as "AA:BB:CC:DD:EE:FF", or "" when the
     * interface does not exist or has no hardware address.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder buf = new StringBuilder();
            for (byte b : mac) {
                if (buf.length() > 0) {
                    buf.append(':');
                }
                buf.append(String.format("%02X", b));
            }
            return buf.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
