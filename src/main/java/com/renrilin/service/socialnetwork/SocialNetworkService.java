package com.renrilin.service.socialnetwork;

import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;

/**
 * Tracks whether a social-network updater is currently running.
 */
@AuthScope
public class SocialNetworkService extends AbstractIdleService implements IAuthorizedService {

  @PropertyContainer
  static private class Config {
    /**
     * Seconds, default 300. Changes take effect without a restart.
     */
    @Property(
      name = "c42.socialNetwork.awaitUpdateCompletion.timeout.seconds",
      defaultValue = "300",
      requiresRestart = false
    )
    @PropertyDescription("Max amount .")
    final static TimeProperty AWAIT_UPDATE_COMPLETION_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);
  };

  /**
   * Counts the updaters in progress. Terminating it on shutdown puts the phaser into
   * a permissive state.
   *
   * UpdateInProgressPhaserMonitor:
   * - starts with the number of unarrived parties equals 0
   * - if an updater thread calls 'startUpdater' it increments the parties counter.
   * - on updater thread's termination, the 'deregister' will decrement the counter back.
   */
  private final Phaser updaterInProgressPhaser = new Phaser() {
    @Override
    protected boolean onAdvance(int phase, int registeredParties) {
      return false;
    }
  };

  public SocialNetworkService() {
  }

  @Override
  protected void startUp() throws Exception {
  }

  @Override
  protected void shutDown() throws Exception {
    // After termination, register and arrive calls have no effect, so monitors opened or closed
    // later no longer change the count.
    updaterInProgressPhaser.forceTermination();
  }

  /**
   * Starts updater context. While context is alive:
   *   - isUpdaterRunning() returns 'true'
   * On close(), context deregisters itself from the social-network monitoring phaser.
   */
  public AutoCloseable startUpdater() {
    // The caller must close the result, best with try-with-resources. An unclosed monitor keeps
    // isUpdaterRunning true.
    return new UpdateInProgressPhaserMonitor(updaterInProgressPhaser);
  }

  /** Returns `true` if updater thread is currently running. */
  public boolean isUpdaterRunning() {
    // Each open monitor is a registered party that only leaves by deregistering. For example, two
    // opened and one closed leaves 1, so this returns true.
    return updaterInProgressPhaser.getUnarrivedParties() != 0;
  }

  // ==========================================================
  //
  //  PRIVATE IMPLEMENTATION
  //
  // ==========================================================

  private static class UpdateInProgressPhaserMonitor implements AutoCloseable {
    final Phaser phaser;

    public UpdateInProgressPhaserMonitor(Phaser phaser) {
      this.phaser = phaser;
      this.phaser.register();
    }

    @Override
    public void close()
      throws Exception
    {
      // Close once per monitor. A second call removes another monitor's registration, or throws
      // IllegalStateException when no party remains.
      this.phaser.arriveAndDeregister();
    }
  }
}
