/*
 * Keeps one process-wide filter processor handle shared by all registered objects. The first
 * registration stores the handle, later ones only add to the registered set, and unregistering
 * clears the handle once the set becomes empty.
 */
package com.renrilin.jna.mac;

import java.util.HashSet;
import java.util.Set;

public class MacC42FilterProcessor {

    private static C42FilterProcessor filterProcessor;

    private static Set<Object> registeredObjects = new HashSet<Object>();

    /**
     * Stores the Filter Processor if none is stored yet and records the hash code of the Object that wants to be
     * registered.
     */
    public static void registerWithFilterProcessor(C42FilterProcessor filterProcessor, Object objectToRegister) {
        if (MacC42FilterProcessor.filterProcessor == null) {
            MacC42FilterProcessor.filterProcessor = filterProcessor;
        }
        // The set stores the Integer hash code rather than the object, so objects with equal hash
        // codes count as a single registration.
        registeredObjects.add(objectToRegister.hashCode());
    }

    public static void unregisterFromFilterProcessor(Object objectToUnregister) {
        // Nothing is removed while no handle is stored.
        if (filterProcessor != null) {
            registeredObjects.remove(objectToUnregister.hashCode());
            if (registeredObjects.size() == 0) {
                filterProcessor = null;
            }
        }
    }

    public static boolean isRegisteredWithFilterProcesor(Object objectToCheck) {
        // Membership is checked by hash code, matching how registration records objects.
        if (registeredObjects.contains(objectToCheck.hashCode())) {
            return true;
        }
        return false;
    }

    public static C42FilterProcessor getFilterProcessor() {
        return filterProcessor;
    }
}
