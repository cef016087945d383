package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.Archive42File;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.leveldb.BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator;
import com.renrilin.io.FileUtilityService;
import com.renrilin.protos.client.V3LocalStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * BackupSessionFileActivityQueue holds the FileActivity events of a backup session in a KeyValueStore.
 * 
 * This class is not itself a DB table, but rather manages two tables: the current set of files and the future set of
 * files. Entries are removed from the current queue as files are handled; entries whose lastMod is newer than the one
 * being removed are moved to the future queue. When the current queue is empty the two queues are swapped, otherwise
 * the future queue is flushed into the current queue.
 */
public class BackupSessionFileActivityQueue {

	private BackupSessionFileActivityVirtualTable currentQueue;
	private BackupSessionFileActivityVirtualTable futureQueue;
	protected static FileUtilityService fileUtilityService = new FileUtilityService();

	public BackupSessionFileActivityQueue(BackupSessionFileActivityVirtualTable currentQueue,
			BackupSessionFileActivityVirtualTable futureQueue) {
		this.currentQueue = currentQueue;
		this.futureQueue = futureQueue;
	}

	/**
	 * Empties both tables entry by entry. The future queue is cleared first.
	 */
	synchronized void clear() throws IOException {
		clearQueue(futureQueue);
		clearQueue(currentQueue);
	}

	private void clearQueue(BackupSessionFileActivityVirtualTable queue) throws IOException {
		// Records are deleted while this same iterator walks the table.
		try (BackupSessionFileActivityIterator iter = queue.iterator()) {
			iter.seekToFirst();
			while (iter.valid()) {
				try {
					Map.Entry<String, V3LocalStorage.FileActivityRecord> entry = iter.entry();
					String path = entry.getKey();
					queue.removeRecord(path);
				} finally {
					iter.next();
				}
			}
		}
	}

	/**
	 * Adds an event to the current queue.
	 */
	synchronized void offer(FileActivityEvent event) throws IOException {
		String path = event.getFilePath();
		V3LocalStorage.FileActivityRecord record = LocalStorageAdapter.toFileActivityRecord(event);
		addEventToCurrent(path, record);
	}

	/**
	 * Adds an event to the future queue.
	 */
	synchronized void offerFuture(FileActivityEvent event) throws IOException {
		String path = event.getFilePath();
		V3LocalStorage.FileActivityRecord record = LocalStorageAdapter.toFileActivityRecord(event);
		addEventToFuture(path, record);
	}

	private void addEventToCurrent(String path, V3LocalStorage.FileActivityRecord record) throws IOException {
		currentQueue.putRecord(path, record);
	}

	private void addEventToFuture(String path, V3LocalStorage.FileActivityRecord record) throws IOException {
		futureQueue.putRecord(path, record);
	}

	/**
	 * Method to flip the current and future queues if the current queue is empty
	 * 
	 * @return boolean if queue was flipped
	 */
	synchronized boolean flipOrFlushQueues() throws IOException {
		// Returns true only when the tables were swapped. Otherwise every future entry is copied
		// into current and false is returned.
		if (this.currentQueue.isEmpty()) {
			flipQueues();
			// signifies that the future and current queues did not contain any duplicate entries
			return true;
		}
		flushFutureToCurrent();
		return false;
	}

	/**
	 * Swaps the current queue and the future queue.
	 */
	private void flipQueues() {
		// Only the references are swapped. Each table keeps its own key prefix, so after a flip
		// the current role is held by the table created with the other state byte.
		BackupSessionFileActivityVirtualTable temp = this.currentQueue;
		this.currentQueue = this.futureQueue;
		this.futureQueue = temp;

	}

	/**
	 * Flushes the future queue events into the current queue.
	 */
	synchronized void flushFutureToCurrent() throws IOException {

		try (BackupSessionFileActivityIterator iter = futureQueue.iterator()) {
			iter.seekToFirst();
			while (iter.valid()) {
				try {
					Map.Entry<String, V3LocalStorage.FileActivityRecord> entry = iter.entry();
					String path = entry.getKey();

					// A path already in current is overwritten by the future record, so the future
					// version wins. The entry is then deleted from future.
					currentQueue.putRecord(path, entry.getValue());
					futureQueue.removeRecord(path);
				} finally {
					iter.next();
				}
			}
		}
	}

	/** Returns the first FileActivityEvent from the currentQueue.  Returns a special FinishedFilesEvent
	 * to signify that there are no more FileActivityEvents in the queue.
	 * @throws IOException 
	 */
	synchronized FileActivityEvent peekFirst() throws IOException {
		try (BackupSessionFileActivityIterator iter = currentQueue.iterator()) {
			iter.seekToFirst();

			// if iterator is not valid, there is no first entry, so return the special "finished" event
			if (!iter.valid()) {
				return new FinishedFilesEvent();
			}

			String path = iter.key();
			V3LocalStorage.FileActivityRecord record = iter.value();

			return LocalStorageAdapter.toFileActivityEvent(path, record);
		}
	}

	/**
	 * The caller owns the returned iterator and must close it. It is already positioned at the
	 * first entry.
	 */
	synchronized BackupSessionFileActivityIterator getIterator() throws IOException {
		BackupSessionFileActivityIterator rv = currentQueue.iterator();
		rv.seekToFirst();
		return rv;
	}

	/**
	 * Not synchronized, and it advances the caller's iterator past the returned entry. It keeps
	 * returning FinishedFilesEvent once the iterator is exhausted.
	 */
	static FileActivityEvent peekNext(BackupSessionFileActivityIterator iter) throws IOException {
		if (!iter.valid()) {
			return new FinishedFilesEvent();
		}
		String path = iter.key();
		V3LocalStorage.FileActivityRecord record = iter.value();
		iter.next();
		return LocalStorageAdapter.toFileActivityEvent(path, record);
	}

	synchronized long currentQueueSize() throws IOException {
		return currentQueue.size();
	}

	synchronized long combinedQueueSize() throws IOException {
		// A path present in both tables is counted twice.
		return futureQueue.size() + currentQueue.size();
	}

	/**
	 * A stored lastMod newer than the handled one means the file changed again, so it is kept in
	 * future. For example, stored 2000 and handled 1500 moves the entry to future; stored 1500
	 * just drops it. A missing path is a no-op apart from the delete.
	 */
	synchronized void removeEntry(String path, long lastModToRemove) throws IOException {

		V3LocalStorage.FileActivityRecord record = currentQueue.getRecord(path);
		// Add event to future queue if its lastMod is newer
		if (record != null && record.getLastMod() > lastModToRemove) {
			addEventToFuture(path, record);
		}
		// Always remove entry from current queue
		currentQueue.removeRecord(path);
	}

	synchronized void removeEntryFromFuture(String path) throws IOException {
		futureQueue.removeRecord(path);
	}

	synchronized FileActivityEvent getFileActivityEventFromCurrentQueue(String path) throws IOException {
		V3LocalStorage.FileActivityRecord record = currentQueue.getRecord(path);
		return (record == null) ? null : LocalStorageAdapter.toFileActivityEvent(path, record);
	}

	/**
	 * Not synchronized, so it dumps whichever tables hold the current and future roles at call
	 * time.
	 */
	public void dump(BackupSessionId backupSessionId, File dumpDir, Archive42File.DumpLevel dumpLevel)
			throws IOException {

		// Produces names like <planUid>_<destinationGuid>_fileactivity_current.csv.
		String current = String.format("%s_%s_fileactivity_current%s", backupSessionId.getPlanUid(),
				backupSessionId.getDestinationGuid(), ".csv");
		String future = String.format("%s_%s_fileactivity_future%s", backupSessionId.getPlanUid(),
				backupSessionId.getDestinationGuid(), ".csv");

		dumpToFile(currentQueue, fileUtilityService.newFile(dumpDir, current));
		dumpToFile(futureQueue, fileUtilityService.newFile(dumpDir, future));
	}

	private static void dumpToFile(BackupSessionFileActivityVirtualTable dumpable, File outputFile) throws IOException {
		try (OutputStream out = new BufferedOutputStream(fileUtilityService.newFileOutputStream(outputFile))) {
			dumpable.dump(out);
		}
	}

	synchronized FileActivityEvent getFileActivityEventFromFutureQueue(String path) throws IOException {
		V3LocalStorage.FileActivityRecord record = futureQueue.getRecord(path);
		return (record == null) ? null : LocalStorageAdapter.toFileActivityEvent(path, record);
	}

	// marker class to signify no more FileActivityEvents are in the queue
	public static class FinishedFilesEvent extends FileActivityEvent {
		/**
		 * Carries no path or type, and -1 for both numeric arguments.
		 */
		public FinishedFilesEvent() {
			super(null, null, -1L, -1L);
		}
	}

	public BackupSessionFileActivityVirtualTable getCurrentQueue() {
		return this.currentQueue;
	}

	public BackupSessionFileActivityVirtualTable getFutureQueue() {
		return this.futureQueue;
	}
}
