package com.jalvivia.common.base;

import org.mybatis.spring.support.SqlSessionDaoSupport;

/**
 * Mapper基类，由mybatis-spring提供SqlSession
 */
public abstract class AbstractBaseMapper extends SqlSessionDaoSupport {
}
