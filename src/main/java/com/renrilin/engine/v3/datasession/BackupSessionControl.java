/*
 * Extends Control with a query for why a backup session should stop.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.io.Control;

interface BackupSessionControl extends Control {

    RunnerResult.StopReason checkStopReason();
}
