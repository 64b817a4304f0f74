/*
 * Runs the ID center wired from idcenter.xml against a live ZooKeeper on localhost:2181. All tests
 * share one ZooKeeper session and one Spring context: start prepares the root node and then builds
 * the context, and stop closes the context before the session. Tests cover consecutive sequence
 * numbers, both order-number layouts, concurrent date formatting and sharding-id bit fields.
 */
package com.jalvivia.id;

import com.jalvivia.exception.common.ApplicationException;
import com.jalvivia.id.sequence.common.BizCode;
import com.jalvivia.id.sequence.common.NumberRule;
import com.jalvivia.id.sequence.common.SequenceFormat;
import com.jalvivia.id.sharding.common.ZkClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.IntStream;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 通过 idcenter.xml 装配的各项功能；需先运行 scripts/start-servers.sh
 */
public class IdCenterIntegrationTest {

    /** 行由 scripts/start-servers.sh 插入 */
    enum TestBizCode implements BizCode {
        TEST_SEQUENCE, TEST_ORDER, TEST_MISSING;

        @Override
        public String getName() {
            return name();
        }
    }

    enum TestNumberRule implements NumberRule {
        /**
         * The order-number tests expect 12 then 34 right after the date.
         */
        PAY;

        @Override
        public String getSystemNumber() {
            return "12";
        }

        @Override
        public String getServiceNumber() {
            return "34";
        }
    }

    private static final String ZK_ROOT = "/idcenter-default";

    private static ZooKeeper zk;

    private static ClassPathXmlApplicationContext context;

    @BeforeAll
    public static void start() throws Exception {
        zk = new ZooKeeper("localhost:2181", 3000, null);
        if (zk.exists(ZK_ROOT, false) == null) {
            // 先抬高根节点版本，使本机注册得到的 workerId 不为 0
            zk.create(ZK_ROOT, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            // Version -1 skips the version check; each call adds one to the data version, leaving
            // it at 2.
            zk.setData(ZK_ROOT, new byte[0], -1);
            zk.setData(ZK_ROOT, new byte[0], -1);
        }
        context = new ClassPathXmlApplicationContext("idcenter.xml");
    }

    @AfterAll
    public static void stop() throws Exception {
        context.close();
        zk.close();
    }

    @Test
    public void sequenceNumbersAreConsecutiveAcrossRefills() {
        // 步长为 3，取 10 个号跨越多次补充
        long first = IdCenterUtil.getSequenceNo(TestBizCode.TEST_SEQUENCE);
        // With first = 40 the next nine calls must return 41 to 49.
        for (long i = 1; i < 10; i++) {
            assertEquals(first + i, IdCenterUtil.getSequenceNo(TestBizCode.TEST_SEQUENCE).longValue());
        }
        assertThrows(ApplicationException.class, () -> IdCenterUtil.getSequenceNo(TestBizCode.TEST_MISSING));
    }

    @Test
    public void orderNumberByUserCodeCutsSequenceToItsLastDigits() {
        long last = IdCenterUtil.getSequenceNo(TestBizCode.TEST_ORDER);
        // Expected: date, 12, 34, the next number's last six digits, then the user code's last two
        // characters; e.g. last 1234566 gives 234567, and U2024AB gives AB. No other TEST_ORDER
        // caller may run in between.
        String orderNumber = IdCenterUtil.getBizOrderNumberByUserCode(TestBizCode.TEST_ORDER, TestNumberRule.PAY, "U2024AB");
        // 序号大于 6 位时只保留后 6 位
        String expected = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "12" + "34"
                + String.format("%06d", (last + 1) % 1000000) + "AB";
        assertEquals(expected, orderNumber);
    }

    @Test
    public void orderNumberByUserIdPadsSequenceAndEndsInFactor() {
        long last = IdCenterUtil.getSequenceNo(TestBizCode.TEST_SEQUENCE);
        // User id 6 is 110 in binary, so the number ends in 10; a next number of 42 is padded to
        // 000042.
        String orderNumber = IdCenterUtil.getBizOrderNumberByUserId(TestBizCode.TEST_SEQUENCE, TestNumberRule.PAY, 6L);
        String expected = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "12" + "34"
                + String.format("%06d", last + 1) + "10";
        assertEquals(expected, orderNumber);
    }

    @Test
    public void orderDatePrefixHoldsUnderConcurrentCallers() {
        SequenceFormat format = context.getBean(SequenceFormat.class);
        // 多线程同时格式化不同日期
        assertTrue(IntStream.range(0, 100000).parallel().allMatch(day -> {
            // Multiplying the int day by the long 86400000L keeps the millisecond value from
            // overflowing int.
            Date date = new Date(day * 86400000L);
            // A fresh SimpleDateFormat per check gives the reference, since that class is not
            // thread-safe; both sides use the default time zone.
            return format.formatDate(date).equals(new SimpleDateFormat("yyyyMMdd").format(date));
        }));
    }

    @Test
    public void shardingIdCarriesRegisteredWorkerAndConfiguredBits() throws Exception {
        String path = null;
        // Children are named worker-<address>; the loop keeps the last one whose address is
        // non-loopback and belongs to a local interface.
        for (String child : zk.getChildren(ZK_ROOT, false)) {
            InetAddress addr = InetAddress.getByName(child.substring("worker-".length()));
            // 主机名解析为回环地址时，本机也以网卡地址注册
            if (!addr.isLoopbackAddress() && NetworkInterface.getByInetAddress(addr) != null) {
                path = ZK_ROOT + "/" + child;
            }
        }
        // The node data holds the worker id as decimal text.
        long workerId = Long.parseLong(new String(zk.getData(path, false, null)));

        long id = IdCenterUtil.getShardingId("13800138003");
        // 13800138003 leaves 3 when divided by 4, so the low two bits hold 3; bits 12-19 carry the
        // 8-bit worker id, and bits 20-21 and 22-24 hold 2 and 1.
        assertEquals(3L, id & 3);
        assertEquals(workerId, (id >> 12) & 0xFF);
        assertEquals(2L, (id >> 20) & 3);
        assertEquals(1L, (id >> 22) & 7);
        assertNotEquals(id, IdCenterUtil.getShardingId("13800138003").longValue());
        // zookeeper 不可达时不得以 workerId 0 继续
        assertThrows(IllegalStateException.class, () -> new ZkClient("localhost:1", "default"));
    }
}
