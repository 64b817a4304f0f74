/*
 * Builds order numbers and sharding suffixes from a sequence service, through static methods that
 * all go through one static instance. The setters configure that instance and init publishes it,
 * so init must run before any static call. An order number joins the current date in the
 * configured pattern, the rule's system and service numbers and a fixed-width sequence. A
 * two-character suffix taken from the user's code or id is then appended.
 */
package com.jalvivia.id;

import com.jalvivia.id.sequence.common.BizCode;
import com.jalvivia.id.sequence.common.NumberRule;
import com.jalvivia.id.sequence.common.SequenceFormat;
import com.jalvivia.id.sequence.service.SequenceService;
import com.jalvivia.id.sharding.service.ShardingIdService;

import java.util.Date;

public class IdCenterUtil {

    private SequenceService sequenceService;

    private ShardingIdService shardingIdService;

    private static IdCenterUtil idCenterUtil;

    private SequenceFormat sequenceFormat;

    public void setSequenceFormat(SequenceFormat sequenceFormat) {
        this.sequenceFormat = sequenceFormat;
    }

    public void setSequenceService(SequenceService sequenceService) {
        this.sequenceService = sequenceService;
    }

    public void setShardingIdService(ShardingIdService shardingIdService) {
        this.shardingIdService = shardingIdService;
    }

    protected void init() {
        // From here on the static methods use this instance; before it, idCenterUtil is null and
        // every static call throws a NullPointerException.
        idCenterUtil = this;
        idCenterUtil.sequenceService = sequenceService;
        idCenterUtil.shardingIdService = shardingIdService;
        idCenterUtil.sequenceFormat = sequenceFormat;
    }

    public static Long getSequenceNo(BizCode bizCode) {
        return idCenterUtil.sequenceService.getSequenceNo(bizCode);
    }

    public static String getBizOrderNumberByUserCode(BizCode bizCode, NumberRule numberRule, String userCode) {
        int length = userCode.length();
        StringBuilder sb = new StringBuilder();
        // Appends the last two characters of userCode, e.g. "U10057" gives "57", so userCode needs
        // at least two characters.
        sb.append(createBizOrderNumber(bizCode, numberRule)).append(userCode.substring(length - 2, length));
        return sb.toString();
    }

    public static String getBizOrderNumberByUserId(BizCode bizCode, NumberRule numberRule, Long userId) {
        StringBuilder sb = new StringBuilder();
        sb.append(createBizOrderNumber(bizCode, numberRule)).append(getShardingFactorByUserId(userId));
        return sb.toString();
    }

    /**
     * 生成订单号：日期 + 系统号 + 业务号 + 截取到指定位数的序号
     */
    private static String createBizOrderNumber(BizCode bizCode, NumberRule numberRule) {
        StringBuilder sb = new StringBuilder();
        Long sequenceNo = idCenterUtil.sequenceService.getSequenceNo(bizCode);
        String number = String.valueOf(sequenceNo);
        // Keeps the last sequenceBits digits and zero-pads to that width: with sequenceBits 4,
        // 1234567 becomes "4567" and 42 becomes "0042".
        String sequenceNoString = String.format(idCenterUtil.sequenceFormat.getFormatSn(), Long.parseLong(number.length() > idCenterUtil.sequenceFormat.getSequenceBits() ? number.substring(number.length() - idCenterUtil.sequenceFormat.getSequenceBits()) : number));
        sb.append(idCenterUtil.sequenceFormat.formatDate(new Date())).append(numberRule.getSystemNumber()).append(numberRule.getServiceNumber()).append(sequenceNoString);
        return sb.toString();
    }


    public static Long getShardingId(String mobile) {
        return idCenterUtil.shardingIdService.getShardingId(mobile);
    }


    public static String getShardingFactorByUserId(Long userId) {
        // Takes the last two binary digits, e.g. 13 is 1101 and gives "01"; a userId of 0 or 1 has
        // a single binary digit, and substring then throws StringIndexOutOfBoundsException.
        String bitsn = Long.toBinaryString(userId);
        int  length = bitsn.length();
        return bitsn.substring(length - 2, length);
    }

    public static String getShardingFactorByMobile(String mobile) {
        // Applies the same two-bit rule to the mobile string parsed as a decimal long; input that
        // is not a number throws NumberFormatException.
        String bitsn = Long.toBinaryString(Long.parseLong(mobile));
        int  length = bitsn.length();
        return bitsn.substring(length - 2, length);
    }


}
