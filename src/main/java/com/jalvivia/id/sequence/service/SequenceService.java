package com.jalvivia.id.sequence.service;

import com.jalvivia.id.sequence.common.BizCode;

/**
 * id生成器接口
 */
public interface SequenceService {

    /**
     * 根据bizCode获取id
     */
    Long getSequenceNo(BizCode bizCode);
}
