#!/usr/bin/env python3
"""Stand-in for the monitoring platform's suite-api (the REST API of the host program that loads the adapter).

The platform itself is not rebuilt: this plain stand-in holds in memory what it was given and answers
from it, for the calls that the adapter's VROpsClient makes (token, resources, properties, stats,
relationships, custom groups, group types, alerts, notes, suspend, alert definitions, adapter kinds).
It is seeded from a JSON data file (stubs/vrops/data.json) and serves https with a self-signed
certificate (made with openssl into --cert-dir on first start).

    python3 stubs/vrops/server.py [--data FILE] [--host 127.0.0.1] [--port 8443] [--cert-dir DIR]

Alert times in the data file are given in minutes before the server started (startMinutesAgo,
cancelMinutesAgo, updateMinutesAgo), so that they fall inside the adapter's collection window.
"""
import argparse, json, os, re, ssl, subprocess, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

LOCK = threading.RLock()
DB = {}
TOKENS = {}


def now_ms():
    return int(time.time() * 1000)


def load(path):
    with open(path) as f:
        data = json.load(f)
    started = now_ms()
    for alert in data.get("alerts", []):
        for key in ("start", "cancel", "update"):
            minutes = alert.pop(key + "MinutesAgo", None)
            alert[key + "TimeUTC"] = started - int(minutes * 60000) if minutes is not None else 0
    data.setdefault("groups", [])
    data.setdefault("notes", {})
    return data


def resource_json(r):
    return {
        "identifier": r["id"],
        "resourceKey": {
            "name": r["name"], "adapterKindKey": r["adapterKind"], "resourceKindKey": r["resourceKind"],
            "resourceIdentifiers": [
                {"identifierType": {"name": k, "dataType": "STRING", "isPartOfUniqueness": True}, "value": v}
                for k, v in r.get("identifiers", {}).items()],
        },
        "resourceStatusStates": r.get("states", []),
        "badges": [{"type": k, "score": v} for k, v in r.get("badges", {}).items()],
    }


def resource(rid):
    return next((r for r in DB["resources"] if r["id"] == rid), None)


def page(items, key, query):
    number = int(query.get("page", ["0"])[0])
    size = int(query.get("pageSize", ["1000"])[0])
    return {"pageInfo": {"totalCount": len(items), "page": number, "pageSize": size},
            key: items[number * size:(number + 1) * size]}


def related(rid, direction, depth):
    """Ids reached from rid by following 'parents' (up) or children (down) up to depth steps."""
    found, frontier = set(), {rid}
    for _ in range(depth):
        step = set()
        for current in frontier:
            if direction == "up":
                step.update(resource(current).get("parents", []) if resource(current) else [])
            else:
                step.update(r["id"] for r in DB["resources"] if current in r.get("parents", []))
        frontier = step - found
        found |= step
    return found


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_LOG"):
            super().log_message(fmt, *args)

    def send(self, status, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message):
        self.send(status, {"message": message, "httpStatusCode": status,
                           "moreInformation": [{"name": "errorMessage", "value": message}]})

    def handle_any(self, method):
        parts = urlsplit(self.path)
        path = re.sub("/+", "/", parts.path).rstrip("/")
        query = parse_qs(parts.query)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        body = json.loads(raw) if raw.strip() else {}
        segments = [unquote(s) for s in path.split("/")[1:]]
        if segments[:1] != ["suite-api"]:
            return self.error(404, "not found")
        route = segments[1:]
        with LOCK:
            if route == ["api", "auth", "token", "acquire"] and method == "POST":
                user = next((u for u in DB["users"] if u["username"] == body.get("username")), None)
                if not user or user["password"] != body.get("password"):
                    return self.error(401, "Invalid username or password")
                token = uuid.uuid4().hex
                TOKENS[token] = now_ms() + 30 * 60000
                return self.send(200, {"token": token, "validity": TOKENS[token]})
            auth = self.headers.get("Authorization", "")
            token = auth[len("vRealizeOpsToken "):] if auth.startswith("vRealizeOpsToken ") else None
            if token not in TOKENS or TOKENS[token] < now_ms():
                return self.error(401, "Authentication required")
            if route == ["api", "auth", "token", "release"]:
                TOKENS.pop(token, None)
                return self.send(200)
            return self.dispatch(method, route, query, body)

    def dispatch(self, method, route, query, body):
        get, post, delete = method == "GET", method == "POST", method == "DELETE"
        if get and route[:2] == ["api", "adapterkinds"]:
            kinds = DB["adapterKinds"]
            if len(route) == 2:
                return self.send(200, {"adapter-kind": [
                    {"key": a["key"], "resourceKinds": [k["key"] for k in a["resourceKinds"]]} for a in kinds]})
            kind = next((k for a in kinds if a["key"] == route[2] for k in a["resourceKinds"] if k["key"] == route[4]), None)
            if len(route) == 5:
                if not kind:
                    return self.error(404, "No such resource kind")
                return self.send(200, {"key": kind["key"], "resourceIdentifierTypes": [{"name": i} for i in kind["identifiers"]]})
            if route[5] == "statkeys":
                return self.send(200, {"resourceTypeAttributes": kind["attributes"] if kind else []})
            if route[5] == "resources":
                items = [resource_json(r) for r in DB["resources"]
                         if r["adapterKind"] == route[2] and r["resourceKind"] == route[4]]
                return self.send(200, page(items, "resourceList", query))
        if get and route == ["api", "resources"]:
            regex = query.get("regex", [None])[0]
            if regex is None:
                return self.send(200, {"resourceList": [resource_json(r) for r in DB["resources"]
                                                        if r["name"] == query.get("name", [None])[0]]})
            chosen = [r for r in DB["resources"] if re.fullmatch(regex, r["name"])
                      and r["adapterKind"] == query.get("adapterKind", [r["adapterKind"]])[0]
                      and r["resourceKind"] == query.get("resourceKind", [r["resourceKind"]])[0]]
            items = [dict(resource_json(r), relatedResources=sorted(related(r["id"], "down", 1))) for r in chosen]
            return self.send(200, page(items, "resourceList", query))
        if post and route == ["api", "resources", "properties", "latest", "query"]:
            values = []
            for rid in body.get("resourceIds", []):
                props = resource(rid).get("properties", {}) if resource(rid) else {}
                contents = [dict({"statKey": k, "timestamps": [now_ms()]},
                                 **({"data": [v]} if isinstance(v, (int, float)) else {"values": [v]}))
                            for k, v in props.items() if k in body.get("propertyKeys", [])]
                values.append({"resourceId": rid, "property-contents": {"property-content": contents}})
            return self.send(200, {"values": values})
        if post and route == ["api", "resources", "stats", "latest", "query"]:
            values = []
            for rid in body.get("resourceId", []):
                stats = resource(rid).get("stats", {}) if resource(rid) else {}
                stat = [dict({"statKey": {"key": k}, "timestamps": [now_ms()]},
                             **({"data": [v]} if isinstance(v, (int, float)) else {"values": [v]}))
                        for k, v in stats.items() if k in body.get("statKey", [])]
                values.append({"resourceId": rid, "stat-list": {"stat": stat}})
            return self.send(200, {"values": values})
        if post and route == ["api", "resources", "bulk", "relationships"]:
            kinds = body.get("resourceQuery", {})
            depth = int(body.get("hierarchyDepth", 10))
            direction = {"PARENT": ["up"], "CHILD": ["down"]}.get(body.get("relationshipType"), ["up", "down"])
            items = []
            for r in DB["resources"]:
                if r["adapterKind"] not in kinds.get("adapterKind", [r["adapterKind"]]) or \
                        r["resourceKind"] not in kinds.get("resourceKind", [r["resourceKind"]]):
                    continue
                reached = set().union(*(related(r["id"], d, depth) for d in direction))
                hits = [i for i in body.get("resourceIds", []) if i in reached]
                if hits:
                    items.append({"resource": resource_json(r), "relatedResources": hits})
            return self.send(200, page(items, "resourcesRelations", query))
        if route == ["api", "resources", "groups"]:
            if get:
                return self.send(200, {"groups": DB["groups"]})
            if post:
                group = dict(body, id=str(uuid.uuid4()))
                DB["groups"].append(group)
                return self.send(201, group)
        if delete and route[:3] == ["api", "resources", "groups"] and len(route) == 4:
            before = len(DB["groups"])
            DB["groups"] = [g for g in DB["groups"] if g["id"] != route[3]]
            return self.send(204) if len(DB["groups"]) < before else self.error(404, "No such group")
        if route[:3] == ["internal", "resources", "grouptype"]:
            if get:
                return self.send(200, {"groupTypes": [{"name": n} for n in DB["groupTypes"]]})
            if post:
                if body.get("name") in DB["groupTypes"]:
                    return self.error(400, "Group type already exists")
                DB["groupTypes"].append(body["name"])
                return self.send(201)
            if delete and len(route) == 4:
                if route[3] not in DB["groupTypes"]:
                    return self.error(404, "No such group type")
                DB["groupTypes"].remove(route[3])
                return self.send(204)
        if post and route[:3] == ["api", "resources", "adapters"]:
            key = body["resourceKey"]
            r = {"id": str(uuid.uuid4()), "name": key["name"], "adapterKind": key["adapterKindKey"],
                 "resourceKind": key["resourceKindKey"],
                 "identifiers": {i["identifierType"]["name"]: i["value"] for i in key.get("resourceIdentifiers", [])},
                 "states": [{"adapterInstanceId": route[3], "resourceState": "STARTED"}]}
            DB["resources"].append(r)
            return self.send(201, resource_json(r))
        if route[:2] == ["api", "resources"] and len(route) >= 3:
            r = resource(route[2]) or next((g for g in DB["groups"] if g["id"] == route[2]), None)
            if r is None:
                return self.error(404, "No such resource")
            if get and len(route) == 3:
                return self.send(200, resource_json(r))
            if delete and len(route) == 3:
                DB["resources"].remove(r)
                return self.send(204)
            if post and route[3:] == ["properties"]:
                for c in body.get("property-content", []):
                    r.setdefault("properties", {})[c["statKey"]] = (c.get("values") or c.get("data"))[-1]
                return self.send(200)
            if post and route[3:] == ["stats"]:
                for c in body.get("stat-content", []):
                    r.setdefault("stats", {})[c["statKey"]] = (c.get("data") or c.get("values") or [c.get("value")])[-1]
                return self.send(200)
        if get and route[:2] == ["api", "adapters"] and len(route) == 3:
            adapter = next((a for a in DB["adapters"] if a["id"] == route[2]), None)
            return self.send(200, adapter) if adapter else self.error(404, "No such adapter instance")
        if post and route == ["api", "alerts", "query"]:
            def within(alert, name):
                window = body.get(name)
                return window is None or window["startTime"] <= alert[name.replace("Range", "UTC")] <= window["endTime"]
            items = [a for a in DB["alerts"] if within(a, "startTimeRange") and within(a, "cancelTimeRange")
                     and (not body.get("activeOnly") or a["status"] != "CANCELED")]
            return self.send(200, page(items, "alerts", query))
        if post and route == ["api", "alerts"] and query.get("action") == ["suspend"]:
            for aid in body.get("uuids", []):
                alert = next((a for a in DB["alerts"] if a["alertId"] == aid), None)
                if alert is None:
                    return self.error(404, "No such alert")
                alert["controlState"] = "SUSPENDED"
                alert["suspendUntilTimeUTC"] = now_ms() + int(query.get("minutes", ["30"])[0]) * 60000
            return self.send(200)
        if route[:2] == ["api", "alerts"] and len(route) >= 3:
            alert = next((a for a in DB["alerts"] if a["alertId"] == route[2]), None)
            if alert is None:
                return self.error(404, "No such alert")
            if get and len(route) == 3:
                return self.send(200, alert)
            notes = DB["notes"].setdefault(route[2], [])
            if get and route[3:] == ["notes"]:
                return self.send(200, page(notes, "alertNotes", query))
            if post and route[3:] == ["notes"]:
                notes.append({"id": str(uuid.uuid4()), "creationTimeUTC": now_ms(), "note": body["content"]})
                return self.send(201, notes[-1])
        if get and route == ["api", "alertdefinitions"]:
            return self.send(200, page(DB["alertDefinitions"], "alertDefinitions", query))
        return self.error(404, "Not found: %s %s" % (self.command, self.path))

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_DELETE(self):
        self.handle_any("DELETE")


def certificate(cert_dir):
    os.makedirs(cert_dir, exist_ok=True)
    cert, key = os.path.join(cert_dir, "server.crt"), os.path.join(cert_dir, "server.key")
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
    return cert, key


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser()
    parser.add_argument("--data", default=os.path.join(here, "data.json"))
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8443)
    parser.add_argument("--cert-dir", default=os.path.join(here, "work"))
    args = parser.parse_args()
    DB.update(load(args.data))
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(*certificate(args.cert_dir))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("suite-api stand-in listening on https://%s:%d/suite-api" % (args.host, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
