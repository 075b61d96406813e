#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars and makes the resource table with
# Debian's aapt. Called by the pom at generate-sources: resources.sh <target dir> <gen dir>.
set -euo pipefail
target=$1; gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$gen"

# classes.jar (and libs/*.jar) of each AAR go on the class path; main AARs into classes,
# the ones that only the tests bring (androidx.test:monitor) into test-classes.
unpack() { # aar, classes dir
  local aar=$1 out=$2 dir
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    # aapt v1 does not know the <id name="x"/> form
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

res=(-S "$base/src/main/res"); pkgs=()
for aar in "$target"/aars/main/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -M "$base/src/main/AndroidManifest.xml" "${res[@]}" --auto-add-overlay \
  --non-constant-id -I "$fw" -A "$base/src/main/assets" --extra-packages "$extra" \
  -m -J "$gen" -F "$target/resources.ap_"

# The committed R.java is the app's R: aapt's must give every resource the same id.
ours="$gen/com/lantarex/foodgod/R.java"
sed -n 's/.*public static int \([a-zA-Z_0-9]*\) *= *\(0x[0-9a-f]*\);.*/\1=\2/p' "$base/src/main/java/com/lantarex/foodgod/R.java" | sort > "$target/r-committed.txt"
sed -n 's/.*public static int \([a-zA-Z_0-9]*\)=\(0x[0-9a-f]*\);.*/\1=\2/p' "$ours" | sort > "$target/r-aapt.txt"
missing=$(comm -23 "$target/r-committed.txt" "$target/r-aapt.txt")
if [ -n "$missing" ]; then echo "resource ids differ from the committed R.java: $missing" >&2; exit 1; fi
rm "$ours"

# Key store of the Telegram stand-in (stubs/servers): its self-signed certificate for
# api.telegram.org, trusted by the tests' JVM.
ks="$target/telegram-stub.jks"
[ -f "$ks" ] || keytool -genkeypair -alias telegram -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.telegram.org -ext SAN=dns:api.telegram.org -storetype JKS \
  -keystore "$ks" -storepass changeit -keypass changeit >/dev/null 2>&1
