#!/usr/bin/env bash
# Starts xiPhone under Robolectric with its stubs (kamailio, sipp, the WebDaemon stub) on loopback
# and prints the main screen. Settings may be given as key=value (as the settings screen stores
# them), e.g. ./start.sh sip_user=100 sip_pass=secret100; DIAL=digits dials them first (default 200).
set -o pipefail
cd "$(dirname "$0")"
# Robolectric's own trace of each broadcast ("Intent = ...") is left out
mvn -B -q test -Dtest=XiPhoneStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dxi.settings="$*" -Dxi.dial="${DIAL:-200}" 2>&1 | grep -v '^Intent = '
