/*
 * Checks rules that run without servers: sharding factors taken from the last two binary digits,
 * the argument bounds of Sequence, and how DoubleBufferQueue behaves with an empty callback and
 * with a refilling one.
 */
package com.jalvivia.id;

import com.jalvivia.exception.common.ApplicationException;
import com.jalvivia.id.sequence.common.CallBack;
import com.jalvivia.id.sequence.common.DoubleBufferQueue;
import com.jalvivia.id.sharding.common.Sequence;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * 不依赖数据库与zookeeper的规则
 */
public class IdCenterRulesTest {

    @Test
    public void shardingFactorIsLastTwoBinaryDigits() {
        // 7 is 111 in binary, so the factor is 11.
        assertEquals("11", IdCenterUtil.getShardingFactorByUserId(7L));
        // 13800138001 = ...01
        assertEquals("01", IdCenterUtil.getShardingFactorByMobile("13800138001"));
    }

    @Test
    public void sequenceRejectsOutOfRangeIdsAndCarriesMobileFactor() {
        // Each argument has its own bound: 8, 4 and 256 are one past the largest accepted values,
        // and negatives are rejected too.
        assertThrows(IllegalArgumentException.class, () -> new Sequence(8, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Sequence(0, 4, 0));
        assertThrows(IllegalArgumentException.class, () -> new Sequence(0, 0, 256));
        assertThrows(IllegalArgumentException.class, () -> new Sequence(-1, 0, 0));

        Sequence sequence = new Sequence(7, 3, 255);
        // 13800138002 divided by 4 leaves 2, which must sit in the id's low two bits.
        assertEquals(2L, sequence.nextId("13800138002") & 3);
    }

    @Test
    public void doubleBufferQueueFailsWhenNothingIsSupplied() {
        DoubleBufferQueue queue = new DoubleBufferQueue(new CallBack() {
            @Override
            public void call(DoubleBufferQueue doubleQueue, String bizCode) {
            }

            @Override
            public String getBizCode() {
                return "EMPTY";
            }
        });
        // The callback offers nothing, so poll has no number to hand out and must throw.
        assertThrows(ApplicationException.class, queue::poll);
    }

    @Test
    public void doubleBufferQueueHandsOutRefilledSegmentsInOrder() {
        DoubleBufferQueue queue = new DoubleBufferQueue(new CallBack() {
            // Kept across calls, so each refill continues from the previous one.
            private long maxId = 0;

            @Override
            public void call(DoubleBufferQueue doubleQueue, String bizCode) {
                // 每次补充一段 3 个号
                for (int i = 0; i < 3; i++) {
                    doubleQueue.offer(++maxId);
                }
            }

            @Override
            public String getBizCode() {
                return "SEGMENT";
            }
        });
        // Seven polls need three refills of three (1-3, 4-6, 7-9), and the numbers must come out
        // in order across segment boundaries.
        for (long expected = 1; expected <= 7; expected++) {
            assertEquals(expected, queue.poll().longValue());
        }
    }
}
