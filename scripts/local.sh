#!/usr/bin/env bash
# Local run of the billing service: installs and starts what it needs (MariaDB from Debian's packages, the stand-in
# server of stubs/standin), then runs the tests or starts the service with profile `development`.
#   scripts/local.sh test    build and run the tests
#   scripts/local.sh start   start the service on http://127.0.0.1:8080
set -euo pipefail
cd "$(dirname "$0")/.."
STANDIN_PORT=8089

mariadb_up() {
    if ! command -v mariadbd >/dev/null; then
        [ "$(id -u)" = 0 ] && sudo= || sudo=sudo
        $sudo apt-get update -qq
        DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq mariadb-server >/dev/null
    fi
    if ! mariadb-admin ping -uroot >/dev/null 2>&1; then
        (service mariadb start || (mysqld_safe >/dev/null 2>&1 &)) >/dev/null
        for _ in $(seq 60); do mariadb-admin ping -uroot >/dev/null 2>&1 && break; sleep 1; done
    fi
    mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS billing;
CREATE USER IF NOT EXISTS 'billing'@'localhost' IDENTIFIED BY 'billing';
CREATE USER IF NOT EXISTS 'billing'@'127.0.0.1' IDENTIFIED BY 'billing';
GRANT ALL ON billing.* TO 'billing'@'localhost';
GRANT ALL ON billing.* TO 'billing'@'127.0.0.1';
SQL
}

standin_up() {
    if ! curl -sf "http://127.0.0.1:$STANDIN_PORT/health" >/dev/null; then
        mkdir -p target
        nohup java stubs/standin/StandIn.java "$STANDIN_PORT" > target/standin.log 2>&1 &
        for _ in $(seq 60); do curl -sf "http://127.0.0.1:$STANDIN_PORT/health" >/dev/null && break; sleep 1; done
    fi
}

mariadb_up
standin_up
case "${1:-}" in
    test) mvn -B test ;;
    start) mvn -B spring-boot:run -Dspring-boot.run.profiles=development ;;
    *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
