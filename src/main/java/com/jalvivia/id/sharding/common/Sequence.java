/*
 * Generates 64-bit IDs by packing, from high bits to low: elapsed milliseconds since a fixed
 * epoch, business line, datacenter, worker, a per-millisecond counter, a reserved field left at 0,
 * and two bits taken from a mobile number. The constructor fixes the three node identifiers after
 * range checks. nextId then reads the clock, advances or resets the counter against lastTimestamp,
 * and ORs the shifted fields together. sequence and lastTimestamp are shared state, which is why
 * nextId is synchronized.
 */
package com.jalvivia.id.sharding.common;

/**
 * 功能：
 * 时间戳（左移25位）+业务线（3bit）+数据中心ID（2bit）+工作机器ID（8bit）+毫秒内计数（7bit）+保留位（3bit）+分表ID（2bit）
 */
public class Sequence {
    /**
     * Custom epoch in milliseconds, subtracted so the timestamp field above bit 25 holds only
     * elapsed time.
     */
    private final long twepoch = 1500048000000L;

    private final long bizLineIdBits = 3L;
    private final long workerIdBits = 8L;
    private final long datacenterIdBits = 2L;
    /**
     * -1L ^ (-1L << n) yields n one-bits, so these maxima are 7, 255 and 3.
     */
    private final long maxBizLineId = -1L ^ (-1L << bizLineIdBits);
    private final long maxWorkerId = -1L ^ (-1L << workerIdBits);
    private final long maxDatacenterId = -1L ^ (-1L << datacenterIdBits);
    private final long sequenceBits = 7L;
    private final long reserveIdBits = 3L;
    private final long shardingIdBits = 2L;

    /**
     * Each shift is the sum of the widths below that field: reserve at 2, sequence at 5, worker at
     * 12, datacenter at 20, business line at 22, timestamp at 25.
     */
    private final long reserveBitsShift = shardingIdBits;
    private final long sequenceBitsShift = shardingIdBits + reserveIdBits;
    private final long workerIdShift = shardingIdBits + reserveIdBits + sequenceBits;
    private final long datacenterIdShift = shardingIdBits + reserveIdBits + sequenceBits + workerIdBits;
    private final long bizLineIdShift = shardingIdBits + reserveIdBits + sequenceBits + workerIdBits + datacenterIdBits;
    private final long timestampLeftShift = shardingIdBits + reserveIdBits + sequenceBits + workerIdBits + datacenterIdBits + bizLineIdBits;
    /**
     * Equals 127, so the counter wraps to 0 after 128 IDs in one millisecond.
     */
    private final long sequenceMask = -1L ^ (-1L << sequenceBits);

    /** 业务线ID(0~7) */
    private long bizLineId;

    /** 工作机器ID(0~255) */
    private long workerId;

    /** 数据中心ID(0~3) */
    private long datacenterId;

    /** 毫秒内序列(0~127) */
    private long sequence = 0L;

    /** 保留(0~7) */
    private long reserveId = 0L;

    /** 上次生成ID的时间截 */
    private long lastTimestamp = -1L;


    /**
     * 构造函数
     *
     * @param bizLineId     业务线ID (0~7)
     * @param datacenterId  数据中心ID (0~3)
     * @param workerId      工作ID (0~255)
     */
    public Sequence(long bizLineId, long datacenterId, long workerId) {
        // Out-of-range values would overlap neighbouring fields after shifting, so they are
        // rejected here.
        if (bizLineId > maxBizLineId || bizLineId < 0) {
            throw new IllegalArgumentException(String.format("bizLine Id can't be greater than %d or less than 0", maxBizLineId));
        }
        if (datacenterId > maxDatacenterId || datacenterId < 0) {
            throw new IllegalArgumentException(String.format("datacenter Id can't be greater than %d or less than 0", maxDatacenterId));
        }
        if (workerId > maxWorkerId || workerId < 0) {
            throw new IllegalArgumentException(String.format("worker Id can't be greater than %d or less than 0", maxWorkerId));
        }
        this.bizLineId = bizLineId;
        this.datacenterId = datacenterId;
        this.workerId = workerId;
    }

    /**
     * 获得下一个ID (该方法是线程安全的)
     *
     * @return SnowflakeId
     */
    public synchronized long nextId(String mobile) {
        long timestamp = timeGen();

        //如果当前时间小于上一次ID生成的时间戳，说明系统时钟回退过，回退较小时等待，否则抛出异常
        if (timestamp < lastTimestamp) {
            long offset = lastTimestamp - timestamp;
            // A backward jump of up to 5 ms is waited out for twice the gap before the clock is
            // reread; for example, an offset of 3 waits 6 ms. A larger jump fails at once, so no
            // ID reuses an earlier timestamp.
            if (offset <= 5) {
                try {
                    wait(offset << 1);
                    timestamp = timeGen();
                    if (timestamp < lastTimestamp) {
                        throw new RuntimeException(String.format("Clock moved backwards.  Refusing to generate id for %d milliseconds", offset));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                throw new RuntimeException(String.format("Clock moved backwards.  Refusing to generate id for %d milliseconds", offset));
            }
        }

        //如果是同一时间生成的，则进行毫秒内序列
        if (lastTimestamp == timestamp) {
            // The masked increment turns 127 into 0, which marks this millisecond as exhausted and
            // sends the call spinning to the next one.
            sequence = (sequence + 1) & sequenceMask;
            //毫秒内序列溢出
            if (sequence == 0) {
                //阻塞到下一个毫秒,获得新的时间戳
                timestamp = nextMillis(lastTimestamp);
            }
        }
        //时间戳改变，毫秒内序列重置
        else {
            // A new millisecond restarts the counter at 0.
            sequence = 0L;
        }

        //上次生成ID的时间截
        lastTimestamp = timestamp;

        // The sharding field is the mobile number's value mod 4, read as its last two binary
        // digits; for example, 13800138001 ends in 01, giving 1. mobile must parse as a long other
        // than 0 or 1, because those give a one-digit binary string and the substring call throws.
        String shardingIdBin = Long.toBinaryString(Long.parseLong(mobile));
        int shardingIdBinLength = shardingIdBin.length();
        long shardingId = Long.parseLong(shardingIdBin.substring(shardingIdBinLength-2, shardingIdBinLength), 2);
        //移位并通过或运算拼到一起组成64位的ID
        return ((timestamp - twepoch) << timestampLeftShift)
                | (bizLineId << bizLineIdShift)
                | (datacenterId << datacenterIdShift)
                | (workerId << workerIdShift)
                | (sequence << sequenceBitsShift)
                | (reserveId << reserveBitsShift)
                | shardingId;
    }

    /**
     * 阻塞到下一个毫秒，直到获得新的时间戳
     *
     * @param lastTimestamp 上次生成ID的时间截
     * @return 当前时间戳
     */
    protected long nextMillis(long lastTimestamp) {
        long timestamp = timeGen();
        // Busy-spins without sleeping, while nextId still holds the lock, until the clock passes
        // lastTimestamp.
        while (timestamp <= lastTimestamp) {
            timestamp = timeGen();
        }
        return timestamp;
    }

    /**
     * 返回当前时间
     * @return 当前时间戳
     */
    protected long timeGen() {
        // Protected so a subclass can substitute the clock; every timestamp, including those in
        // the wait and spin checks, comes from here.
        return SystemClock.now();
    }
}
