/*
 * Declares the DeviceIoControl codes, bus type numbers and structure layouts needed to query a
 * storage device's properties and a disk's length from Java through JNA. STORAGE_PROPERTY_QUERY is
 * the input layout for IOCTL_STORAGE_QUERY_PROPERTY. STORAGE_DESCRIPTOR_HEADER and
 * STORAGE_DEVICE_DESCRIPTOR are layouts for reading that call's output, and GET_LENGTH_INFORMATION
 * is the output of IOCTL_DISK_GET_LENGTH_INFO. Each structure's Pointer constructor maps the Java
 * fields over native memory and reads it in at once.
 */
package com.renrilin.jna.platform.win32;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winioctl;

import java.util.Arrays;
import java.util.List;

/**
 * Interface to define more defs in addition to what the base Winioctl interface includes.
 */
public interface Winioctl2 extends Winioctl {
    /**
     * Queries storage device or adapter properties.
     */
    public static final int IOCTL_STORAGE_QUERY_PROPERTY = 0x002D1400;
    /**
     * The output buffer for this code is a GET_LENGTH_INFORMATION.
     */
    public static final int IOCTL_DISK_GET_LENGTH_INFO = 0x0007405C;
    
    /**
     * Enum for types of busses to which device may be attached.
     */
    public static final int BusTypeUnknown = 0x00;
    public static final int BusTypeScsi = 0x1;
    public static final int BusTypeAtapi = 0x2;
    public static final int BusTypeAta = 0x3;
    public static final int BusType1394 = 0x4;
    public static final int BusTypeSsa = 0x5;
    public static final int BusTypeFibre = 0x6;
    public static final int BusTypeUsb = 0x7;
    public static final int BusTypeRAID = 0x8;
    public static final int BusTypeiScsi = 0x9;
    public static final int BusTypeSas = 0xA;
    public static final int BusTypeSata = 0xB;
    public static final int BusTypeSd = 0xC;
    public static final int BusTypeMmc = 0xD;
    public static final int BusTypeVirtual = 0xE;
    public static final int BusTypeFileBackedVirtual = 0xF;
    public static final int BusTypeSpaces = 0x10;
    public static final int BusTypeNvme = 0x11;
    public static final int BusTypeSCM = 0x12;
    public static final int BusTypeUfs = 0x13;
    /**
     * BusTypeMax and BusTypeReserved come after the last bus value listed here, so a BusType at or
     * above BusTypeMax names none of the buses above.
     */
    public static final int BusTypeMax = 0x14;
    public static final int BusTypeReserved = 0x15;

    /**
     * Query structure
     */

    public static class STORAGE_PROPERTY_QUERY extends Structure {
        /**
         * The ByReference subclasses let JNA pass these structures as pointers where a native
         * signature expects a pointer, not an inline copy.
         */
        public static class ByReference extends STORAGE_PROPERTY_QUERY implements Structure.ByReference {
            public ByReference() {
                super();
            }
            public ByReference(Pointer memory) {
                super(memory);
            }
        }

        public STORAGE_PROPERTY_QUERY() {
            super();
        }

        /**
         * read() runs here so the fields hold the native values as soon as the object exists; the
         * ByReference(Pointer) constructors reach this path through super(memory).
         */
        public STORAGE_PROPERTY_QUERY(Pointer memory) {
        	super(memory);
            read();
        }
        
        public int PropertyId; // STORAGE_PROPERTY_ID
        public int QueryType; // STORAGE_QUERY_TYPE
        /**
         * A one-byte placeholder for a variable-length trailing array; under default alignment the
         * structure is 4 + 4 + 1 = 9 bytes, padded to 12.
         */
        public byte [] AdditionalParameters = new byte[1]; // UCHAR array

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("PropertyId", "QueryType", "AdditionalParameters");
        }
       
    }

    /**
     * Storage Device Descriptor.
     */
    public static class STORAGE_DEVICE_DESCRIPTOR extends Structure {
        public static class ByReference extends STORAGE_DEVICE_DESCRIPTOR implements Structure.ByReference {
            public ByReference() {
                super();
            }
            public ByReference(Pointer memory) {
                super(memory);
            }
        }

        public STORAGE_DEVICE_DESCRIPTOR() {
            // ALIGN_NONE packs fields with no padding: the four byte fields fill offsets 8 to 11,
            // BusType lands at 28 and RawDeviceProperties at 36, for a size of 37 bytes.
            super(ALIGN_NONE);
        }
        public STORAGE_DEVICE_DESCRIPTOR(Pointer memory) {
        	// Pass memory holding at least the fixed part of the descriptor, because read() copies
        	// every declared field from it, including the one placeholder byte.
        	super(memory, ALIGN_NONE);
            read();
        }
            
        public int Version;
        public int Size;
        public byte DeviceType;
        public byte DeviceTypeModifier;
        public byte RemovableMedia;
        public byte CommandQueueing;
        /**
         * These offsets count bytes from the start of the descriptor memory, not from any field,
         * so strings must be read through the original Pointer.
         */
        public int VendorIdOffset;
        public int ProductIdOffset;
        public int ProductRevisionOffset;
        public int SerialNumberOffset;
        public int BusType;
        public int RawPropertiesLength;
        /**
         * Only one byte is mapped; RawPropertiesLength gives the real count, and any further bytes
         * must be read from the backing Pointer.
         */
        public byte [] RawDeviceProperties = new byte[1];
            
        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                "Version",
                "Size",
                "DeviceType",
                "DeviceTypeModifier",
                "RemovableMedia",
                "CommandQueueing",
                "VendorIdOffset",
                "ProductIdOffset",
                "ProductRevisionOffset",
                "SerialNumberOffset",
                "BusType",
                "RawPropertiesLength",
                "RawDeviceProperties"
            );
        }
    }

    /**
     * STORAGE_DESCRIPTOR_HEADER
     */
    public static class STORAGE_DESCRIPTOR_HEADER extends Structure {
        public static class ByReference extends STORAGE_DESCRIPTOR_HEADER implements Structure.ByReference {
            public ByReference() {
                super();
            }
            public ByReference(Pointer memory) {
                super(memory);
            }
        }
        
        public STORAGE_DESCRIPTOR_HEADER() {
            super();
        }
        
        public STORAGE_DESCRIPTOR_HEADER(Pointer memory) {
        	super(memory);
            read();
        }
        
        public int Version;
        /**
         * Size reports how many bytes the full descriptor needs, which lets a caller size a buffer
         * before asking for the full STORAGE_DEVICE_DESCRIPTOR.
         */
        public int Size;

        @Override
        protected List<String> getFieldOrder() {       
            return Arrays.asList(
                "Version",
                "Size"
            );
        }
    }

    /**
     * GET_LENGTH_INFORMATION
     */
    public static class GET_LENGTH_INFORMATION extends Structure {
        public static class ByReference extends GET_LENGTH_INFORMATION implements Structure.ByReference {
            public ByReference() {
                super();
            }
            public ByReference(Pointer memory) {
                super(memory);
            }
        }
        
        public GET_LENGTH_INFORMATION() {
            super();
        }
        
        public GET_LENGTH_INFORMATION(Pointer memory) {
        	super(memory);
            read();
        }
         
        /**
         * A 64-bit signed count of the disk's length in bytes.
         */
        public WinNT.LARGE_INTEGER Length;
        
        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("Length");
        }
        
    }
}
