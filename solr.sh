#!/usr/bin/env bash
# Fetches the real Solr 4.10.4 through Maven (mvn -Psolr validate) and runs it with the Solr home
# solr/ on port JETTY_PORT (8983 if unset): "./solr.sh" in the foreground until Ctrl-C, and
# "./solr.sh test" in the background while it waits for collection1's ping, runs the tests and
# stops Solr again.
set -e
cd "$(dirname "$0")"
port=${JETTY_PORT:-8983}
mvn -q -Psolr validate
solr() {
	exec java -cp "target/solr/*" -Dsolr.solr.home=solr -Djetty.port=$port \
		org.eclipse.jetty.runner.Runner --port $port --path /solr target/solr/solr-4.10.4.war
}
if [ "$1" != test ]; then
	solr
fi
solr > target/solr.log 2>&1 &
trap "kill $!; wait $! || :" EXIT
for i in $(seq 120); do
	curl -sf http://localhost:$port/solr/collection1/admin/ping > /dev/null && break
	sleep 1
done
mvn test -Djetty.port=$port
