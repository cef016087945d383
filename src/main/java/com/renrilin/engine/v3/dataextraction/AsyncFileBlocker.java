package com.renrilin.engine.v3.dataextraction;

import com.renrilin.backup.handler.ReadOnlyFileStreamer;
import com.renrilin.backup.input.IInputFile;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Stopwatch;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;

/**
 * The AsyncFileBlocker is similar to the BackupFileBlocker:
 * 
 * <pre>
 *   The {@code BackupFileBlocker} is a class used to partition a single file's data into
 *   fixed-size blocks that can be iterated upon using a standard iterator that can be sent
 *   to an existing {@code FileProcessor} that can push blocks of a file to the backup engine,
 *   for a given {@code FileBackupSource}, while taking a Rabin checksum tranformation of the file's
 *   contents as well. For a given {@code FileBackupSource} inProgress in an active backup set session, this outputs N
 *   blocks, each of which is sent to a destination honoring the {@code FileBackupDestination} specified
 * </pre>
 * 
 * Extended here for:
 * 
 * <pre>
 * - Resource Control:  ensuring that the VM doesn't get swamped by reading of many large files
 * - Background Processing: read the file in a separate thread and provide blocks via a queue to the main thread.
 *       this is the first step in the process of reading, processing, and uploading of file data
 * </pre>
 * 
 * 
 *         see BackupFileBlocker
 */
public class AsyncFileBlocker implements AutoCloseable {

	// five minutes with no work means I need to abort
	private static final long TIMEOUT_MS = 1000 * 60 * 5;
	private static Logger log = LoggerFactory.getLogger(AsyncFileBlocker.class, "V3E::");

	private final int blockSize;
	private final AtomicLong position = new AtomicLong();
	private final Stopwatch pollStopwatch;
	private final Stopwatch offerStopwatch;
	private final ArrayBlockingQueue<FileBlock> blockQueue;
	private final ExecutorService threadService;
	private final IInputFile inputFile;
	private final AtomicLong getNextBlockWait;
	private final AtomicLong queueFullWait;

	private final ReadOnlyFileStreamer fileStreamer;
	private final AtomicBoolean complete;
	private final AtomicBoolean started;
	private final AtomicBoolean closed;
	private final int maxBlocksInQueue;

	@GuardedBy("this")
	private Throwable error;

	/**
	 * Builds with a single-thread {@link ExecutorService}.
	 */
	public AsyncFileBlocker(IInputFile inputFile, int blockSize, int maxBlocksAllowedInQueue) throws IOException {
		this(inputFile, blockSize, maxBlocksAllowedInQueue, Executors.newSingleThreadExecutor(
				new ThreadFactoryBuilder().setNameFormat("AsyncFileBlocker-%d").setDaemon(true).build()));
	}

	public AsyncFileBlocker(IInputFile inputFile, int blockSize, int maxBlocksAllowedInQueue,
			ExecutorService threadService) throws IOException {
		log.trace("constructing AsyncFileBlocker for {}", inputFile);
		this.getNextBlockWait = new AtomicLong(0L);
		this.queueFullWait = new AtomicLong(0L);
		this.complete = new AtomicBoolean(false);
		this.started = new AtomicBoolean(false);
		this.closed = new AtomicBoolean(false);
		this.error = null;
		this.blockSize = blockSize;
		this.maxBlocksInQueue = maxBlocksAllowedInQueue;
		this.threadService = Objects.requireNonNull(threadService);
		// Capacity bounds memory to maxBlocksAllowedInQueue blocks of blockSize bytes each.
		// ArrayBlockingQueue throws IllegalArgumentException when the capacity is below 1.
		this.blockQueue = new ArrayBlockingQueue<FileBlock>(maxBlocksInQueue, false);
		this.inputFile = Objects.requireNonNull(inputFile);
		this.pollStopwatch = new Stopwatch();
		this.offerStopwatch = new Stopwatch();
		this.fileStreamer = new ReadOnlyFileStreamer(inputFile);
		log.trace("constructed AsyncFileBlocker for {}", this.inputFile);
	}

	public void start() {
		// Only the first call submits the reader task. Later calls just log, so a blocker cannot
		// be reused.
		if (started.compareAndSet(false, true)) {
			threadService.execute(this::readFileThreadProc);
		} else {
			log.warn("cannot restart file blocker");
		}
	}

	@Override
	public void close() throws IOException {
		if (closed.compareAndSet(false, true)) {
			// Setting complete makes the reader stop at its next check. Draining frees a reader
			// blocked in offer, and the end marker then wakes a consumer blocked in poll.
			complete.compareAndSet(false, true);
			blockQueue.drainTo(new ArrayList<>());
			try {
				blockQueue.offer(new EndMarkerBlock(), TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				setError(e);
			}
			// The streamer is closed last. A read already in progress may then fail, but the
			// reader's catch ignores that because complete is already set.
			fileStreamer.close();
		}
	}

	public Optional<FileBlock> getNextBlock() {
		// After close, an error or a consumed end marker, this returns empty without waiting on
		// the queue.
		if (isComplete()) {
			return Optional.empty();
		}

		pollStopwatch.reset();

		Optional<FileBlock> block = Optional.empty();
		try {
			FileBlock queueBlock = blockQueue.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
			if (queueBlock != null) {
				block = Optional.of(queueBlock);
			} else {
				// No block for five minutes is treated as an error, which makes isComplete true
				// and ends the caller's loop.
				setError(new TimeoutException("There was a timeout while waiting for the next block of the file."));
			}
		} catch (InterruptedException e) {
			setError(e);
		}

		getNextBlockWait.addAndGet(pollStopwatch.stop());

		// The end marker is consumed here and reported as empty, so callers only ever see data
		// blocks.
		if (block.isPresent() && block.get() instanceof EndMarkerBlock) {
			complete.compareAndSet(false, true);
			return Optional.empty();
		}
		return block;
	}

	/**
	 * Used to determine if no more blocks will be available from {@link #getNextBlock()}.
	 * <p>
	 * There are 3 conditions which let this return true:
	 * <ol>
	 * <li>{@link #close()} was called</li>
	 * <li>There is an error</li>
	 * <li>There are no more blocks to read (determined by EndMarkerBlock)</li>
	 * </ol>
	 * <p>
	 * This triggers resource cleanup within {@link #readFileThreadProc()}
	 *
	 * <p>
	 * This is a bit kooky with the {@code blockQueue.isEmpty()} check but that's because calling {@link #getNextBlock()} triggers the
	 * EndMarkerBlocks detection to set complete, but that only sets it after the endMarkerBlock is polled from the queue. If, prior to that,
	 * a call to this is made, it would cause the thread to be closed prematurely. Thus, along with checking complete, we check the
	 * blockQueue's emptyness.
	 */
	public boolean isComplete() {
		return (complete.get() && blockQueue.isEmpty()) || closed.get() || isError();
	}

	public boolean isClosed() {
		return closed.get();
	}

	public synchronized boolean isError() {
		return error != null;
	}

	public synchronized Throwable getError() {
		return error;
	}

	public long getTotalGetBlockWaitTime() {
		return getNextBlockWait.get();
	}

	public long getTotalQueueFullWait() {
		return queueFullWait.get();
	}

	/**
	 * A later error replaces any earlier one.
	 */
	private synchronized void setError(Throwable t) {
		this.error = t;
		// this ensures that the main-thread know's we're done.
		complete.compareAndSet(false, true);
	}

	@Override
	public String toString() {
		return "AsyncFileBlocker [positionInFile=" + position.get() + ", complete=" + complete + ", started=" + started + ", error=" + error
				+ ", getNextBlockWait=" + getNextBlockWait + ", queueFullWait=" + queueFullWait + ", path=" + inputFile
				+ ", maxBlocksAllowedInQueue=" + maxBlocksInQueue + ", blockSize=" + blockSize + "]";
	}

	/**
	 * This is run in the "AsyncFileBlocker" thread from the executor service. This thing basically just reads bytes and shoves them onto the
	 * {@link #blockQueue}.
	 * <p>
	 * only the main-thread can call {@link #close()}, so if we detect we are complete, we don't do anything other than return
	 */
	private void readFileThreadProc() {
		log.trace("reading bytes for {}", inputFile);
		try {
			// One buffer is reused for every read. enqueueBlock copies only the n bytes read, so a
			// short final read of 10 bytes queues a 10-byte block, and later reads cannot change
			// blocks already queued.
			byte b[] = new byte[blockSize];
			int n;
			// The stop flags are checked before each read, so close or an error halts reading at
			// the next block boundary.
			while (!shouldStopReadingFile() && (n = fileStreamer.read(b)) != -1) {
				enqueueBlock(b, n);
			}

			if (!shouldStopReadingFile()) { // don't put the end block if we are finishing for some other reason
				// add the end marker so we'll know we're done.
				blockQueue.offer(new EndMarkerBlock(), TIMEOUT_MS, TimeUnit.MILLISECONDS);
			}

		} catch (IOException | InterruptedException ex) {
			if (!complete.get()) { // only if we're supposed to be doing work.
				setError(ex);
				// tell anybody who may be sitting there waiting on our queue that we are done because of error.
				try {
					blockQueue.offer(new EndMarkerBlock(), TIMEOUT_MS, TimeUnit.MILLISECONDS);
				} catch (Exception ex2) {
					log.warn("unable to add EndMarkerBlock for error, responding to {}", ex, ex2);
				}
			}
		}
	}

	/**
	 * called from a different thread
	 */
	private synchronized boolean shouldStopReadingFile() {
		return complete.get() || closed.get() || isError();
	}

	private void enqueueBlock(byte[] data, int numBytes) throws InterruptedException, IOException {
		// The position advances before the offer, so a block whose offer times out is still
		// counted in toString.
		position.getAndAdd(numBytes);
		offerStopwatch.reset();
		FileBlock fileBlock = new FileBlock(Arrays.copyOf(data, numBytes));
		// A queue that stays full for five minutes means the consumer has stopped taking blocks.
		// The IOException reaches the reader's catch, which records it as the error.
		if (!blockQueue.offer(fileBlock, TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
			throw new IOException("timed out enqueuing blocks from file " + inputFile);
		}
		// Only waits that ended in a successful offer are added.
		queueFullWait.addAndGet(offerStopwatch.stop());
	}

	public static class FileBlock {

		private final byte[] bytes;

		public FileBlock(final byte[] bytes) {
			this.bytes = bytes;
		}

		/**
		 * Returns the stored array itself, not a copy.
		 */
		public byte[] getBytes() {
			return bytes;
		}

		public int getByteCount() {
			return this.bytes.length;
		}

		@Override
		public String toString() {
			return "FileBlock [byteCount=" + getByteCount() + "]";
		}
	}

	/**
	 * dropped a block indicating end of data
	 */
	public static class EndMarkerBlock extends FileBlock {

		public EndMarkerBlock() {
			super(ByteArray.EMPTY_ARRAY);
		}
	}
}
