#!/usr/bin/env bash
# Sets up the stand-in for the cloud management server's databases: installs mariadb-server when it is missing,
# starts it when it does not answer, creates the user of the settings (cloud/cloud) and loads stubs/cloud-db.sql
# (drops and recreates the databases `cloud` and `cloud_usage`). Run as root on Debian.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client
fi

answers() { mysqladmin --protocol=socket -uroot ping >/dev/null 2>&1; }

if ! answers; then
    service mariadb start >/dev/null 2>&1 || true
    if ! answers; then
        # no init scripts: start the server itself in the background
        mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
        nohup mysqld_safe >/dev/null 2>&1 &
    fi
    for _ in $(seq 1 60); do
        answers && break
        sleep 1
    done
    answers || { echo "MariaDB does not answer" >&2; exit 1; }
fi

mysql --protocol=socket -uroot < cloud-db.sql
mysql --protocol=socket -uroot <<'SQL'
CREATE USER IF NOT EXISTS 'cloud'@'localhost' IDENTIFIED BY 'cloud';
CREATE USER IF NOT EXISTS 'cloud'@'127.0.0.1' IDENTIFIED BY 'cloud';
GRANT ALL PRIVILEGES ON cloud.* TO 'cloud'@'localhost', 'cloud'@'127.0.0.1';
GRANT ALL PRIVILEGES ON cloud_usage.* TO 'cloud'@'localhost', 'cloud'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB ready on 127.0.0.1:3306 with databases cloud and cloud_usage (user cloud)"
