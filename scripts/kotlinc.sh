#!/usr/bin/env bash
# Build step: compiles the Kotlin sources with kotlinc 1.7.22 (kotlin-compiler-embeddable) and the
# kotlin-android-extensions plugin, for the synthetic view imports.
#   kotlinc.sh main: src/main/java and stubs/libs into target/classes
#   kotlinc.sh test: src/test/java and stubs/backend into target/test-classes
# TOOLS_CP: the compiler's class path; CLASS_PATH: Maven's class path of that scope.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "$1" = main ]; then
  sources=(src/main/java stubs/libs); out=target/classes
else
  sources=(); for d in src/test/java stubs/backend; do [ -d "$d" ] && sources+=("$d"); done
  out=target/test-classes
fi
[ ${#sources[@]} -gt 0 ] || exit 0
# Skipped when nothing it reads changed since its last run (the tests also follow the main run).
stamp=target/kotlinc-$1.done
newer=$(find "${sources[@]}" src/main/res target/kotlinc-main.done -newer "$stamp" -print -quit 2>/dev/null || echo changed)
[ -f "$stamp" ] && [ -z "$newer" ] && exit 0
plugin=$(tr ':' '\n' <<< "$TOOLS_CP" | grep 'kotlin-android-extensions-1.7.22.jar')
mkdir -p "$out"
java -Xmx3g -cp "$TOOLS_CP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 1.8 -nowarn \
  -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:ignore \
  -Xplugin="$plugin" \
  -P plugin:org.jetbrains.kotlin.android:package=gartetor.com.br.kotlinbaseapp \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
  -classpath "$CLASS_PATH:$PWD/target/aar-classes" -d "$out" "${sources[@]}"
touch "$stamp"
