package com.renrilin.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.SetupApi;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.nio.Buffer;
import java.util.Arrays;
import java.util.List;

public interface SetupApi2 extends SetupApi {
    /**
     * Loaded with W32APIOptions.DEFAULT_OPTIONS. Its type and function mappers decide how String
     * arguments such as deviceInstanceId are passed to the native functions.
     */
    public static final SetupApi2 INSTANCE = Native.loadLibrary("setupapi", SetupApi2.class,
        W32APIOptions.DEFAULT_OPTIONS);

    /**
     * This Win32 error code marks the end of an enumeration, not a failure.
     */
    public static final int ERROR_NO_MORE_ITEMS = 259;

    public static final int SPDRP_DEVICEDESC = 0x00000000;
    public static final int SPDRP_MFG = 0x0000000B;
    public static final int SPDRP_FRIENDLYNAME = 0x0000000C;
    public static final int SPDRP_BUSTYPEGUID = 0x00000013;

    /**
     * Hardware ID, a string array that contains the hardware IDs.
     */
    public static final int SPDRP_HARDWAREID = 0x1;

    /**
     * Class GUID, an optional GUID that uniquely identifies a device setup class.
     */
    public static final int SPDRP_CLASSGUID = 0x00000008;

    /**
     * Device Type, a ULONG value containing the device type in the FILE_DEVICE_*
     * values defined in Ntddstor.h.
     */
    public static final int SPDRP_DEVTYPE = 0x00000019;

    /**
     * Enumerator Name, a string containing the bus name of the enumerator under
     * which the devinst was enumerated.
     */
    public static final int SPDRP_ENUMERATOR_NAME = 0x00000016;

    /**
     * Legacy bus type, an optional ULONG containing the InterfaceType (see Wdm.h
     * for definition) of the earliest legacy bus on the devnode representing the
     * device.
     */
    public static final int SPDRP_LEGACYBUSTYPE = 0x00000014;

    /**
     * Location Information, a string set by the bus driver, that may be used to
     * identify the location of the device on the bus.  (locationstring from
     * IRP_MN_QUERY_ID)
     */
    public static final int SPDRP_LOCATION_INFORMATION = 0x0000000D;

    /**
     * Location paths, a string array describing the location of the device.
     */
    public static final int SPDRP_LOCATION_PATHS = 0x00000023;

    /**
     * PDO (Physical Device Object) name, the name of the device's PDO.  Can be
     * used to open the PDO for direct access.
     */
    public static final int SPDRP_PHYSICAL_DEVICE_OBJECT_NAME = 0x0000000E;

    public enum RemovalPolicy {
        UNKNOWN("0"), CM_REMOVAL_POLICY_EXPECT_NO_REMOVAL("1"), CM_REMOVAL_POLICY_EXPECT_ORDERLY_REMOVAL("2"), CM_REMOVAL_POLICY_EXPECT_SURPRISE_REMOVAL(
            "3");

        private RemovalPolicy(String cmRemovalPolicy) {
            value = cmRemovalPolicy;
        }

        /**
         * Matches case-insensitively against "0" to "3". A null or any other string yields
         * UNKNOWN.
         */
        public static RemovalPolicy fromString(String value) {
            for (RemovalPolicy policy : RemovalPolicy.values()) {
                if (policy.value.equalsIgnoreCase(value)) {
                    return policy;
                }
            }

            return UNKNOWN;
        }

        public String getValue() {
            return value;
        }

        /**
         * Only the two policies that expect removal count as removable. UNKNOWN and no-removal
         * both return false.
         */
        public boolean isRemovable() {
            return (this == CM_REMOVAL_POLICY_EXPECT_ORDERLY_REMOVAL || this == CM_REMOVAL_POLICY_EXPECT_SURPRISE_REMOVAL);
        }

        private String value;
    }

    /**
     * These are the same codes as the RemovalPolicy strings, so keep both in step.
     */
    public static final int CM_REMOVAL_POLICY_EXPECT_NO_REMOVAL = 1;
    public static final int CM_REMOVAL_POLICY_EXPECT_ORDERLY_REMOVAL = 2;
    public static final int CM_REMOVAL_POLICY_EXPECT_SURPRISE_REMOVAL = 3;

    
    public class SP_DEVICE_INTERFACE_DETAIL_DATA extends Structure {

        public int cbSize;
        public char[] devicePath = new char[1];

        public SP_DEVICE_INTERFACE_DETAIL_DATA(Pointer buffer, int bufSize) {
           super(buffer, ALIGN_NONE);
           // Only a 64-bit JVM gets padding. A 32-bit JVM keeps ALIGN_NONE, which gives the packed
           // header size.
           if ( is64Bit() ) {
        	   setAlignType (ALIGN_MSVC);
           }

           // cbSize is taken before devicePath is resized, while the array still holds one char,
           // so it measures only the fixed header: 6 bytes with no alignment, or 8 with MSVC
           // alignment on a 64-bit JVM. Moving this below the resize would make it count the whole
           // buffer.
           cbSize = size();
           // bufSize is in bytes. For example, 100 bytes gives (100 - 4) / 2 = 48 chars. An odd
           // leftover byte is dropped, and a bufSize below 4 makes the array length negative.
           devicePath = new char[(bufSize - 4)/2]; // 4 bytes for cbSize, bytes/2 because each char is two bytes
        }
        @Override
        protected List<String> getFieldOrder() {
           return Arrays.asList(new String[] { "cbSize", "devicePath" });
        }
        
	    /**
	     * Returns true only when the JVM reports a 64-bit data model. This alone picks the
	     * alignment in the constructor.
	     */
	    public boolean is64Bit() { 
	    	String model = System.getProperty("sun.arch.data.model");
	    	return model.equals("64");
	    }
     }
    
    WinNT.HANDLE SetupDiCreateDeviceInfoList(Guid.GUID classGuid, WinNT.HANDLE hwndParent);

    boolean SetupDiOpenDeviceInfo(WinNT.HANDLE deviceInfoSet, String deviceInstanceId, WinNT.HANDLE hwndParent, int openFlags,
        SetupApi.SP_DEVINFO_DATA deviceInfoData);

    boolean SetupDiOpenDeviceInterface(WinNT.HANDLE deviceInfoSet, String devicePath, int openFlags,
        SetupApi.SP_DEVICE_INTERFACE_DATA deviceInterfaceData);    
    
    boolean SetupDiGetDeviceInstanceId(WinNT.HANDLE deviceInfoSet, SetupApi.SP_DEVINFO_DATA deviceInfoData, Pointer deviceInstanceId,
        int deviceInstanceIdSize, IntByReference requiredSize);

    boolean SetupDiGetDeviceRegistryProperty(WinNT.HANDLE deviceInfoSet, SetupApi.SP_DEVINFO_DATA deviceInfoData,
        int property, Pointer PropertyRegDataType, Buffer PropertyBuffer, int PropertyBufferSize, Pointer RequiredSize);

    /**
     * Device interface class GUID for volumes.
     */
    public static final Guid.GUID GUID_DEVINTERFACE_VOLUME = new Guid.GUID("53F5630D-B6BF-11D0-94F2-00A0C91EFB8B");

    /**
     * Device interface class GUID for disks.
     */
    public static final Guid.GUID GUID_DEVINTERFACE_DISK = new Guid.GUID("53F56307-B6BF-11D0-94F2-00A0C91EFB8B");

}
