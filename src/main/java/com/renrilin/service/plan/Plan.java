/*
 * Holds a plan's identity and settings. The uid and type must be non-null, since Preconditions
 * throws NullPointerException otherwise. The creator uid and archive hash strategy version are
 * fixed at construction, while the name, data encryption key and source computer guid can be
 * changed later. The key is stored in DataKey form and converted to and from IArchiveKey at the
 * accessors. equals and hashCode cover every field, mutable ones included.
 */
package com.renrilin.service.plan;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.DataKey;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.PlanIdentifier;
import com.google.common.base.Preconditions;

import java.io.Serializable;

public class Plan implements PlanIdentifier, Serializable {

	private static final long serialVersionUID = -4058799144602880264L;
	private final PlanUid planUid;
	private final PlanType type;
	private final String creatorUid;
	private String name;
	/**
	 * Stored as a DataKey, not as the IArchiveKey the accessors use; the conversion happens in
	 * getDataEncryptionKey and setDataEncryptionKey.
	 */
	private DataKey dataEncryptionKey;
	private Long sourceComputerGuid;
	private final int archiveHashStrategyVersion;
	
	public Plan(PlanUid planUid, PlanType type, String creatorUid, int archiveHashStrategyVersion) {
		Preconditions.checkNotNull(planUid);
		Preconditions.checkNotNull(type);
		this.planUid = planUid;
		this.type = type;
		this.creatorUid = creatorUid;
		this.archiveHashStrategyVersion = archiveHashStrategyVersion;
	}

	public PlanUid getPlanUid() {
		return planUid;
	}

	public PlanType getType() {
		return type;
	}

	public String getCreatorUid() {
		return creatorUid;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public IArchiveKey getDataEncryptionKey() {
		// Converts the stored DataKey back to an IArchiveKey on each call.
		return DataKey.toArchiveKey(dataEncryptionKey);
	}
	
	public void setDataEncryptionKey(IArchiveKey dataEncryptionKey) {
		// Converts the given key to DataKey form before storing it.
		this.dataEncryptionKey = DataKey.fromArchiveKey(dataEncryptionKey);
	}

	public Long getSourceComputerGuid() {
		return sourceComputerGuid;
	}

	public void setSourceComputerGuid(Long sourceComputerGuid) {
		this.sourceComputerGuid = sourceComputerGuid;
	}
	
	public int getArchiveHashStrategyVersion() {
		return archiveHashStrategyVersion;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((planUid == null) ? 0 : planUid.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((creatorUid == null) ? 0 : creatorUid.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((dataEncryptionKey == null) ? 0 : dataEncryptionKey.hashCode());
		result = prime * result + ((sourceComputerGuid == null) ? 0 : sourceComputerGuid.hashCode());
		// Integer.valueOf(x).hashCode() equals x, so this adds the version number itself.
		result = prime * result + Integer.valueOf(archiveHashStrategyVersion).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Plan other = (Plan) obj;
		if (planUid == null) {
			if (other.planUid != null) return false;
		} else if (!planUid.equals(other.planUid)) return false;
		if (type == null) {
			if (other.type != null) return false;
		} else if (!type.equals(other.type)) return false;
		if (creatorUid == null) {
			if (other.creatorUid != null) return false;
		} else if (!creatorUid.equals(other.creatorUid)) return false;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		if (dataEncryptionKey == null) {
			if (other.dataEncryptionKey != null) return false;
		} else if (!dataEncryptionKey.equals(other.dataEncryptionKey)) return false;
		if (sourceComputerGuid == null) {
			if (other.sourceComputerGuid != null) return false;
		} else if (!sourceComputerGuid.equals(other.sourceComputerGuid)) return false;
		if (archiveHashStrategyVersion != other.archiveHashStrategyVersion) return false;
		return true;
	}

	@Override
	public String toString() {
		return "PlanModel [planUid=" + planUid + ", type=" + type + ", creatorUid=" + creatorUid + ", name=" + name
				+ ", dataEncryptionKey=" + dataEncryptionKey + ", sourceComputerGuid=" + sourceComputerGuid + 
				", archiveHashStrategyVersion=" + archiveHashStrategyVersion + "]";
	}
}
