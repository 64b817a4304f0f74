/*
 * Reads sequence segments through MyBatis mapped statements. Each read is wrapped in a transaction
 * template built from the transaction manager that DynamicTransactionService supplies at call
 * time. The single-code read returns the segment that the service turns into ids. The list read
 * supplies every configured business code at startup.
 */
package com.jalvivia.id.sequence.dao;

import com.jalvivia.common.base.AbstractBaseMapper;
import com.jalvivia.common.datasource.DynamicTransactionService;
import com.jalvivia.id.sequence.common.BizIdEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 通过DynamicTransactionService获取事务管理器，每次查询都在新事务中执行
 */
public class SequenceDaoImpl extends AbstractBaseMapper implements SequenceDao {

    /**
     * Mapped statement ids passed to the SqlSession; they must match the statement ids in the
     * mapper configuration.
     */
    private final static String GET_SEQUENCE_ID = "com.jalvivia.id.sequence.dao.SequenceDaoImpl.getSequenceId";
    private final static String LIST_SEQUENCE_CODE = "com.jalvivia.id.sequence.dao.SequenceDaoImpl.listSequenceCode";
    @Autowired
    private DynamicTransactionService dynamicTransactionService;

    /**
     * Synchronized, so this DAO instance runs one segment fetch at a time; REQUIRES_NEW suspends
     * any caller transaction, so the fetch commits on its own.
     */
    @Override
    public synchronized BizIdEntity getSequenceNo(final String bizCode) {

        PlatformTransactionManager transactionManager = dynamicTransactionService.getTransactionManager();

        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager, new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));

        return transactionTemplate.execute(new TransactionCallback<BizIdEntity>() {
            @Override
            public BizIdEntity doInTransaction(TransactionStatus status) {
                // selectOne returns null when no row matches, and the service's callback then
                // enqueues no ids.
                return getSqlSession().selectOne(GET_SEQUENCE_ID, bizCode);
            }
        });
    }

    @Override
    public List<BizIdEntity> ListSequenceNo() {
        PlatformTransactionManager transactionManager = dynamicTransactionService.getTransactionManager();

        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager, new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
        return transactionTemplate.execute(new TransactionCallback<List<BizIdEntity>>() {
            @Override
            public List<BizIdEntity> doInTransaction(TransactionStatus status) {
                return getSqlSession().selectList(LIST_SEQUENCE_CODE);
            }
        });


    }
}
