#!/bin/sh
# Makes quran/index.json and quran/pages.json (one page per surah) in the assets folder given as $1,
# from dist/quran.json of the registry's npm package quran-json 3.1.2, fetched once into target/.
set -e
dest="$1"; mkdir -p "$dest/quran" target/quran-json
cd target/quran-json
[ -f quran-json-3.1.2.tgz ] || npm pack -q quran-json@3.1.2 >/dev/null
[ -f package/dist/quran.json ] || tar xzf quran-json-3.1.2.tgz
cd ../..
node -e '
const fs = require("fs"), q = require(process.argv[1]), d = process.argv[2] + "/quran/";
const surahs = q.map(c => ({ n: c.id, name: c.name, count: c.total_verses }));
fs.writeFileSync(d + "index.json", JSON.stringify({ surahs }));
const pages = q.map(c => ({ ayat: c.verses.map(v => ({ s: c.id, a: v.id, t: v.text })) }));
fs.writeFileSync(d + "pages.json", JSON.stringify({ pages, surahs: surahs.map(s => ({ n: s.n, name: s.name })) }));
' "$PWD/target/quran-json/package/dist/quran.json" "$dest"
