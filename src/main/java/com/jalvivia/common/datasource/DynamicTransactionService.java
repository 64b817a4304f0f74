/*
 * Holds one PlatformTransactionManager set from outside and hands the same instance back; until
 * the setter runs, the getter returns null.
 */
package com.jalvivia.common.datasource;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * 提供当前数据源的事务管理器
 */
public class DynamicTransactionService {

    private PlatformTransactionManager transactionManager;

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }
}
