#!/usr/bin/env bash
# Stand-in for the RSS feed's host: serves this folder's feed.xml on this machine at the
# address in the app's string `link` (http://localhost:8765/feed.xml).
cd "$(dirname "$0")" && exec python3 -m http.server 8765 --bind 127.0.0.1
