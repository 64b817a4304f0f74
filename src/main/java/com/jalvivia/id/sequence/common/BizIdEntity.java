/*
 * Plain bean for one biz-code row: the code, its current maximum id and the step used per fetch.
 */
package com.jalvivia.id.sequence.common;

/**
 * 业务编码表的一行：当前最大id与每次取号的步长
 */
public class BizIdEntity {

    private String bizCode;

    private Long maxId;

    /**
     * Boxed, so an unset step reads as null rather than zero.
     */
    private Integer offset;

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public Long getMaxId() {
        return maxId;
    }

    public void setMaxId(Long maxId) {
        this.maxId = maxId;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }
}
