#!/usr/bin/env python3
"""Stand-in for the conda and pip commands of a Miniconda installation (this file's parent folder), doing what
CyneZo X asks of them in that folder:

  conda config --set KEY VALUE | --show-sources      the installation's .condarc
  conda update conda ...                              nothing to do
  conda create -n NAME [packages] ...                 the environment envs/NAME, a venv of the running python
  conda install PACKAGE... [-n NAME]                  from the index pkgs/ into the active environment
  conda remove PACKAGE... [-n NAME]
  conda activate | deactivate                         nothing to do (bin/activate activates)
  pip install [options] NAME | URL | FILE.whl ...     from the index pkgs/, or a wheel downloaded or on this machine
  pip uninstall [-y] NAME...                          (pip is run by the environment's python: bin/pip)

A package of the index is a folder pkgs/NAME holding what goes into site-packages (with its NAME-VERSION.dist-info)
and, in bin/, its commands; a wheel is unpacked into site-packages. Either is recorded in its dist-info's RECORD,
which uninstalling reads.
"""
import csv
import glob
import os
import re
import shutil
import subprocess
import sys
import tempfile
import urllib.parse
import urllib.request
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
INDEX = os.path.join(ROOT, "pkgs")
CONDARC = os.path.join(ROOT, ".condarc")


def normalize(name):
    return re.sub(r"[-_.]+", "_", name).lower()


def site_packages(prefix):
    return glob.glob(os.path.join(prefix, "lib", "python*", "site-packages"))[0]


def find_dist_info(prefix, name):
    for dist_info in glob.glob(os.path.join(site_packages(prefix), "*.dist-info")):
        if normalize(os.path.basename(dist_info)[:-len(".dist-info")].rsplit("-", 1)[0]) == normalize(name):
            return dist_info
    return None


def write_record(site, dist_info, files):
    with open(os.path.join(dist_info, "RECORD"), "w", newline="") as record:
        writer = csv.writer(record)
        for file in files + [os.path.join(dist_info, "RECORD")]:
            writer.writerow([os.path.relpath(file, site), "", ""])


def install_from_index(prefix, name):
    folder = os.path.join(INDEX, normalize(name))
    if not os.path.isdir(folder):
        return False
    uninstall(prefix, name, quiet=True)
    site = site_packages(prefix)
    files = []
    for directory, subdirectories, filenames in os.walk(folder):
        subdirectories[:] = [subdirectory for subdirectory in subdirectories if subdirectory != "__pycache__"]
        for filename in filenames:
            relative = os.path.relpath(os.path.join(directory, filename), folder)
            target = os.path.join(prefix if relative.startswith("bin" + os.sep) else site, relative)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            shutil.copy2(os.path.join(directory, filename), target)
            files.append(target)
    dist_info = glob.glob(os.path.join(site, os.path.basename(glob.glob(os.path.join(folder, "*.dist-info"))[0])))[0]
    write_record(site, dist_info, files)
    print("Successfully installed " + os.path.basename(dist_info)[:-len(".dist-info")])
    return True


def install_wheel(prefix, wheel):
    name = os.path.basename(wheel).split("-")[0]
    uninstall(prefix, name, quiet=True)
    site = site_packages(prefix)
    with zipfile.ZipFile(wheel) as archive:
        archive.extractall(site)
        names = archive.namelist()
    dist_info = os.path.join(site, next(n for n in names if ".dist-info/" in n).split("/")[0])
    if not os.path.exists(os.path.join(dist_info, "RECORD")):
        write_record(site, dist_info, [os.path.join(site, n) for n in names if not n.endswith("/")])
    with open(os.path.join(dist_info, "INSTALLER"), "w") as installer:
        installer.write("pip\n")
    print("Successfully installed " + os.path.basename(dist_info)[:-len(".dist-info")])


def uninstall(prefix, name, quiet=False):
    dist_info = find_dist_info(prefix, name)
    if dist_info is None:
        if not quiet:
            print(f"WARNING: Skipping {name} as it is not installed.")
        return
    site = site_packages(prefix)
    with open(os.path.join(dist_info, "RECORD"), newline="") as record:
        files = [os.path.normpath(os.path.join(site, row[0])) for row in csv.reader(record) if row]
    for file in files + [os.path.join(dist_info, "INSTALLER")]:
        if os.path.isfile(file):
            os.remove(file)
    for directory in sorted({os.path.dirname(file) for file in files}, key=len, reverse=True):
        shutil.rmtree(os.path.join(directory, "__pycache__"), ignore_errors=True)
        if os.path.isdir(directory) and not os.listdir(directory) and directory.startswith(site + os.sep):
            os.rmdir(directory)
    shutil.rmtree(dist_info, ignore_errors=True)
    if not quiet:
        print("Successfully uninstalled " + os.path.basename(dist_info)[:-len(".dist-info")])


def pip(args):
    command, arguments = args[0], [argument for argument in args[1:] if not argument.startswith("-")]
    if command == "install":
        for requirement in arguments:
            if re.match(r"(https?|file)://", requirement):
                with tempfile.TemporaryDirectory() as directory:
                    wheel = os.path.join(directory, os.path.basename(urllib.parse.urlparse(requirement).path))
                    with urllib.request.urlopen(requirement) as response, open(wheel, "wb") as file:
                        shutil.copyfileobj(response, file)
                    install_wheel(sys.prefix, wheel)
            elif requirement.endswith(".whl"):
                install_wheel(sys.prefix, requirement)
            elif not install_from_index(sys.prefix, re.split(r"[<>=!~\[ ]", requirement)[0]):
                print(f"ERROR: Could not find a version that satisfies the requirement {requirement} "
                      f"(from versions: none)\nERROR: No matching distribution found for {requirement}",
                      file=sys.stderr)
                return 1
    elif command == "uninstall":
        for name in arguments:
            uninstall(sys.prefix, name)
    else:
        print(f"ERROR: unknown command \"{command}\"", file=sys.stderr)
        return 1
    return 0


def option(args, *names):
    for i, argument in enumerate(args[:-1]):
        if argument in names:
            return args[i + 1]
    return None


def packages(args):
    """The arguments that are neither options nor the values of options."""
    return [argument for i, argument in enumerate(args)
            if not argument.startswith("-") and (i == 0 or args[i - 1] not in ("-n", "--name", "-c", "--channel"))]


def environment(args):
    name = option(args, "-n", "--name")
    if name is None or name == "base":
        return os.environ.get("CONDA_PREFIX", ROOT) if name is None else ROOT
    return os.path.join(ROOT, "envs", name)


def config(args):
    content = open(CONDARC).read() if os.path.exists(CONDARC) else ""
    if "--show-sources" in args:
        print(f"==> {CONDARC} <==\n{content}")
    key = option(args, "--set")
    if key is not None:
        value = args[args.index(key) + 1]
        lines = [line for line in content.splitlines() if not line.startswith(key + ":")]
        with open(CONDARC, "w") as condarc:
            condarc.write("\n".join(lines + [f"{key}: {value}"]) + "\n")
    return 0


def create(args):
    prefix = environment(args)
    if os.path.exists(prefix):
        shutil.rmtree(prefix)
    os.makedirs(os.path.dirname(prefix), exist_ok=True)
    print(f"Creating environment {prefix} with the python of this machine ({sys.version.split()[0]})")
    subprocess.run([sys.executable, "-m", "venv", "--without-pip", prefix], check=True)
    for package in packages(args):
        if not package.startswith("python"):
            install_from_index(prefix, package)
    return 0


def install(args):
    prefix = environment(args)
    missing = [package for package in packages(args) if not install_from_index(prefix, package)]
    if missing:
        print("PackagesNotFoundError: The following packages are not available from current channels:\n\n"
              + "\n".join("  - " + package for package in missing), file=sys.stderr)
        return 1
    return 0


def main(args):
    if not args:
        print("usage: conda COMMAND ...", file=sys.stderr)
        return 2
    command, rest = args[0], args[1:]
    if command == "pip":
        return pip(rest)
    if command == "config":
        return config(rest)
    if command == "update":
        print("\n# All requested packages already installed.\n")
        return 0
    if command == "create":
        return create(rest)
    if command == "install":
        return install(rest)
    if command in ("remove", "uninstall"):
        for package in packages(rest):
            uninstall(environment(rest), package)
        return 0
    if command in ("activate", "deactivate"):
        return 0
    print(f"conda: unknown command {command}", file=sys.stderr)
    return 2


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
