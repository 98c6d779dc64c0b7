# Sourced by .ci/run: a local MariaDB for the MySQL storage tests.
# Installs MariaDB from Debian's packages when it is missing, starts a private instance on
# 127.0.0.1 (own data folder, own port), creates a test database and user, and exports their
# address for the tests. The values are test values only.

draterel_mariadb() {
    local dir=/tmp/draterel-mariadb
    local port=${DRATEREL_MARIADB_PORT:-3307}
    local sock=$dir/mariadb.sock

    if ! command -v mariadbd >/dev/null 2>&1; then
        echo "[mariadb] installing mariadb-server from Debian's packages"
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends \
            mariadb-server mariadb-client >/dev/null
    fi

    if ! mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1; then
        if [ ! -d "$dir/data/mysql" ]; then
            mkdir -p "$dir/data"
            mariadb-install-db --no-defaults --user=root --datadir="$dir/data" \
                --auth-root-authentication-method=socket >"$dir/install.log" 2>&1
        fi
        echo "[mariadb] starting on 127.0.0.1:$port"
        nohup mariadbd --no-defaults --user=root --datadir="$dir/data" --socket="$sock" \
            --port="$port" --bind-address=127.0.0.1 --pid-file="$dir/mariadb.pid" \
            --skip-log-bin --log-error="$dir/server.log" >/dev/null 2>&1 &
        local i
        for i in $(seq 1 60); do
            mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1 && break
            sleep 0.5
        done
        mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null
    fi

    mariadb --no-defaults --socket="$sock" -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS draterel_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'draterel_test'@'127.0.0.1' IDENTIFIED BY 'draterel-test';
CREATE USER IF NOT EXISTS 'draterel_test'@'localhost' IDENTIFIED BY 'draterel-test';
GRANT ALL PRIVILEGES ON draterel_test.* TO 'draterel_test'@'127.0.0.1';
GRANT ALL PRIVILEGES ON draterel_test.* TO 'draterel_test'@'localhost';
SQL

    export DRATEREL_TEST_MARIADB="127.0.0.1:$port/draterel_test"
    export DRATEREL_TEST_MARIADB_USER=draterel_test
    export DRATEREL_TEST_MARIADB_PASSWORD=draterel-test
    echo "[mariadb] test database at $DRATEREL_TEST_MARIADB"
}

draterel_mariadb
unset -f draterel_mariadb
