#!/usr/bin/env python3
"""Stand-in, on this machine, for the servers that CyneZo X downloads its tagging set-up from:

  /miniconda/<installer name>                 for https://repo.anaconda.com/miniconda/: the stand-in Miniconda
                                              installer (miniconda-installer.sh with the folders miniconda/ and pkgs/)
  /repos/explosion/spacy-models/releases      for https://api.github.com/: the releases of the stand-in spaCy models
  /repos/UCREL/pymusas-models/releases        and PyMUSAS models (spacy-models/, pymusas-models/), one release each,
                                              all on page 1
  /wheels/<name>-<version>-py3-none-any.whl   the model packages of those releases
  /<owner>/<repo>/releases/tag/<tag>          a release's page

Usage: python3 stubs/spacy/server.py [PORT]   (no port or 0: a free one; the port is printed)
"""
import base64
import datetime
import http.server
import io
import json
import os
import sys
import tarfile
import urllib.parse
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
REPOSITORIES = {"explosion/spacy-models": "spacy-models", "UCREL/pymusas-models": "pymusas-models"}


def files(folder):
    for directory, subdirectories, filenames in os.walk(folder):
        subdirectories[:] = sorted(subdirectory for subdirectory in subdirectories if subdirectory != "__pycache__")
        for filename in sorted(filenames):
            yield os.path.join(directory, filename)


def installer():
    archive = io.BytesIO()
    with tarfile.open(fileobj=archive, mode="w:gz") as tar:
        for folder, name in ((os.path.join(HERE, "miniconda"), ""), (os.path.join(HERE, "pkgs"), "pkgs")):
            for file in files(folder):
                tar.add(file, os.path.join(name, os.path.relpath(file, folder)))
    with open(os.path.join(HERE, "miniconda-installer.sh"), "rb") as script:
        return script.read() + base64.encodebytes(archive.getvalue())


def models(repository):
    folder = os.path.join(HERE, REPOSITORIES[repository])
    for name in sorted(os.listdir(folder)):
        with open(os.path.join(folder, name, "meta.json"), encoding="utf-8") as meta:
            yield name, json.load(meta), os.path.join(folder, name)


def wheel(name, meta, folder):
    """The model's package as a wheel, the same bytes each time."""
    dist_info = f"{name}-{meta['version']}.dist-info"
    entries = [(f"{name}/{os.path.relpath(file, folder)}", open(file, "rb").read()) for file in files(folder)]
    entries += [
        (f"{dist_info}/METADATA", f"Metadata-Version: 2.1\nName: {name}\nVersion: {meta['version']}\n"
                                  f"Summary: {meta['description']}\nLicense: {meta['license']}\n".encode()),
        (f"{dist_info}/WHEEL", b"Wheel-Version: 1.0\nRoot-Is-Purelib: true\nTag: py3-none-any\n"),
        (f"{dist_info}/entry_points.txt", f"[spacy_models]\n{name} = {name}:load\n".encode()),
    ]
    entries.append((f"{dist_info}/RECORD", "".join(f"{path},,\n" for path, data in entries + [(f"{dist_info}/RECORD", b"")]).encode()))
    archive = io.BytesIO()
    with zipfile.ZipFile(archive, "w", zipfile.ZIP_DEFLATED) as zip_file:
        for path, data in entries:
            zip_file.writestr(zipfile.ZipInfo(path, (2025, 1, 1, 0, 0, 0)), data)
    return archive.getvalue()


def release(base, repository, name, meta, folder):
    tag = f"{name}-{meta['version']}"
    wheel_name = f"{tag}-py3-none-any.whl"
    published = datetime.datetime.fromtimestamp(os.path.getmtime(os.path.join(folder, "meta.json")), datetime.timezone.utc)
    return {
        "tag_name": tag, "name": tag, "draft": False, "prerelease": False,
        "html_url": f"{base}/{repository}/releases/tag/{tag}",
        "published_at": published.strftime("%Y-%m-%dT%H:%M:%SZ"),
        "body": f"### Details\n\n{meta['description']}\n\n| Feature | Description |\n| --- | --- |\n"
                f"| **Name** | `{name}` |\n| **Version** | `{meta['version']}` |\n| **License** | `{meta['license']}` |\n",
        "assets": [{"name": wheel_name, "size": len(wheel(name, meta, folder)),
                    "browser_download_url": f"{base}/wheels/{wheel_name}"}],
    }


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        path, query = url.path.strip("/"), urllib.parse.parse_qs(url.query)
        base = "http://" + self.headers["Host"]
        repository = path.removeprefix("repos/").removesuffix("/releases")
        if path.startswith("miniconda/") and path.endswith(".sh"):
            return self.send(installer(), "application/x-sh")
        if path.startswith("repos/") and repository in REPOSITORIES:
            releases = [release(base, repository, *model) for model in models(repository)] \
                if query.get("page", ["1"])[0] == "1" else []
            return self.send(json.dumps(releases).encode(), "application/json")
        for repository in REPOSITORIES:
            for name, meta, folder in models(repository):
                tag = f"{name}-{meta['version']}"
                if path == f"wheels/{tag}-py3-none-any.whl":
                    return self.send(wheel(name, meta, folder), "application/octet-stream")
                if path == f"{repository}/releases/tag/{tag}":
                    return self.send(release(base, repository, name, meta, folder)["body"].encode(), "text/plain")
        self.send_error(404)

    def send(self, data, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
