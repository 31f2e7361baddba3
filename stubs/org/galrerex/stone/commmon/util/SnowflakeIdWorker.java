/*
 * Stand-in for the maker's common library (org.galrerex.stone.commmon), which no registry serves:
 * only the members that this project calls.
 * An id is 41 bits of milliseconds since EPOCH, 5 bits datacenter id, 5 bits worker id, 12 bits sequence.
 */
package org.galrerex.stone.commmon.util;

public class SnowflakeIdWorker {

    private static final long EPOCH = 1577836800000L; // 2020-01-01T00:00:00Z
    private static final long MAX_ID = 31L;
    private static final long SEQUENCE_MASK = 4095L;

    private final long workerId;
    private final long datacenterId;
    private long lastTimestamp = -1L;
    private long sequence = 0L;

    public SnowflakeIdWorker(long workerId, long datacenterId) {
        if (workerId < 0 || workerId > MAX_ID || datacenterId < 0 || datacenterId > MAX_ID) {
            throw new IllegalArgumentException("worker id and datacenter id must be between 0 and " + MAX_ID);
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    public synchronized long nextId() {
        long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp); // a clock set back keeps the last time
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            while (sequence == 0 && timestamp <= lastTimestamp) { // sequence used up: wait for the next millisecond
                timestamp = System.currentTimeMillis();
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << 22) | (datacenterId << 17) | (workerId << 12) | sequence;
    }
}
