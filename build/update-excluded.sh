#!/usr/bin/env bash
# Rewrites build/sources-excluded.txt: every file of src/main/java that does not compile yet,
# and every file that needs one of those (repeated until the build is green).
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/compile-errors.sh > /dev/null || true
sort -u target/compile-all.files > target/excluded.new
head='# Source files left out of the compile (paths or globs under src/main/java; '"'#'"' starts a comment).'
for i in $(seq 1 20); do
  { echo "$head"; cat target/excluded.new; } > build/sources-excluded.txt
  if mvn -B -q compile > target/update-excluded.log 2>&1; then
    echo "build green: $(wc -l < target/excluded.new) files left out"; exit 0
  fi
  grep -oE '^\[ERROR\] /[^ ]*/target/src/[^:]*' target/update-excluded.log | sed 's|.*/target/src/||' > target/excluded.more || true
  [ -s target/excluded.more ] || { echo "build fails outside src/main/java: see target/update-excluded.log" >&2; exit 1; }
  sort -u target/excluded.new target/excluded.more -o target/excluded.new
done
