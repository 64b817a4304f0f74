/*
 * Maps each business code to a double-buffered queue of ids and serves numbers from it. init loads
 * every code from the DAO and gives each queue a callback that fetches the next segment and
 * enqueues its ids. It then warms each queue, so the first requests need no database fetch.
 * getSequenceNo only looks up the queue by name and polls it, so codes added to storage after init
 * are unknown.
 */
package com.jalvivia.id.sequence.service;

import com.jalvivia.exception.common.ApplicationException;
import com.jalvivia.id.sequence.common.BizCode;
import com.jalvivia.id.sequence.common.BizIdEntity;
import com.jalvivia.id.sequence.common.CallBack;
import com.jalvivia.id.sequence.common.DoubleBufferQueue;
import com.jalvivia.id.sequence.dao.SequenceDao;
import com.jalvivia.log.factory.LogFactory;
import com.jalvivia.log.interfaces.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * id生成器实现类
 */
public class SequenceServiceImpl implements SequenceService {
    private static Log logger = LogFactory.getLog(SequenceServiceImpl.class);
    /**
     * Static, so every instance shares the same queues; keyed by the name that BizCode returns.
     */
    private static ConcurrentMap<String, DoubleBufferQueue> bizCodeMap = new ConcurrentHashMap<>();
    private static volatile boolean init = false;
    private SequenceDao sequenceDao;

    public SequenceDao getSequenceDao() {
        return sequenceDao;
    }

    public void setSequenceDao(SequenceDao sequenceDao) {
        this.sequenceDao = sequenceDao;
    }

    @Override
    public Long getSequenceNo(BizCode bizCode) {
        DoubleBufferQueue doubleQueue = bizCodeMap.get(bizCode.getName());
        if (doubleQueue == null) {
            logger.error("bizCode 不存在:" + bizCode);
            throw new ApplicationException("bizCode 不存在:" + bizCode);
        }
        return doubleQueue.poll();
    }


    private void init() {
        List<BizIdEntity> bizIdEntities = sequenceDao.ListSequenceNo();
        if (bizIdEntities != null) {
            for (final BizIdEntity bizIdEntity : bizIdEntities) {
                // A duplicated code in the list replaces the earlier queue for that code.
                bizCodeMap.put(bizIdEntity.getBizCode(), new DoubleBufferQueue(new CallBack() {
                    @Override
                    public void call(DoubleBufferQueue queue, String bizCode) {
                        BizIdEntity bizIdEntity = sequenceDao.getSequenceNo(bizCode);
                        if (bizIdEntity != null) {
                            long offset = bizIdEntity.getOffset();
                            long maxId = bizIdEntity.getMaxId();
                            // The segment is the last offset ids ending at maxId: maxId 2000 and
                            // offset 1000 give 1001 to 2000. An offset of 0 yields no ids, so poll
                            // fails after its retries.
                            long toUsedId = maxId - (offset - 1);
                            logger.info("bizCode:{} offset:{} toUsedId:{}", bizCode, offset, toUsedId);
                            for (long i = toUsedId; i <= maxId; i++) {
                                queue.offer(i);
                            }
                        }
                    }

                    @Override
                    public String getBizCode() {
                        return bizIdEntity.getBizCode();
                    }
                }));
            }
        }
        for (Iterator<Map.Entry<String, DoubleBufferQueue>> iterator = bizCodeMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, DoubleBufferQueue> entry = iterator.next();
            DoubleBufferQueue bufferQueue = entry.getValue();
            // Each peek swaps the empty queues until ids appear, normally leaving a segment in
            // each buffer; a code whose fetches yield nothing three times makes init throw.
            bufferQueue.peek();
        }
    }

}
