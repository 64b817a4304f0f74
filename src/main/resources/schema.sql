-- 业务编码表：每个业务编码一行，max_id 为已分配的最大id，step 为每次取号的步长（即 offset）
CREATE TABLE IF NOT EXISTS id_biz_code (
    biz_code VARCHAR(64) NOT NULL PRIMARY KEY,
    max_id   BIGINT      NOT NULL DEFAULT 0,
    step     INT         NOT NULL
);
