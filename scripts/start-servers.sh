#!/bin/bash
# 安装并启动 MariaDB 与 ZooKeeper，建库、建用户并导入表结构；可重复执行
# 库名、用户与密码与 src/main/resources/idcenter.properties 一致
set -e
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null || [ ! -x /usr/share/zookeeper/bin/zkServer.sh ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server zookeeperd
fi

service mariadb start
/usr/share/zookeeper/bin/zkServer.sh start || true

wait_port() {
    for i in $(seq 60); do
        (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null && return 0
        sleep 1
    done
    echo "port $1 not open" >&2
    return 1
}
wait_port 3306
wait_port 2181

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS idcenter;
CREATE USER IF NOT EXISTS 'idcenter'@'localhost' IDENTIFIED BY 'idcenter';
GRANT ALL ON idcenter.* TO 'idcenter'@'localhost';
SQL
mariadb idcenter < src/main/resources/schema.sql

# 测试与示例用的业务编码
mariadb idcenter <<'SQL'
INSERT IGNORE INTO id_biz_code (biz_code, max_id, step) VALUES
    ('TEST_SEQUENCE', 0, 3),
    ('TEST_ORDER', 123456000, 3),
    ('EXAMPLE_ORDER', 0, 100),
    ('EXAMPLE_PAYMENT', 0, 4);
SQL
