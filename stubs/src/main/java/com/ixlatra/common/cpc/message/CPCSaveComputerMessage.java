// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;

/**
 * Asks the authority to save a destination computer.
 */
public class CPCSaveComputerMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private Computer computer;

    public CPCSaveComputerMessage() {
    }

    public CPCSaveComputerMessage(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return computer;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[computer=" + computer + "]";
    }
}
