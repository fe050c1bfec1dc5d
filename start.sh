#!/usr/bin/env bash
# The start command: builds the app, then brings up its launcher activity under Robolectric
# (src/test/java/.../Start.java), which reads a user's actions from standard input.
# Arguments are JVM options, such as -Dapp.files=DIR and -Dapp.storage=DIR.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath \
    -Dmdep.excludeTypes=aar < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false "$@" \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath)" \
    com.fenvenix.bulletenergycalculatorpro.Start
