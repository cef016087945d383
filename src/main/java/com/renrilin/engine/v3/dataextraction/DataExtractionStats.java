/*
 * Collects engine-wide data extraction counters in one aggregator group named DES, logged at an
 * interval taken from a property. Callers report blocks and bytes, each processed directory, file
 * or delete, and each failed extraction. Every directory, file or delete also counts as one
 * version and feeds the versions-per-second rate.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDefault;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.stats.C42StatAggregator;

import static com.renrilin.utils.stats.C42Stat.averageRate;
import static com.renrilin.utils.stats.C42Stat.sum;

class DataExtractionStats {
	private final C42StatAggregator stats = new C42StatAggregator();

	private interface Group {
		String DataExtraction = "DES";
	}

	private interface Stat {
		String NUM_VERSIONS = "versions";
		String NUM_VERSIONS_PER_SEC = "versions/s";
		String NUM_MEGABYTES = "MB";
		String NUM_MEGABITS_PER_SEC = "Mbps";
		String NUM_DIRECTORIES = "directories";
		String NUM_FILES = "files";
		String NUM_DELETES = "deletes";
		String NUM_BLOCKS = "blocks";
		String NUM_ERRORS = "errors";
	}

	/**
	 * The interval is read once in the constructor, which is why a change needs a restart; the
	 * default is 300000 ms, or 60000 ms on dev and test clusters.
	 */
	@PropertyContainer
	public static class Config {
		@Property(
				name = "c42.data.extraction.stats.log.interval.ms",
				defaultValue = "300000",
				requiresRestart = true
		)
		@PropertyDefault(
				cluster = PropertyDefault.Cluster.DEV_AND_TEST,
				defaultValue = "60000"
		)
		@PropertyDescription("Logging interval for the DataExtraction stats that show the overall engine processing rate.")
		static final LongProperty DesLogIterval = LongProperty.create();
	}

	DataExtractionStats() {
		// Each stat name passed to update elsewhere in this class is registered here under the
		// same group, together with whether it is summed or averaged as a rate.
		stats.addGroup(Group.DataExtraction, Config.DesLogIterval.getValueAsPrimitive(),
				sum(Stat.NUM_MEGABYTES),
				averageRate(Stat.NUM_MEGABITS_PER_SEC, 1000L),
				sum(Stat.NUM_BLOCKS),
				sum(Stat.NUM_VERSIONS),
				averageRate(Stat.NUM_VERSIONS_PER_SEC, 1000L),
				sum(Stat.NUM_DIRECTORIES),
				sum(Stat.NUM_FILES),
				sum(Stat.NUM_DELETES),
				sum(Stat.NUM_ERRORS)
		);
	}

	public void onBytesProcessed(int numBlocks, long numBytes) {
		this.stats.update(Group.DataExtraction, Stat.NUM_BLOCKS, numBlocks);
		// Megabytes use binary units and megabits use decimal ones: 2,097,152 bytes adds 2.0 to MB
		// and 16.777216 to the Mbps rate.
		double megabytes = (double) numBytes / 1024 /1024;
		this.stats.update(Group.DataExtraction, Stat.NUM_MEGABYTES, megabytes);
		double megabits = (double) numBytes * 8 / 1000 / 1000;
		this.stats.update(Group.DataExtraction, Stat.NUM_MEGABITS_PER_SEC, megabits);
	}

	public void onDirectoryProcessed() {
		// Each processed item counts once as a version, once toward the versions-per-second rate
		// and once in the counter for its own kind.
		this.stats.update(Group.DataExtraction, Stat.NUM_VERSIONS, 1);
		this.stats.update(Group.DataExtraction, Stat.NUM_VERSIONS_PER_SEC, 1);
		this.stats.update(Group.DataExtraction, Stat.NUM_DIRECTORIES, 1);
	}

	public void onFileProcessed() {
		this.stats.update(Group.DataExtraction, Stat.NUM_VERSIONS, 1);
		this.stats.update(Group.DataExtraction, Stat.NUM_VERSIONS_PER_SEC, 1);
		this.stats.update(Group.DataExtraction, Stat.NUM_FILES, 1);
	}

	public void onDeleteProcessed() {
		this.stats.update(Group.DataExtraction, Stat.NUM_VERSIONS, 1);
		this.stats.update(Group.DataExtraction, Stat.NUM_VERSIONS_PER_SEC, 1);
		this.stats.update(Group.DataExtraction, Stat.NUM_DELETES, 1);
	}

	public void onExtractionError() {
		// Errors are counted on their own and do not add a version.
		this.stats.update(Group.DataExtraction, Stat.NUM_ERRORS, 1);
	}

}
