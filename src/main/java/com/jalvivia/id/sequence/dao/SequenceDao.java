/*
 * Fetches one code's id segment, or the entry for every configured code.
 */
package com.jalvivia.id.sequence.dao;

import com.jalvivia.id.sequence.common.BizIdEntity;

import java.util.List;

public interface SequenceDao {
    BizIdEntity getSequenceNo(String bizCode);

    List<BizIdEntity> ListSequenceNo();
}
