#!/bin/sh
# Stand-in for the Miniconda installer (Miniconda3-*.sh), sent by stubs/spacy/server.py with an archive after this
# script: "installer -b -p PREFIX" makes PREFIX the base environment (a venv of the machine's python3) and lays out
# in it the archive's files: condabin/conda, bin/activate, .condarc and the package index pkgs/ that the stand-in
# conda and pip install from.
PREFIX="$HOME/miniconda3"
while [ $# -gt 0 ]; do
    case "$1" in
        -p) PREFIX="$2"; shift ;;
        -b|-u|-f) ;;
        *) echo "Unknown option: $1" >&2; exit 2 ;;
    esac
    shift
done
if [ -d "$PREFIX" ] && [ -n "$(ls -A "$PREFIX")" ]; then
    echo "ERROR: File or directory already exists: '$PREFIX'" >&2
    exit 1
fi
echo "PREFIX=$PREFIX"
mkdir -p "$PREFIX" && python3 -m venv --without-pip "$PREFIX" || exit 1
sed '1,/^__ARCHIVE_BELOW__$/d' "$0" | base64 -d | tar -xzf - -C "$PREFIX" || exit 1
sed "s|@PREFIX@|$PREFIX|" "$PREFIX/bin/activate" > "$PREFIX/bin/activate.new" \
    && mv "$PREFIX/bin/activate.new" "$PREFIX/bin/activate" || exit 1
echo "installation finished."
exit 0
__ARCHIVE_BELOW__
