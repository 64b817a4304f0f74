/*
 * Hands out sequence numbers from a read queue while a write queue holds the next prefetched
 * batch. When the read queue runs dry, poll and peek swap the two queues, and the callback refills
 * the one just emptied, which is now the write queue.
 */
package com.jalvivia.id.sequence.common;

import com.jalvivia.exception.common.ApplicationException;

import java.util.LinkedList;
import java.util.Queue;

public class DoubleBufferQueue {

    private Queue<Long> readQueue = new LinkedList<>();

    private Queue<Long> writeQueue = new LinkedList<>();

    private CallBack callBack;

    public DoubleBufferQueue(CallBack callBack) {
        this.callBack = callBack;
    }

    public void offer(Long val) {
        writeQueue.offer(val);
    }

    public synchronized Long poll() {
        Long sequenceNo = readQueue.poll();
        int count = 0;
        // From two empty queues, the first swap only fetches into the write queue, so the second
        // swap is what makes ids readable; after three swaps without an id the call fails.
        while (sequenceNo == null && count < 3) {
            swap();
            sequenceNo = readQueue.poll();
            count++;
        }
        if (sequenceNo == null) {
            throw new ApplicationException(callBack.getBizCode() + " 序号生成失败");
        }
        return sequenceNo;
    }

    public synchronized void peek() {
        Long sequenceNo = readQueue.peek();
        int count = 0;
        while (sequenceNo == null && count < 3) {
            swap();
            sequenceNo = readQueue.peek();
            count++;
        }
        if (sequenceNo == null) {
            throw new ApplicationException(callBack.getBizCode() + " 序号生成失败");
        }
    }

    public void swap() {
        if (readQueue.isEmpty()) {
            Queue<Long> temp = readQueue;
            readQueue = writeQueue;
            writeQueue = temp;
            callBack.call(this, callBack.getBizCode());
        }
    }
}
