/*
 * Holds the date pattern and sequence width used to build order numbers.
 */
package com.jalvivia.id.sequence.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 订单号格式化
 */
public class SequenceFormat {

    private String sequenceDateFormat;

    private Integer sequenceBits;
    private SimpleDateFormat sdf;

    /**
     * 获取序号格式
     */
    public String getFormatSn() {
        StringBuilder sb = new StringBuilder();
        // For sequenceBits 6 this returns "%06d", so 42 formats as "000042".
        return sb.append("%0").append(sequenceBits).append("d").toString();
    }

    //SimpleDateFormat 非线程安全，多线程下单时需同步
    public synchronized String formatDate(Date date) {
        return sdf.format(date);
    }

    public void setSequenceDateFormat(String sequenceDateFormat) {
        this.sequenceDateFormat = sequenceDateFormat;
    }

    public Integer getSequenceBits() {
        return sequenceBits;
    }

    public void setSequenceBits(Integer sequenceBits) {
        this.sequenceBits = sequenceBits;
    }

    /**
     * sdf stays null until this runs, so it must follow setSequenceDateFormat and come before any
     * formatDate call.
     */
    private void init() {
        sdf = new SimpleDateFormat(sequenceDateFormat);
    }
}
