#!/usr/bin/env python3
"""Stand-in for the monitoring platform's ops-cli tool ($ALIVE_BASE/tools/opscli/ops-cli.py).

The platform is not rebuilt: this plain stand-in does the dashboard and report commands the adapter's
OpsCliClient runs, keeping what is installed in the folder `installed/` beside this file:

    ops-cli.py dashboard import USER FILE [--force] [--retry N] [--share GROUP]
    ops-cli.py dashboard delete USER NAME [--force]
    ops-cli.py report import FILE [--force] [--retry N]
    ops-cli.py report delete NAME [--force]

An import fails on a file that does not parse; a delete fails on a name that is not installed.
"""
import json, os, sys, xml.etree.ElementTree as ElementTree

STORE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "installed")


def dashboard_names(path):
    with open(path) as f:
        return [d["name"].split("/")[-1] for d in json.load(f)["dashboards"]]


def report_names(path):
    definitions = ElementTree.parse(path).getroot().iter("ReportDef")
    return [d.get("name") or d.findtext("Title") for d in definitions]


def main(args):
    positional = [a for i, a in enumerate(args) if not a.startswith("--") and not (i and args[i - 1] in ("--retry", "--share"))]
    kind, action = positional[0], positional[1]
    target = positional[3] if kind == "dashboard" else positional[2]  # dashboard commands name a user first
    folder = os.path.join(STORE, kind + "s")
    os.makedirs(folder, exist_ok=True)
    if action == "import":
        try:
            names = dashboard_names(target) if kind == "dashboard" else report_names(target)
        except (OSError, ValueError, KeyError, TypeError, ElementTree.ParseError) as e:
            print("Failed to import %s %s: %s" % (kind, target, e), file=sys.stderr)
            return 1
        if not names or None in names:
            print("Failed to import %s %s: no name" % (kind, target), file=sys.stderr)
            return 1
        with open(target, "rb") as f:
            content = f.read()
        for name in names:
            with open(os.path.join(folder, name.replace("/", "%2F")), "wb") as f:
                f.write(content)
        print("Imported %s %s" % (kind, ", ".join(names)))
        return 0
    if action == "delete":
        stored = os.path.join(folder, target.replace("/", "%2F"))
        if not os.path.exists(stored):
            print("No %s named %s" % (kind, target), file=sys.stderr)
            return 1
        os.remove(stored)
        print("Deleted %s %s" % (kind, target))
        return 0
    print("Unknown command", " ".join(args), file=sys.stderr)
    return 2


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
