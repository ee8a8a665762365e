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

# The Chargebee catalog that the plan and overage settings of application.yml name, put into the stand-in (the tests
# seed the same through ChargebeeCatalog): each plan and item with USD monthly and yearly prices, the metered item
# attached to its plan, and the overage charges.
catalog_seeded() {
    cb() { curl -s -o /dev/null -u local: "http://127.0.0.1:$STANDIN_PORT/api/v2/$1" "${@:2}"; }
    while read -r type id model cents metered; do
        cb items -d id="$id" -d name="$id" -d type="$type" -d metered="$metered"
        if [ "$type" = charge ]; then
            cb item_prices -d id="$id-USD-Monthly" -d item_id="$id" -d pricing_model=per_unit -d price="$cents" -d currency_code=USD
            continue
        fi
        for period in Monthly:month:1 Yearly:year:12; do IFS=: read -r name unit times <<< "$period"
            cb item_prices -d id="$id-USD-$name" -d item_id="$id" -d pricing_model="$model" -d price=$((cents * times)) \
               -d currency_code=USD -d period=1 -d period_unit="$unit"
        done
    done <<'ITEMS'
plan Taltenor-Freemium flat_fee 0 false
plan Taltenor-Pay-As-You-Go flat_fee 0 false
plan Taltenor-Trial flat_fee 0 false
plan Taltenor-MSP flat_fee 0 false
plan Taltenor-Enterprise flat_fee 10000 false
addon taltenor-platform-components per_unit 500 true
addon taltenor-network per_unit 500 false
addon taltenor-endpoint per_unit 500 false
addon taltenor-gateway per_unit 500 false
addon taltenor-data-gb per_unit 500 false
addon taltenor-premium-support flat_fee 500 false
charge Taltenor-Enterprise-Network-Overage - 100 false
charge Taltenor-Enterprise-PublicGateway-Overage - 100 false
charge Taltenor-Enterprise-PrivateGateway-Overage - 100 false
charge Taltenor-Enterprise-Gateway-Overage - 100 false
charge Taltenor-Enterprise-Endpoint-Overage - 100 false
charge Taltenor-Enterprise-DataGb-Overage - 100 false
ITEMS
    cb items/Taltenor-Pay-As-You-Go/attached_items -d item_id=taltenor-platform-components -d type=mandatory
}

mariadb_up
standin_up
case "${1:-}" in
    test) mvn -B test ;;
    start) catalog_seeded; mvn -B spring-boot:run -Dspring-boot.run.profiles=development ;;
    *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
