/*
 * Holds the path-selection hash and timestamp of the last successful traversal, either of which
 * may be absent, and renders them as JSON. emptyInstance has both absent, and equals and hashCode
 * compare the two optionals.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.diag.JsonUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class EngineLFVTraversalData {
	/**
	 * Each null argument is wrapped as an empty optional, so neither getter returns null.
	 */
	public EngineLFVTraversalData(@Nullable final MD5Value lastSuccessPathSelectionHash,
	    @Nullable final Long lastSuccessTimestamp) {
		super();
		this.lastSuccessPathSelectionHash = Optional.ofNullable(lastSuccessPathSelectionHash);
		this.lastSuccessTimestamp = Optional.ofNullable(lastSuccessTimestamp);
	}

	public static EngineLFVTraversalData emptyInstance() {
		return new EngineLFVTraversalData(null, null);
	}

	public Optional<MD5Value> getLastSuccessPathSelectionHash() {
		return lastSuccessPathSelectionHash;
	}

	public Optional<Long> getLastSuccessTimestamp() {
		return lastSuccessTimestamp;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final EngineLFVTraversalData that = (EngineLFVTraversalData) obj;
		return Objects.equals(this.lastSuccessPathSelectionHash, that.lastSuccessPathSelectionHash) &&
				Objects.equals(this.lastSuccessTimestamp, that.lastSuccessTimestamp);
	}

	@Override
	public int hashCode() {
		return Objects.hash(lastSuccessPathSelectionHash, lastSuccessTimestamp);
	}

	@Override
	public String toString() {
		return "EngineLFVTraversalData [lastSuccessPathSelectionHash=" + lastSuccessPathSelectionHash
		    + ", lastSuccessTimestamp=" + lastSuccessTimestamp + "]";
	}

	/**
	 * Each field is read once into a local, and the lambdas use only those locals. Absent values
	 * are left out rather than written as null, so an empty instance gives an empty JSON object.
	 * The timestamp is turned into a Date, so it is read as epoch milliseconds.
	 */
	public JsonElement toJson() {
		// make snapshots
		final Optional<MD5Value> lastSuccessPathSelectionHashSnap = this.lastSuccessPathSelectionHash;
		final Optional<Long> lastSuccessTimestampSnap = this.lastSuccessTimestamp;
		final JsonObject jsonObject = new JsonObject();
		lastSuccessPathSelectionHashSnap.ifPresent(s -> jsonObject.addProperty("PathSelectionMetaHash", s.toString()));
		lastSuccessTimestampSnap.ifPresent(s -> jsonObject.add("TimeStamp", JsonUtil.toJson(new Date(s))));
		return jsonObject;
	}

	/**
	 * Empty when no successful path-selection hash is known.
	 */
	private Optional<MD5Value> lastSuccessPathSelectionHash;

	private Optional<Long> lastSuccessTimestamp;
}
