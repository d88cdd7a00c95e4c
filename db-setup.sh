#!/usr/bin/env bash
# 安装并启动 MariaDB（Debian 软件包），建立 application.properties 使用的数据库 app、app_other 及用户 app（密码 app）。
# 以 root 运行。
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS app DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS app_other DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'app'@'localhost' IDENTIFIED BY 'app';
GRANT ALL ON app.* TO 'app'@'localhost';
GRANT ALL ON app_other.* TO 'app'@'localhost';
SQL
