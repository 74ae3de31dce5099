#!/usr/bin/env bash
# Installs (apt-get) and starts on 127.0.0.1 the servers the library and its tests use:
# memcached on 11211, Redis on 6379 and a three-node Redis cluster on 7000-7002.
# A server that already answers is left alone, so the script can run twice.
set -eu

need=""
command -v memcached >/dev/null || need="$need memcached"
command -v redis-server >/dev/null || need="$need redis-server"
command -v redis-cli >/dev/null || need="$need redis-tools"
if [ -n "$need" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi

data=${SERVICES_DIR:-/tmp/quadenix-services}
mkdir -p "$data"

memcached_up() { (exec 3<>/dev/tcp/127.0.0.1/11211 && printf 'version\r\n' >&3 && head -c 7 <&3 | grep -q VERSION) 2>/dev/null; }
redis_up() { redis-cli -h 127.0.0.1 -p "$1" ping 2>/dev/null | grep -q PONG; }
wait_for() { for _ in $(seq 1 50); do "$@" && return 0; sleep 0.2; done; echo "services: $* did not come up" >&2; return 1; }

if ! memcached_up; then
	memcached -d -u root -l 127.0.0.1 -p 11211 -m 64 -P "$data/memcached.pid"
	wait_for memcached_up
fi

if ! redis_up 6379; then
	redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no \
		--dir "$data" --logfile "$data/redis-6379.log" --pidfile "$data/redis-6379.pid"
	wait_for redis_up 6379
fi

for port in 7000 7001 7002; do
	if ! redis_up $port; then
		mkdir -p "$data/$port"
		redis-server --bind 127.0.0.1 --port $port --daemonize yes --save '' --appendonly no \
			--cluster-enabled yes --cluster-config-file "$data/$port/nodes.conf" \
			--dir "$data/$port" --logfile "$data/$port/redis.log" --pidfile "$data/$port/redis.pid"
		wait_for redis_up $port
	fi
done

cluster_ok() { redis-cli -h 127.0.0.1 -p 7000 cluster info | grep -q 'cluster_state:ok'; }
if ! redis-cli -h 127.0.0.1 -p 7000 cluster info | grep -q 'cluster_known_nodes:3'; then
	redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes >/dev/null
fi
wait_for cluster_ok
echo "services: memcached 11211, redis 6379, redis cluster 7000-7002 up on 127.0.0.1"
