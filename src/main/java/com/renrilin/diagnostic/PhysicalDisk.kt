package com.renrilin.diagnostic

/**
 * Disk data per Physical Drive.
 * Storage info returned:
 *  - disk partitions [diskPartitions] (logical drives)
 *  - disk model [model]
 *  - disk serial number [serialNumber]
 *  - disk total capacity [capacityBytes]
 *  - number of reads [readCount]
 *  - total of bytes read [bytesRead]
 *  - number of writes [writeCount]
 *  - total of bytes written [bytesWritten]
 *  - time spent reading and writing in millis [xferTimeMillis]
 *  - the current length of the disk queue [currentQueueLength]
 *
 * @param diskPartitions [DiskPartition] (logical drives)
 * @param model disk's model
 * @param serialNumber disk's serial number
 * @param capacityBytes disk capacity in bytes
 * @param readCount number of reads
 * @param bytesRead total of bytes read
 * @param writeCount number of writes
 * @param bytesWritten total of bytes written
 * @param xferTimeMillis time spent reading and writing in millis
 * @param currentQueueLength the current length of the disk queue
 */
data class PhysicalDisk(
    val model: String,
    val serialNumber: String,
    val capacityBytes: Long = 0L,
    val readCount: Long = 0L,
    val bytesRead: Long = 0L,
    val writeCount: Long = 0L,
    val bytesWritten: Long = 0L,
    val xferTimeMillis: Long = 0L,
    val currentQueueLength: Long = 0L,
    val diskPartitions: List<DiskPartition>
)
