#!/bin/sh
# Debian's aapt and framework-res.apk for the build's resource step; a no-op when both are there.
set -e
command -v aapt >/dev/null 2>&1 && [ -f /usr/share/android-framework-res/framework-res.apk ] && exit 0
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q --no-install-recommends aapt android-framework-res
