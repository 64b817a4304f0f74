/*
 * Contract for obtaining a sharded ID from a mobile number.
 */
package com.jalvivia.id.sharding.service;

public interface ShardingIdService {
    Long getShardingId(String mobile);
}
