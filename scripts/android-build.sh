#!/usr/bin/env bash
# Build step for the Android parts that Maven can't do (run by exec-maven-plugin in generate-sources):
#  1. unpacks each AAR (copied by maven-dependency-plugin to $TARGET/aar/<scope>/) and puts its classes.jar and
#     libs/*.jar on the class path (target/classes for compile/runtime, target/test-classes for test scope);
#  2. makes R.java for the app and for every AAR with resources, and resources.ap_, with Debian's aapt (v1).
set -euo pipefail
TARGET=$1
FRAMEWORK_RES=$2
BASE=$(cd "$(dirname "$0")/.." && pwd)
WORK=$TARGET/aar-unpacked
GEN=$TARGET/generated-sources/r
rm -rf "$WORK" "$GEN"
mkdir -p "$WORK" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

res_args=(-S "$BASE/src/main/res")
packages=()
for scope_dir in "$TARGET"/aar/*; do
    scope=$(basename "$scope_dir")
    out=$TARGET/classes
    [ "$scope" = test ] && out=$TARGET/test-classes
    for aar in "$scope_dir"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$WORK/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && unzip -qo "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$out" && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null || true)
        done
        [ "$scope" = test ] && continue
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/> in values files and API-31's android:lStar
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\/>/d' {} +
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
    "${res_args[@]}" --extra-packages "$extra" -J "$GEN" -F "$TARGET/resources.ap_"

# Put android:lStar (0x01010647) back into each ColorStateListItem styleable, in ascending id order.
python3 - "$GEN" <<'EOF'
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        path = os.path.join(root, f)
        src = open(path).read()
        m = re.search(r'public static final int\[\] ColorStateListItem\s*=\s*\{\s*([^}]*)\};', src)
        if not m or 'ColorStateListItem_android_lStar' in src:
            continue
        ids = [int(x.strip(), 16) for x in m.group(1).split(',') if x.strip()]
        pos = sum(1 for i in ids if i < 0x01010647)
        ids.insert(pos, 0x01010647)
        src = src[:m.start(1)] + ', '.join('0x%08x' % i for i in ids) + src[m.end(1):]
        def shift(mm):
            n = int(mm.group(2))
            return mm.group(1) + str(n + 1 if n >= pos else n) + ';'
        src = re.sub(r'(public static (?:final )?int ColorStateListItem_\w+\s*=\s*)(\d+);', shift, src)
        src = re.sub(r'public static final int\[\] ColorStateListItem\s*=',
                     lambda mm: 'public static final int ColorStateListItem_android_lStar=%d;\n        ' % pos + mm.group(0),
                     src, count=1)
        open(path, 'w').write(src)
EOF
