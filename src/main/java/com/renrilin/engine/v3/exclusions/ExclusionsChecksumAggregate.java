/*
 * Bundles the exclusion digests for the system, the host system and each plan's user exclusions
 * into one immutable value that is compared field by field. A plan with no recorded user digest
 * reads as the shared UNDEFINED null digest. emptyChecksumAggregate fills every slot with that
 * same value.
 */
package com.renrilin.engine.v3.exclusions;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.keys.PlanUid;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the digests of the system, host system and per-plan user exclusions.
 */
public class ExclusionsChecksumAggregate {

  private final SHA256Value systemExcludesDigest;
  private final SHA256Value hostSystemExcludesDigest;
  /**
   * Keys are plan uids, and a plan missing from this map is reported as UNDEFINED rather than
   * null.
   */
  private final Map<PlanUid, SHA256Value> userExcludesDigests;

  /**
   * This entry is null Sha256 and signifies that it's not defined
   */ 
  public static final SHA256Value UNDEFINED = SHA256Value.createNull();

  public ExclusionsChecksumAggregate(
      SHA256Value systemExcludesDigest,
      SHA256Value hostSystemExcludesDigest,
      Map<PlanUid, SHA256Value> userExcludesDigests) {
    this.systemExcludesDigest = Objects.requireNonNull(systemExcludesDigest);
    this.hostSystemExcludesDigest = Objects.requireNonNull(hostSystemExcludesDigest);
    // ImmutableMap.copyOf takes a snapshot, so later changes to the caller's map do not reach this
    // aggregate; it also rejects null keys or values.
    this.userExcludesDigests = ImmutableMap.copyOf(Objects.requireNonNull(userExcludesDigests));
  }

  public SHA256Value getSystemExcludesDigest() {
    return systemExcludesDigest;
  }

  public SHA256Value getHostSystemExcludesDigest() {
    return hostSystemExcludesDigest;
  }

  public SHA256Value getUserExcludesDigest(PlanUid planUid) {
    // The copied map cannot hold null values, so this returns either the stored digest or
    // UNDEFINED and never null.
    return userExcludesDigests.getOrDefault(planUid, UNDEFINED);
  }

  public static ExclusionsChecksumAggregate emptyChecksumAggregate() {
    return new ExclusionsChecksumAggregate(UNDEFINED, UNDEFINED, Collections.emptyMap());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExclusionsChecksumAggregate that = (ExclusionsChecksumAggregate) o;
    // Aggregates are equal only when both digests and the whole per-plan map match, so two empty
    // aggregates are equal.
    return Objects.equals(systemExcludesDigest, that.systemExcludesDigest) &&
        Objects.equals(hostSystemExcludesDigest, that.hostSystemExcludesDigest) &&
        Objects.equals(userExcludesDigests, that.userExcludesDigests);
  }

  @Override
  public int hashCode() {
    return Objects.hash(systemExcludesDigest, hostSystemExcludesDigest, userExcludesDigests);
  }
}
