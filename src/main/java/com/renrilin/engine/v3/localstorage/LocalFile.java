/*
 * Holds the recorded state of one local file: modification time, length, type, a metadata
 * checksum, a deleted-event flag, and two maps of backup session tags keyed by session id, one for
 * inclusion and one for exclusion. Instances are made only through Builder.build, which checks
 * required fields and the length rule for deleted entries, and toBuilder copies an instance back
 * into a fresh builder for edits. After construction the tag maps change through package-private
 * add and remove methods and the checksum through updateAndGetIsMetadataChanged, so equals and
 * hashCode results can change over an instance's life.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.MetadataChecksum;
import com.renrilin.protos.client.V3LocalStorage;
import com.renrilin.transport.FileType;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Live View of a locally existing file  
 */
public class LocalFile {
	private final long lastModified;
	private final long length;
	private final FileType fileType;
	
	/**
	 * Each map holds at most one tag per session id, since every add is a put that replaces the
	 * earlier tag for that session.
	 */
	private final Map<BackupSessionId, BackupSessionTag> backupSessionTags;
	private final Map<BackupSessionId, BackupSessionTag> backupSessionExcludeTags;
	
	private MetadataChecksum metadataChecksum;
	private final boolean isDeletedEvent;
	
	private LocalFile(Builder builder) {
		this.lastModified = Objects.requireNonNullElse(builder.lastModified, 0L).longValue();
		// Unboxes the builder's Long; validate has already rejected a null length, so this cannot
		// throw.
		this.length = builder.length;
		this.fileType = builder.fileType;
		
		this.backupSessionTags = builder.backupSessionTags;
		this.backupSessionExcludeTags = builder.backupSessionExcludeTags;
		
		// The builder starts with ByteString.EMPTY and ignores null, so a non-null byte string
		// always reaches MetadataChecksum here.
		this.metadataChecksum = new MetadataChecksum(builder.metadataChecksum);
		this.isDeletedEvent = builder.isDeletedEvent;
	}
	
	
	public long getLastModified() {
		return lastModified;
	}

	public long getLength() {
		return length;
	}

	public FileType getFileType() {
		return fileType;
	}
	
	public MetadataChecksum getMetadataChecksum() {
		return metadataChecksum; 
	}
	
	public ByteString getMetadataChecksumByteString() {
		return metadataChecksum.getChecksum();
	}
	
	public boolean updateAndGetIsMetadataChanged(File sourceFile) throws IOException {
		// Delegates to the held MetadataChecksum, so any change it records shows through
		// getMetadataChecksum and affects equals and hashCode; an IOException propagates
		// unchanged.
		return metadataChecksum.updateAndGetIsChanged(sourceFile);
	}

	/** returns a collection of all the session tags for this file */
	public Collection<BackupSessionTag> getSessionTags() {
		// Returns the map's values view rather than a copy, so later tag changes on this file show
		// through it.
		return backupSessionTags.values();
	}
	/** returns a session tag for a given backup session id or null*/
	BackupSessionTag getSessionTag(BackupSessionId backupSessionId) {
		return backupSessionTags.get(backupSessionId);
	}
	/** associates this file with a given backup session and data Sync uid */
	void addSessionTag(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
		backupSessionTags.put(backupSessionId, BackupSessionTag.of(backupSessionId, dataSyncUid));
	}
	/** removes this file from a given backup session */
	void removeSessionTag(BackupSessionId backupSessionId) {
		backupSessionTags.remove(backupSessionId);
	}

	/** returns a collection of all the session exclude tags for this file */
	public Collection<BackupSessionTag> getSessionExcludeTags() {
		return backupSessionExcludeTags.values();
	}
	/** excludes this file from a given backup session and data Sync uid */
	void addSessionExcludeTag(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
		backupSessionExcludeTags.put(backupSessionId, BackupSessionTag.of(backupSessionId, dataSyncUid));
	}
	/** removes a exclusion from a given backup session */
	void removeSessionExcludeTag(BackupSessionId backupSessionId) {
		backupSessionExcludeTags.remove(backupSessionId);
	}

	/** What do we show in LFV? Abstract away the code */
	public static boolean isTrackedInLFV(FileType fileType) {
		// FILE, DIR, SYMLINK, WIN_NDS and MAC_RSRC give true and every other type gives false; a
		// null type throws NullPointerException from the switch.
		switch(fileType) {
		case FILE:
		case DIR:
		case SYMLINK:
		case WIN_NDS:
		case MAC_RSRC:
			return true;
		default:
			return false;
		}
	}


	public boolean isDeletedEvent() {
		return isDeletedEvent;
	}


	/** starts a builder initialized with the current contents of this entry */
	public Builder toBuilder() {
		Builder rv = new Builder();
		rv.lastModified = lastModified;
		rv.length = length;
		rv.fileType = fileType;
		// putAll copies the entries into the builder's own new maps, so adding or removing tags on
		// the builder leaves this file's maps untouched.
		rv.backupSessionTags.putAll(backupSessionTags);
		rv.backupSessionExcludeTags.putAll(backupSessionExcludeTags);
		// Copies the checksum bytes into a new ByteString so the builder holds no reference to
		// this file's MetadataChecksum, which can still be updated later.
		rv.metadataChecksum = ByteString.copyFrom(metadataChecksum.getChecksum().toByteArray());
		rv.isDeletedEvent = isDeletedEvent;
		return rv;
	}

	public boolean isTagged(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
		// A tag counts only if one exists for the session and it carries the same DataSyncUid; a
		// tag for that session with another uid gives false.
		BackupSessionTag backupSessionTag = backupSessionTags.get(backupSessionId);
		return backupSessionTag != null && backupSessionTag.getDataSyncUid().equals(dataSyncUid);
	}

	public boolean isTaggedExcluded(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
		BackupSessionTag backupSessionExcludeTag = backupSessionExcludeTags.get(backupSessionId);
		return backupSessionExcludeTag != null && backupSessionExcludeTag.getDataSyncUid().equals(dataSyncUid);
	}
	
	@Override
	public String toString() {
		return "LocalFile [lastModified=" + lastModified + ", length=" + length + ", fileType=" + fileType
				+ ", metadataChecksum=" + metadataChecksum + ", isDeletedEvent=" + isDeletedEvent
				+ ", backupSessionTags=" + backupSessionTags + ", backupSessionExcludeTags=" + backupSessionExcludeTags + "]";
	}


	@Override
	public int hashCode() {
		// Includes the mutable tag maps and checksum, so an instance used as a hash key must not
		// be changed while stored.
		return Objects.hash(lastModified, length, fileType, backupSessionTags, backupSessionExcludeTags, metadataChecksum, isDeletedEvent);
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {return true;}
		if (obj == null || getClass() != obj.getClass()) {return false;}
		LocalFile other = (LocalFile) obj;
		return lastModified == other.lastModified && length == other.length && isDeletedEvent == other.isDeletedEvent && fileType == other.fileType &&
				Objects.equals(backupSessionTags, other.backupSessionTags) && Objects.equals(backupSessionExcludeTags, other.backupSessionExcludeTags) &&
				Objects.equals(metadataChecksum, other.metadataChecksum);
	}


	public static class Builder {
		/**
		 * Fields are boxed so validate can tell unset values from zero; only lastModified, length
		 * and fileType are required.
		 */
		private Long lastModified;
		private Long length;
		private FileType fileType;
		private final Map<BackupSessionId, BackupSessionTag> backupSessionTags;
		private final Map<BackupSessionId, BackupSessionTag> backupSessionExcludeTags;
		private ByteString metadataChecksum;
		private boolean isDeletedEvent = false;
		
		public Builder() {
			backupSessionTags = new HashMap<>();
			backupSessionExcludeTags = new HashMap<>();
			metadataChecksum = ByteString.EMPTY;
		}

		public Builder lastModified(long lastModified) {
			this.lastModified = lastModified;
			return this;
		}

		public Builder length(long length) {
			this.length = length;
			return this;
		}

		public Builder fileType(FileType fileType) {
			this.fileType = fileType;
			return this;
		}

		public Builder metadataChecksum(ByteString checksum) {
			// A null checksum is ignored, leaving the previous value, which is ByteString.EMPTY
			// for a new builder.
			if(checksum != null) {
				this.metadataChecksum = checksum;
			}
			return this;
		}

		public Builder addSessionTag(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
			return addSessionTag(BackupSessionTag.of(backupSessionId, dataSyncUid));
		}
		
		public Builder addSessionTag(BackupSessionTag tag) {
			this.backupSessionTags.put(tag.getBackupSessionId(), tag);
			return this;
		}
		
		/**
		 * Clears only the include tags; exclude tags are kept.
		 */
		public Builder clearSessionTags() {
			this.backupSessionTags.clear();
			return this;
		}

		public Builder addSessionTag(V3LocalStorage.BackupSessionTagRecord tagRecord) {
			var tag = BackupSessionTag.of(tagRecord);
			return addSessionTag(tag);
		}

		public Builder addSessionExcludeTag(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
			return addSessionExcludeTag(BackupSessionTag.of(backupSessionId, dataSyncUid));
		}
		
		public Builder addSessionExcludeTag(BackupSessionTag tag) {
			this.backupSessionExcludeTags.put(tag.getBackupSessionId(), tag);
			return this;
		}
		
		public Builder addSessionExcludeTag(V3LocalStorage.BackupSessionTagRecord tagRecord) {
			var tag = BackupSessionTag.of(tagRecord);
			return addSessionExcludeTag(tag);
		}
		
		public Builder isDeletedEvent(boolean isDeletedEvent) {
			this.isDeletedEvent = isDeletedEvent;
			return this;
		}
		
		public LocalFile build() {
			// Validation runs first, so an invalid builder throws and no LocalFile is created.
			validate();
			return new LocalFile(this);
		}

		private void validate() {
			// A missing lastModified throws IllegalArgumentException, while a missing length or
			// fileType throws NullPointerException, as Guava's checkArgument and checkNotNull do.
			Preconditions.checkArgument(lastModified != null, "lastModified may not be null");			
			Preconditions.checkNotNull(length, "length may not be null");
			Preconditions.checkNotNull(fileType, "fileType may not be null");
			
			// deleted files shouldn't have a positive length
			if(isDeletedEvent) {
				// For example a deleted event with length 5 fails here, while length 0 or -1
				// passes.
				Preconditions.checkArgument(length <= 0);
			}
			
			// and a negative length is only allowed for deleted files
			if(length < 0) {
				// Taken together, length -1 is accepted only with isDeletedEvent set, and a live
				// file needs a length of zero or more.
				Preconditions.checkArgument(isDeletedEvent);
			}
		}
	}
}
