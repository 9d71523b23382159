#!/usr/bin/env bash
# Starts the object-storage stand-in (S3Proxy, see s3proxy.conf) in the background with an empty
# bucket "jalvotra", waits until 127.0.0.1:8081 answers and writes its pid to target/s3proxy.pid.
set -e
cd "$(dirname "$0")"
rm -rf target/data
mkdir -p target/data/jalvotra
mvn -q -B exec:java > target/s3proxy.log 2>&1 &
echo $! > target/s3proxy.pid
for i in $(seq 600); do
	(echo > /dev/tcp/127.0.0.1/8081) 2>/dev/null && exit 0
	kill -0 $! 2>/dev/null || break
	sleep 1
done
echo "The object-storage stand-in did not start; see $PWD/target/s3proxy.log" >&2
exit 1
