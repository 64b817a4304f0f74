/*
 * Container-managed implementation whose setters receive the ZooKeeper address, namespace,
 * business line and datacenter as strings. After injection, init registers with ZooKeeper for a
 * worker number and builds the single Sequence that every call shares.
 */
package com.jalvivia.id.sharding.service;

import com.jalvivia.id.sharding.common.Sequence;
import com.jalvivia.id.sharding.common.ZkClient;

import javax.annotation.PostConstruct;

public class ShardingIdServiceImpl implements ShardingIdService {
    private ZkClient zkClient;
    private String zkConnectUrl;//zookeeper地点
    private String bizLineId;//业务线ID 0~7
    private String datacenterId;//数据中心ID 0~3
    private String namespace;

    private Sequence sequence;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setZkConnectUrl(String zkConnectUrl) {
        this.zkConnectUrl = zkConnectUrl;
    }

    public void setBizLineId(String bizLineId) {
        this.bizLineId = bizLineId;
    }

    public void setDatacenterId(String datacenterId) {
        this.datacenterId = datacenterId;
    }

    public String getZkConnectUrl() {
        return zkConnectUrl;
    }

    public String getBizLineId() {
        return bizLineId;
    }

    public String getDatacenterId() {
        return datacenterId;
    }

    @PostConstruct
    public void init() {
        zkClient = new ZkClient(zkConnectUrl, namespace);
        // bizLineId and datacenterId must be numeric text, and Sequence then rejects values
        // outside 0–7 and 0–3.
        sequence = new Sequence(Long.parseLong(bizLineId), Long.parseLong(datacenterId), zkClient.getWorkerId());
    }

    @Override
    public Long getShardingId(String mobile) {
        // sequence stays null until init has run, so a call made earlier throws
        // NullPointerException.
        return sequence.nextId(mobile);
    }
}
