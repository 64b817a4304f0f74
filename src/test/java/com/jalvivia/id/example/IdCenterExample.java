/*
 * Demonstrates each IdCenterUtil call once the context is loaded: ten sequence numbers for two biz
 * codes, order numbers built from a user code and from a user id, two sharding ids for one mobile,
 * both sharding factors, and the error for a code with no row. The context is closed in finally
 * even if a call throws.
 */
package com.jalvivia.id.example;

import com.jalvivia.id.IdCenterUtil;
import com.jalvivia.id.sequence.common.BizCode;
import com.jalvivia.id.sequence.common.NumberRule;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 调用方示例：加载 idcenter.xml 后通过 IdCenterUtil 取号；需先运行 scripts/start-servers.sh
 */
public class IdCenterExample {

    /** 调用方的业务编码，对应 id_biz_code 表中的行 */
    enum ExampleBizCode implements BizCode {
        EXAMPLE_ORDER, EXAMPLE_PAYMENT, EXAMPLE_UNKNOWN;

        @Override
        public String getName() {
            return name();
        }
    }

    /** 调用方的订单号规则：系统号 + 业务号 */
    enum ExampleNumberRule implements NumberRule {
        /**
         * System number 10 and service number 01, placed after the date in each order number.
         */
        MALL_ORDER("10", "01");

        private final String systemNumber;
        private final String serviceNumber;

        ExampleNumberRule(String systemNumber, String serviceNumber) {
            this.systemNumber = systemNumber;
            this.serviceNumber = serviceNumber;
        }

        @Override
        public String getSystemNumber() {
            return systemNumber;
        }

        @Override
        public String getServiceNumber() {
            return serviceNumber;
        }
    }

    public static void main(String[] args) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("idcenter.xml");
        try {
            // EXAMPLE_UNKNOWN is left out here and used below to show the failure.
            for (ExampleBizCode bizCode : new ExampleBizCode[]{ExampleBizCode.EXAMPLE_ORDER, ExampleBizCode.EXAMPLE_PAYMENT}) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 10; i++) {
                    sb.append(IdCenterUtil.getSequenceNo(bizCode)).append(' ');
                }
                System.out.println("sequence numbers of " + bizCode + ": " + sb);
            }
            // As in the integration test, this number ends in AB, the last two characters of the
            // user code.
            System.out.println("order number by user code U1001AB: "
                    + IdCenterUtil.getBizOrderNumberByUserCode(ExampleBizCode.EXAMPLE_ORDER, ExampleNumberRule.MALL_ORDER, "U1001AB"));
            // 10086 is ...100110 in binary, so this order number ends in 10.
            System.out.println("order number by user id 10086: "
                    + IdCenterUtil.getBizOrderNumberByUserId(ExampleBizCode.EXAMPLE_ORDER, ExampleNumberRule.MALL_ORDER, 10086L));
            String mobile = "13800138000";
            // The two ids for the same mobile differ, while both carry its factor 00 in the low
            // bits, since 13800138000 is divisible by 4.
            System.out.println("sharding ids of " + mobile + ": " + IdCenterUtil.getShardingId(mobile) + " " + IdCenterUtil.getShardingId(mobile));
            System.out.println("sharding factor of user id 10086: " + IdCenterUtil.getShardingFactorByUserId(10086L));
            System.out.println("sharding factor of mobile " + mobile + ": " + IdCenterUtil.getShardingFactorByMobile(mobile));
            // Catches RuntimeException so the failure is printed instead of ending the demo.
            try {
                IdCenterUtil.getSequenceNo(ExampleBizCode.EXAMPLE_UNKNOWN);
            } catch (RuntimeException e) {
                System.out.println("error for " + ExampleBizCode.EXAMPLE_UNKNOWN + ": " + e.getMessage());
            }
        } finally {
            context.close();
        }
    }
}
