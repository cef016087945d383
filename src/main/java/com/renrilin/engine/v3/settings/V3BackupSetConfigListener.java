/*
 * Ties one plan to an IBackupSetConfigListener. Each typed handleEvent overload forwards its
 * config change event together with the stored PlanUid. The generic IEvent entry point instead
 * hands the event to a Listener built around this object.
 */
package com.renrilin.engine.v3.settings;

import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.engine.v3.event.internal.IBackupSetConfigListener;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.keys.PlanUid;

import java.util.Objects;

/**
 * Relays backup set config change events to an IBackupSetConfigListener, together with this listener's PlanUid.
 */
public class V3BackupSetConfigListener implements IListener {
    private final PlanUid planUid;
    private final IBackupSetConfigListener configListener;
    private final IListener eventHandler;

    public V3BackupSetConfigListener(PlanUid planUid, IBackupSetConfigListener configListener) {
        // Nulls are rejected here at construction, so the handlers never forward a null plan or
        // call a null target.
        this.planUid = Objects.requireNonNull(planUid);
        this.configListener = Objects.requireNonNull(configListener);
        this.eventHandler = new Listener(this);
    }

    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
        configListener.handleEvent(event, planUid);
    }

    public void handleEvent(BackupPathsConfig.Events.UserExcludesModifiedEvent event) {
        configListener.handleEvent(event, planUid);
    }

    public void handleEvent(RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent event) {
        configListener.handleEvent(event, planUid);
    }

    public void handleEvent(BackupSetConfig.Events.ScanTimeModifiedEvent event) {
        configListener.handleEvent(event, planUid);
    }

    public void handleEvent(BackupSetConfig.Events.BackupRunWindowModifiedEvent event) {
        configListener.handleEvent(event, planUid);
    }

    /**
     * Java picks an overload by the argument's static type. A caller holding only an IEvent
     * therefore reaches this method, not the typed ones, even when the event's class matches one
     * of them.
     */
    @Override
    public void handleEvent(IEvent event) {
        eventHandler.handleEvent(event);
    }
}
