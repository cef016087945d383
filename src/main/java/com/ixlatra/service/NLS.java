/*
 * Groups string keys for localized messages by area, as nested interfaces of constants.
 */
package com.ixlatra.service;

public interface NLS {
    interface Global {
        String LOCALES = ".locales";
    }
    
    interface SecurityKey {
        String TYPE = "SecurityKey.Type.";
    }
    
    /**
     * GUID_CHANGED and GUID_SET are passed to HistoryLogger.info by IdentityInfo.setGuid, with the
     * old and new GUID, or only the new one, as arguments.
     */
    interface History {
        String CPCDEAUTHORIZECOMPUTERMESSAGE = "History.CPCDeauthorizeComputerMessage";
        String SECURITYKEYCHANGED = "History.securityKeyChanged";
        String SECURITYKEYTYPEUPGRADED = "History.securityKeyTypeUpgraded";
        String SECURITY_KEY_PASSWORD_CHANGED = "History.securityKeyPasswordChanged";
        String SECURITY_KEY_QA_CHANGED = "History.securityKeyQuestionAnswerChanged";
        String GUID_CHANGED= "History.guidChanged";
        String GUID_SET= "History.guidSet";
        String START_USING_DESTINATION= "History.UseDestination.start";
        String STOP_USING_DESTINATION= "History.UseDestination.stop";        
    }

    interface Settings {
        interface Backup {
            String DEFAULTBACKUPSETNAME = "Settings.Backup.defaultBackupSetName";
        }
    }
}
