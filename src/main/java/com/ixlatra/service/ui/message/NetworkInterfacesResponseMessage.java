/*
 * Collects one summary per java.net.NetworkInterface handed to add, each holding its name, display
 * name and a comma-joined address string. The result is read through getInterfaces.
 */
package com.ixlatra.service.ui.message;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkInterfacesResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = -935750064816217802L;

    /**
     * Its fields are set only by the enclosing add method; there are no setters.
     */
    public static class Interface implements Serializable {
        private static final long serialVersionUID = 1212221896358738098L;

        private String name;
        private String displayName;
        /**
         * Starts empty so the += in add works, and an interface with no addresses reports "".
         */
        private String addresses = "";

        public String getName() {
            return this.name;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public String getAddresses() {
            return this.addresses;
        }
    }

    /**
     * Final, so fromObject can only append to it and never replace it; copying into a non-empty
     * instance merges both lists, keeping duplicates.
     */
    final List<Interface> interfaces;

    public NetworkInterfacesResponseMessage() {
        this.interfaces = new ArrayList<Interface>();
    }

    public void add(NetworkInterface ni) {
        final Interface i = new Interface();
        i.name = ni.getName();
        // The display name is blanked when it only repeats the name, ignoring case. For example,
        // name "eth0" with display "ETH0" gives "".
        i.displayName = i.name.equalsIgnoreCase(ni.getDisplayName()) ? "" : ni.getDisplayName();

        String sep = "";
        final Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
        while (inetAddresses.hasMoreElements()) {
            final InetAddress addr = inetAddresses.nextElement();
            i.addresses += (sep + addr.getHostAddress());
            sep = ", ";
        }

        interfaces.add(i);
    }

    public List<Interface> getInterfaces() {
        return interfaces;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        NetworkInterfacesResponseMessage msg = (NetworkInterfacesResponseMessage) o;
        interfaces.addAll(msg.interfaces);
    }

}
