#!/usr/bin/env bash
# Compiles every file of src/main/java (the exclude list ignored) and prints the
# compile errors counted per folder, then per file; the full log is target/compile-all.log.
#   usage: build/compile-errors.sh [FOLDER-PREFIX]   e.g. com/draralio/ace/main
cd "$(dirname "$0")/.."
mvn -B -q compile -Dall=true > target/compile-all.log 2>&1
grep -oE '^\[ERROR\] /[^ ]*/target/src/[^:]*' target/compile-all.log | sed 's|.*/target/src/||' \
  | grep "^${1:-}" > target/compile-all.files
echo "== errors per folder"; sed 's|/[^/]*$||' target/compile-all.files | sort | uniq -c | sort -k2
echo "== errors per file";   sort target/compile-all.files | uniq -c | sort -rn | head -${TOP:-40}
echo "== total: $(wc -l < target/compile-all.files) errors in $(sort -u target/compile-all.files | wc -l) files"
