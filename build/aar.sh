#!/usr/bin/env bash
# Called by Maven at generate-sources (pom.xml, exec-maven-plugin) with the build directory.
# Unpacks the AARs that maven-dependency-plugin copied to <target>/aar: their classes go to
# <target>/classes (test-scope AARs to <target>/test-classes), their resources to Debian's aapt
# with the app's and the commons stand-in's resources. aapt writes the app's R, R.txt and the
# resource package app.ap_ that Robolectric reads; each library package then gets an R class
# holding only its own symbols, with the app's ids.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$target/aar-x"
generated="$target/generated-sources/r"
rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" "$target/classes" "$target/test-classes" "$target/lib-symbols"
rm -f "$target"/lib-symbols/*

res_args=()
for scope_dir in "$target"/aar/*/; do
    scope="$(basename "$scope_dir")"
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    for aar in "$scope_dir"*.aar; do
        [ -e "$aar" ] || continue
        dir="$unpacked/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        for jar in "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        [ "$scope" = test ] && continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt1 accepts neither <id name=".."/> nor a format on android: attrs, nor "@id/" forward references.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
                -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
            find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
            res_args+=(-S "$dir/res")
        fi
        package="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        if [ -n "$package" ] && [ -s "$dir/R.txt" ]; then
            cat "$dir/R.txt" >> "$target/lib-symbols/$package"
        fi
    done
done

# The commons stand-in's resources: its symbols are its string names.
sed -n 's/.*<string name="\([^"]*\)".*/int string \1 0x0/p' "$base"/stubs/commons/res/values/*.xml \
    >> "$target/lib-symbols/org.priroto.commons"

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$base/stubs/commons/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$generated" --output-text-symbols "$target" -F "$target/app.ap_"

for symbols in "$target"/lib-symbols/*; do
    package="$(basename "$symbols")"
    out="$generated/${package//.//}"
    mkdir -p "$out"
    awk -v package="$package" '
        FNR == NR {
            key = $2 " " $3
            value = $0
            sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value)
            app[key] = value
            kind[key] = $1
            next
        }
        {
            key = $2 " " $3
            if (!(key in app) || (key in done)) next
            done[key] = 1
            if (!($2 in fields)) order[++types] = $2
            fields[$2] = fields[$2] "        public static final " kind[key] " " $3 " = " app[key] ";\n"
        }
        END {
            print "package " package ";\n\npublic final class R {"
            for (i = 1; i <= types; i++) {
                printf "    public static final class %s {\n%s    }\n", order[i], fields[order[i]]
            }
            print "}"
        }
    ' "$target/R.txt" "$symbols" > "$out/R.java"
done
