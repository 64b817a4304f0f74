/*
 * Assigns this host a worker number from 0 to 127, kept in ZooKeeper, when the object is
 * constructed. It connects, makes sure a persistent root node suffixed with the namespace exists,
 * and picks a non-loopback IPv4 address. It then reads the number stored in that address's child
 * node, or creates the node and stores a fresh number. The connection is closed afterwards, so
 * getWorkerId returns only the value captured then, and any exception surfaces as
 * IllegalStateException.
 */
package com.jalvivia.id.sharding.common;

import com.jalvivia.log.factory.LogFactory;
import com.jalvivia.log.interfaces.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZkClient {

    private static Log logger = LogFactory.getLog(ZkClient.class);

    private String zkConnectUrl;//zookeeper地点
    private String namespace;

    private int SESSION_TIMEOUT = 3000;//心跳检测时间
    private int workerCount = 128;//最大机器数
    private String root = "/idcenter";//根节点
    /**
     * This initializer uses the default root, which is why the constructor rebuilds the prefix
     * after appending the namespace.
     */
    private String children = root + "/worker-";//记录的zk节点前缀

    public Long getWorkerId() {
        return workerId;
    }

    private Long workerId = 0L;
    /**
     * Field initializers run in order, so workerCount is already 128 here and the list holds
     * candidates 0 to 127.
     */
    private List<Integer> totalWorker = new ArrayList<Integer>() {
        {
            for (int i = 0; i < workerCount; i++) {
                add(i);
            }
        }
    };

    public ZkClient(String zkConnectUrl, String namespace) {
        this.zkConnectUrl = zkConnectUrl;
        this.namespace = namespace;
        root = root + "-" +this.namespace;
        children = root + "/worker-";

        //监听所有事件的回调
        Watcher allChangeWatcher = new Watcher() {
            @Override
            public void process(WatchedEvent event) {
                logger.info("**watcher receive WatchedEvent** changed path: " + event.getPath() + "; changed type: " + event.getType().name());
            }
        };

        try {
            //打开连接
            ZooKeeper zk;
            zk = new ZooKeeper(zkConnectUrl, SESSION_TIMEOUT, allChangeWatcher);

            //查询根节点状态
            Stat workers = zk.exists(root, false);
            if (workers == null) {
                //创建根节点，其他实例同时创建时沿用其节点
                try {
                    // Another instance may create the root between the exists check and this call;
                    // the NodeExistsException is ignored because the node is present either way.
                    zk.create(root, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e) {
                }
            }

            //查询目标ip，主机名解析为回环地址时取网卡上的非回环IPv4地址
            InetAddress local = InetAddress.getLocalHost();
            if (local.isLoopbackAddress()) {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        // Repeating the local.isLoopbackAddress() test stops replacement after the
                        // first match, so the first non-loopback IPv4 address enumerated is kept.
                        if (local.isLoopbackAddress() && !address.isLoopbackAddress() && address instanceof Inet4Address) {
                            local = address;
                        }
                    }
                }
            }
            String addr = local.getHostAddress();
            logger.info("addr:" + addr);
            Stat worker = zk.exists(children + addr, false);

            if (worker == null) {
                //查询已注册个数
                List<String> currentWorkers = zk.getChildren(root, false);
                if (currentWorkers.size() >= workerCount) {
                    logger.info("注册机器数据过上限:" + workerCount + ",请在zookeeper中删除已注册的无用IP");
                    // Reaching 128 child nodes ends the whole JVM with status 0 instead of
                    // throwing.
                    System.exit(0);
                } else {
                    //注册此IP
                    zk.create(children + addr, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

                    //更新父节点数据以递增其版本号
                    workers = zk.setData(root, new byte[0], -1);
                    // Each setData on the root raises its data version, so concurrent registrants
                    // get distinct versions to derive numbers from.
                    int version = workers.getVersion();

                    // Version 1 from the first update maps to worker 0, and versions up to 128 map
                    // to 0 through 127.
                    if (version < workerCount + 1) {
                        zk.setData(children + addr, String.valueOf(version - 1).getBytes(), -1);
                    } else {
                        //版本号超过上限时，从未被占用的编号中选取
                        for (int i = 0; i < currentWorkers.size(); i++) {
                            byte[] seqByte = zk.getData(root + "/" + currentWorkers.get(i), false, null);
                            Integer seqNum = Integer.parseInt(new String(seqByte));
                            // remove receives an Integer object, so it deletes that number by
                            // value, not by index, leaving only unclaimed numbers.
                            totalWorker.remove(seqNum);
                        }

                        if (totalWorker.size() > 0) {
                            // The smallest free number is chosen; currentWorkers was read before
                            // this host's node was created, so that node's empty data is never
                            // parsed above.
                            Integer seq = totalWorker.get(0);
                            zk.setData(children + addr, String.valueOf(seq).getBytes(), -1);
                        }
                    }

                    // The number is stored as decimal text, so it is read back and parsed.
                    byte[] seq = zk.getData(children + addr, false, null);
                    logger.info("workerId=" + new String(seq));
                    workerId = Long.parseLong(new String(seq));
                }
            } else {
                //若已经存在直接读取
                byte[] seq = zk.getData(children + addr, false, null);
                logger.info("workerId=" + new String(seq));
                workerId = Long.parseLong(new String(seq));
            }

            //关闭连接
            zk.close();
        } catch (Exception ex) {
            //注册失败时不能以默认的 workerId 0 继续，否则多实例会生成重复id
            throw new IllegalStateException("zookeeper注册workerId失败", ex);
        }
    }
}
