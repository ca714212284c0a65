#!/usr/bin/env python3
"""Stand-in for a ServiceNow instance, as the adapter reaches it through httpclients/ServiceNowClient.kt:
the Table API, the CMDB Meta and CMDB Instance APIs and the Identification and Reconciliation API
(identifyreconcile). Every answer is computed from in-memory tables seeded from data.json; nothing is canned.

Start:  python3 stubs/servicenow/server.py [--data FILE] [--host 127.0.0.1] [--http-port 80]
                                           [--https-port 443] [--cert-dir DIR]
http serves sn_ssl_config "No SSL"; https serves "No Verify" and "Verify" with a self-signed certificate for
localhost and 127.0.0.1 that openssl writes into --cert-dir (default stubs/servicenow/work/) on first start.
It prints one line when listening and runs until killed; restart it for fresh data.
Users and passwords are the sys_user rows (user_name, user_password) of data.json.
"""
import argparse, base64, datetime, hashlib, json, os, re, ssl, subprocess, threading, traceback, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
SYSID = re.compile(r'^[0-9a-f]{32}$')
STD = ('sys_id', 'sys_class_name', 'sys_created_on', 'sys_created_by', 'sys_updated_on', 'sys_updated_by')
COND = re.compile(r'^([a-z0-9_.]+)(!=|>=|<=|=|>|<|LIKE|IN)(.*)$', re.S)
LOCK = threading.RLock()
T = {}      # table -> rows (dicts of strings); a row lives in the table of its own class (sys_class_name)
CACHE = {}  # schema look-ups, emptied on every request and every write


class ApiError(Exception):
    def __init__(self, status, message, detail=None):
        super().__init__(message)
        self.status, self.body = status, {'error': {'message': message, 'detail': detail}, 'status': 'failure'}


def now():
    return datetime.datetime.now(datetime.timezone.utc).strftime('%Y-%m-%d %H:%M:%S')


def text(v):
    if v is None:
        return ''
    if isinstance(v, bool):
        return 'true' if v else 'false'
    return v if isinstance(v, str) else json.dumps(v) if isinstance(v, (dict, list)) else str(v)


def memo(fn):
    def cached(*args):
        key = (fn.__name__,) + args
        if key not in CACHE:
            CACHE[key] = fn(*args)
        return CACHE[key]
    return cached


# ---------------------------------------------------------------- schema (sys_db_object, sys_dictionary, sys_choice)
def name_of(table, sys_id):
    row = next((r for r in T.get(table, []) if r.get('sys_id') == sys_id), None)
    return row.get('name', '') if row else sys_id


@memo
def hierarchy(table):
    """The table and its super classes, nearest first."""
    chain = [table]
    while True:
        row = next((r for r in T.get('sys_db_object', []) if r.get('name') == chain[-1]), None)
        sup = row.get('super_class', '') if row else ''
        sup = name_of('sys_db_object', sup) if SYSID.match(sup) else sup
        if not sup or sup in chain:
            return tuple(chain)
        chain.append(sup)


def is_a(table, base):
    return base in hierarchy(table)


def known(table):
    return table in T or any(r.get('name') == table for r in T.get('sys_db_object', []))


def rows(table):
    """Rows of the table and of every table extending it."""
    return [r for t in list(T) if is_a(t, table) for r in T[t]]


def by_id(table, sys_id):
    return next((r for r in rows(table) if r.get('sys_id') == sys_id), None) if sys_id else None


@memo
def dict_row(table, field):
    return next((r for t in hierarchy(table) for r in T.get('sys_dictionary', [])
                 if r.get('name') == t and r.get('element') == field), None)


def ref_of(drow):
    v = drow.get('reference', '') if drow else ''
    return name_of('sys_db_object', v) if SYSID.match(v) else v


@memo
def ref_table(table, field):
    return ref_of(dict_row(table, field))


@memo
def exists(table, field):
    return field in STD or dict_row(table, field) is not None or any(field in r for r in rows(table))


def resolve(table, value):
    """A reference given as sys_id or as display value (name, user_name, number) becomes a sys_id; else kept raw."""
    if not value or by_id(table, value):
        return value
    for key in ('name', 'user_name', 'number'):
        row = next((r for r in rows(table) if r.get(key, '').lower() == value.lower()), None)
        if row:
            return row['sys_id']
    return value


def display(row):
    return next((row[k] for k in ('name', 'number') if row.get(k)), row.get('sys_id', '')) if row else ''


def label(table, field, value):
    for t in hierarchy(table):
        for c in T.get('sys_choice', []):
            if c.get('name') == t and c.get('element') == field and c.get('value') == value:
                return c.get('label', value)
    return value


# ---------------------------------------------------------------- reading: dot-walks, display values, queries
def walk(table, row, path):
    """(table, field, value) at the end of a dot-walked path, or None when the path names no field."""
    *hops, field = path.split('.')
    for hop in hops:
        ref = ref_table(table, hop)
        if not ref:
            return None
        target = by_id(ref, row.get(hop, '')) if row else None
        table, row = (target['sys_class_name'], target) if target else (ref, None)
    if field == 'user_password' or not exists(table, field):
        return None
    return table, field, (row or {}).get(field, '')


def fmt(base, table, field, value, dv):
    ref = ref_table(table, field)
    link = {'link': f'{base}/api/now/table/{ref}/{value}'} if ref and value else {}
    shown = display(by_id(ref, value)) if ref else label(table, field, value)
    if dv == 'all':
        return {'display_value': shown, **link, 'value': value}
    if dv == 'true':
        return shown
    return {**link, 'value': value} if link else value


def render(base, row, fields, dv='false'):
    out = {}
    for f in fields or [k for k in row if k != 'user_password']:
        w = walk(row['sys_class_name'], row, f)
        if w:
            out[f] = fmt(base, *w, dv)
    return out


def parse_query(query):
    """'a=1^ORb=2^c=3' -> ([[a=1, b=2], [c=3]], orderings); OR binds tighter than AND."""
    groups, order = [], []
    for tok in query.split('^') if query else []:
        if tok.startswith('ORDERBY'):
            order.append(tok[7:])
        elif tok.startswith('OR') and groups:
            groups[-1].append(tok[2:])
        elif tok and tok != 'EQ':
            groups.append([tok])
    return groups, order


def number(v):
    try:
        return float(v)
    except ValueError:
        return None


def test(row, cond):
    m = COND.match(cond)
    w = m and walk(row['sys_class_name'], row, m.group(1))
    if not w:
        return True  # like ServiceNow, a condition on an unknown field is ignored
    op, have, want = m.group(2), w[2].lower(), m.group(3)
    js = re.match(r"^javascript:\s*'(.*)'$", want, re.S)
    want = (' '.join(js.group(1).split()) if js else want).lower()
    if op == '=':
        return have == want
    if op == '!=':
        return have != want
    if op == 'LIKE':
        return want in have
    if op == 'IN':
        return have in [x.strip() for x in want.split(',')]
    a, b = number(have), number(want)
    if a is None or b is None:
        a, b = have, want  # dates as yyyy-MM-dd HH:mm:ss compare as text
    return {'>': a > b, '<': a < b, '>=': a >= b, '<=': a <= b}[op]


def select(table, query):
    groups, order = parse_query(query)
    hits = [r for r in rows(table) if all(any(test(r, c) for c in g) for g in groups)]
    for o in reversed(order):
        desc = o.startswith('DESC')
        field = o[4:] if desc else o
        hits.sort(key=lambda r: (walk(r['sys_class_name'], r, field) or (0, 0, ''))[2], reverse=desc)
    return hits


# ---------------------------------------------------------------- writing
def values(table, body):
    out = {}
    for k, v in body.items():
        if k in ('sys_id', 'sys_class_name'):
            continue
        ref = ref_table(table, k)
        out[k] = resolve(ref, text(v)) if ref else text(v)
    return out


def update(table, row, vals, user):
    was_active = row.get('active') != 'false'
    row.update(vals)
    row['sys_updated_on'], row['sys_updated_by'] = now(), user
    if is_a(table, 'task') and 'state' in vals:  # business rule: Closed (7) and Canceled (8) end a task
        row['active'] = 'false' if vals['state'] in ('7', '8') else 'true'
        if row['active'] == 'false' and (was_active or not row.get('closed_at')):
            row['closed_at'] = row['sys_updated_on']
    CACHE.clear()
    return row


def insert(table, vals, user, sys_id=''):
    row = {'sys_id': sys_id if SYSID.match(sys_id) else uuid.uuid4().hex, 'sys_class_name': table,
           'sys_created_on': now(), 'sys_created_by': user}
    if is_a(table, 'task'):
        row.update(active='true', opened_at=row['sys_created_on'])
    T.setdefault(table, []).append(row)
    return update(table, row, vals, user)


def delete(row):
    T[row['sys_class_name']].remove(row)
    if is_a(row['sys_class_name'], 'cmdb_ci'):  # a CI takes its relations along
        T['cmdb_rel_ci'] = [r for r in T.get('cmdb_rel_ci', []) if row['sys_id'] not in (r.get('parent'), r.get('child'))]
    CACHE.clear()


def relate(parent, child, type_id, user):
    """(relation row, created?) for parent -type-> child in cmdb_rel_ci."""
    rel = next((r for r in rows('cmdb_rel_ci')
                if (r.get('parent'), r.get('child'), r.get('type')) == (parent, child, type_id)), None)
    return (rel, False) if rel else (insert('cmdb_rel_ci', {'parent': parent, 'child': child, 'type': type_id}, user), True)


# ---------------------------------------------------------------- CMDB rules (cmdb_identifier*, cmdb_rel_type_suggest)
def rule_for(cls):
    """The identification rule of the class or of its nearest super class."""
    for t in hierarchy(cls):
        rule = next((r for r in rows('cmdb_identifier') if r.get('applies_to') == t and r.get('active') != 'false'), None)
        if rule:
            return rule
    return None


def entries(rule):
    es = [e for e in rows('cmdb_identifier_entry') if e.get('identifier') == rule['sys_id'] and e.get('active') != 'false']
    return [e['attributes'] for e in sorted(es, key=lambda e: number(e.get('priority') or '0') or 0)]


def depends_on(rule):
    return [{'parent': d.get('parent', ''), 'child': d.get('child', ''), 'relation_type': d.get('relation_type', '')}
            for d in rows('cmdb_identifier_dependency') if d.get('identifier') == rule['sys_id']]


def relationship_rules(cls):
    out = []
    for s in rows('cmdb_rel_type_suggest'):
        parent, child = (s['base_class'], s['dependent_class']) if s.get('parent') != 'false' else (s['dependent_class'], s['base_class'])
        if is_a(cls, parent):
            out.append({'parent': parent, 'child': child, 'relation_type': s.get('cmdb_rel_type', '')})
    return out


def meta(cls):
    attributes = {}
    for t in reversed(hierarchy(cls)):
        for d in T.get('sys_dictionary', []):
            if d.get('name') == t and d.get('element'):
                v = d.get('internal_type', '')
                attributes[d['element']] = {'element': d['element'], 'type': name_of('sys_glide_object', v) if SYSID.match(v) else v,
                                            'reference': ref_of(d)}
    rule = rule_for(cls)
    ids = {'identifiers': [{'attributes': a} for a in entries(rule)], 'depends_on': depends_on(rule)} if rule else {}
    return {'attributes': list(attributes.values()), 'identification_rules': ids, 'relationship_rules': relationship_rules(cls)}


def instance(base, row, fields):
    def rel(r, end):
        target = by_id('cmdb_ci', r.get(end, ''))
        return {'sys_id': r['sys_id'],
                'type': {'display_value': name_of('cmdb_rel_type', r.get('type', '')),
                         'link': f"{base}/api/now/table/cmdb_rel_type/{r.get('type', '')}", 'value': r.get('type', '')},
                'target': {'display_value': display(target),
                           'link': f"{base}/api/now/cmdb/instance/{target['sys_class_name'] if target else 'cmdb_ci'}/{r.get(end, '')}",
                           'value': r.get(end, '')}}
    attrs = {f: w[2] for f in fields for w in [walk(row['sys_class_name'], row, f)] if w} if fields else \
        {k: v for k, v in row.items() if k != 'user_password'}
    sid = row['sys_id']
    return {'attributes': attrs,
            'outbound_relations': [rel(r, 'child') for r in rows('cmdb_rel_ci') if r.get('parent') == sid],
            'inbound_relations': [rel(r, 'parent') for r in rows('cmdb_rel_ci') if r.get('child') == sid]}


# ---------------------------------------------------------------- identifyreconcile
def failure(cls, error, message):
    return {'className': cls, 'operation': 'NO_CHANGE', 'sysId': 'Unknown', 'errors': [{'error': error, 'message': message}]}


def reconcile(i, items, relations, ids, done, source, user):
    """The result for items[i], or None while the item it depends on is not processed yet."""
    item = items[i]
    cls, vals = item.get('className', ''), {k: text(v) for k, v in (item.get('values') or {}).items()}
    if not known(cls) or not is_a(cls, 'cmdb_ci'):
        return failure(cls, 'NO_CLASS_NAME_FOR_INDEPENDENT_CI', f'No valid class name [{cls}] for payload item {json.dumps(item)}')
    rule = rule_for(cls)
    if not rule:
        return failure(cls, 'IDENTIFICATION_RULE_MISSING', f'Identification Rule Missing for table [{cls}]')
    host, valid = None, lambda n: isinstance(n, int) and 0 <= n < len(items)
    deps = depends_on(rule)
    for d in deps:  # a dependent item is identified together with the item it depends on, through a payload relation
        mine, other = ('parent', 'child') if is_a(cls, d['parent']) else ('child', 'parent')
        for r in relations:
            if r.get(mine) == i and valid(r.get(other)) and r.get('type') == name_of('cmdb_rel_type', d['relation_type']) \
                    and is_a(items[r[other]].get('className', ''), d[other]):
                host = (r[other], mine, other, d['relation_type'])
    if deps and not host:
        wanted = ', '.join(f"{d['parent']} {name_of('cmdb_rel_type', d['relation_type'])} {d['child']}" for d in deps)
        return failure(cls, 'MISSING_DEPENDENCY', f'In payload no relations defined for dependent class [{cls}] that matches any '
                       f"containment/hosting rules: [{wanted}] Add appropriate relations in payload for '{json.dumps(item)}'")
    if host and host[0] not in done:
        return None
    if host and not ids[host[0]]:
        return failure(cls, 'ABANDONED', f"Abandoning processing payload item '{json.dumps(item)}' since the item it depends on has errors")
    if vals.get('sys_id'):
        row = by_id(cls, vals['sys_id'])
        if not row:
            return failure(cls, 'ABANDONED', f"Can't find matched record with sys_id [{vals['sys_id']}] in table [{cls}]")
    else:
        attrs = next((a.split(',') for a in entries(rule) if all(vals.get(x) for x in a.split(','))), None)
        if attrs is None:
            return failure(cls, 'MISSING_MATCHING_ATTRIBUTES', 'In payload missing minimum set of input values for criterion (identifier '
                           f"entries) attributes from identify rule for table [{cls}]. Add these input values in payload item '{json.dumps(item)}'")
        found = [r for r in rows(rule['applies_to']) if all(r.get(x, '').lower() == vals[x].lower() for x in attrs)
                 and (not host or any(rel.get(host[1]) == r['sys_id'] and rel.get(host[2]) == ids[host[0]] and rel.get('type') == host[3]
                                      for rel in rows('cmdb_rel_ci')))]
        row = min(found, key=lambda r: r.get('sys_created_on', '')) if found else None  # duplicates: the oldest wins
    new = values(cls, vals)
    if row is None:
        row, op = insert(cls, {'discovery_source': source, **new}, user), 'INSERT'
    elif any(row.get(k, '') != v for k, v in new.items()):
        update(row['sys_class_name'], row, new, user)
        op = 'UPDATE'
    else:
        op = 'NO_CHANGE'
    ids[i] = row['sys_id']
    return {'className': row['sys_class_name'], 'operation': op, 'sysId': row['sys_id']}


def identify_reconcile(body, source, user):
    items, relations = body.get('items') or [], body.get('relations') or []
    ids, done = [None] * len(items), {}
    ok_source = any(c.get('name') == 'cmdb_ci' and c.get('element') == 'discovery_source' and c.get('value') == source
                    for c in T.get('sys_choice', []))
    if not ok_source:
        message = f'In payload invalid data source [{source}] from field [discovery_source] in table [cmdb_ci]' if source \
            else 'In payload no data source exist'
        done = {i: failure(item.get('className', ''), 'INVALID_INPUT_DATA', message) for i, item in enumerate(items)}
    todo = [i for i in range(len(items)) if i not in done]
    while todo:
        progressed = False
        for i in list(todo):
            result = reconcile(i, items, relations, ids, done, source, user)
            if result is not None:
                done[i], progressed = result, True
                todo.remove(i)
        if not progressed:
            for i in todo:  # dependencies in a circle
                done[i] = failure(items[i].get('className', ''), 'QUALIFICATION_LOOP', f'Dependency loop at payload item {json.dumps(items[i])}')
            todo = []
    out_relations = []
    for r in relations:
        p, c, type_name = r.get('parent'), r.get('child'), r.get('type', '')
        rel_type = next((t for t in rows('cmdb_rel_type') if t.get('name') == type_name), None)
        if not (isinstance(p, int) and 0 <= p < len(items)):
            out_relations.append(failure('cmdb_rel_ci', 'INVALID_INPUT_DATA', f'Relation {json.dumps(r)} has invalid parent record index'))
        elif not (isinstance(c, int) and 0 <= c < len(items)):
            out_relations.append(failure('cmdb_rel_ci', 'INVALID_INPUT_DATA', f'Relation {json.dumps(r)} has invalid child record index'))
        elif not rel_type:
            out_relations.append(failure('cmdb_rel_ci', 'INVALID_INPUT_DATA', f'No such relationship with name [{type_name}] exists'))
        elif not (ids[p] and ids[c]):
            out_relations.append(failure('cmdb_rel_ci', 'ABANDONED', f'Abandoning processing payload item relation {json.dumps(r)} since its items have errors'))
        else:
            rel, created = relate(ids[p], ids[c], rel_type['sys_id'], user)
            out_relations.append({'className': 'cmdb_rel_ci', 'operation': 'INSERT' if created else 'NO_CHANGE', 'sysId': rel['sys_id']})
    return {'items': [done[i] for i in range(len(items))], 'relations': out_relations}


# ---------------------------------------------------------------- HTTP
def route(method, s, q, body, base, user):
    """(status, JSON answer, headers) for the path segments s."""
    dv = q.get('sysparm_display_value', 'false').lower()
    fields = [f for f in q.get('sysparm_fields', '').split(',') if f]
    if s[:3] == ['api', 'now', 'table'] and len(s) in (4, 5) and method in ('GET', 'POST', 'PUT', 'DELETE'):
        table = s[3]
        if not known(table):
            raise ApiError(400, f'Invalid table {table}')
        if len(s) == 4 and method == 'GET':
            hits = select(table, q.get('sysparm_query', ''))
            offset, limit = int(q.get('sysparm_offset') or 0), int(q.get('sysparm_limit') or 10000)
            return 200, {'result': [render(base, r, fields, dv) for r in hits[offset:offset + limit]]}, {'X-Total-Count': len(hits)}
        if len(s) == 4 and method == 'POST':
            row = insert(table, values(table, body), user, text(body.get('sys_id')))
            return 201, {'result': render(base, row, fields, dv)}, {'Location': f"{base}/api/now/table/{table}/{row['sys_id']}"}
        if len(s) == 4:
            raise ApiError(405, 'Method not Supported', f'{method} method not supported for API')
        row = by_id(table, s[4])
        if not row:
            raise ApiError(404, 'No Record found', "Record doesn't exist or ACL restricts the record retrieval")
        if method == 'PUT':
            return 200, {'result': render(base, update(table, row, values(table, body), user), fields, dv)}, {}
        if method == 'DELETE':
            delete(row)
            return 204, None, {}
    if s[:4] == ['api', 'now', 'cmdb', 'meta'] and len(s) == 5 and method == 'GET':
        if not known(s[4]):
            raise ApiError(400, f'Invalid class {s[4]}')
        return 200, {'result': meta(s[4])}, {}
    if s[:4] == ['api', 'now', 'cmdb', 'instance'] and len(s) in (6, 7, 8) and (len(s) == 6 or s[6] == 'relation'):
        row = by_id(s[4], s[5]) if known(s[4]) else None
        if not row:
            raise ApiError(404, 'No Record found', f'No record of class {s[4]} with sys_id {s[5]}')
        if len(s) == 6 and method == 'GET':
            return 200, {'result': instance(base, row, fields)}, {}
        if len(s) == 7 and method == 'POST':
            new = [(row['sys_id'], r.get('target'), r.get('type')) for r in body.get('outbound_relations') or []] + \
                  [(r.get('target'), row['sys_id'], r.get('type')) for r in body.get('inbound_relations') or []]
            for parent, child, type_id in new:
                if not (by_id('cmdb_ci', parent) and by_id('cmdb_ci', child) and by_id('cmdb_rel_type', type_id)):
                    raise ApiError(400, 'Invalid relation', f'target and type must be sys_ids of a CI and of a cmdb_rel_type: {parent} {child} {type_id}')
            for parent, child, type_id in new:
                relate(parent, child, type_id, user)
            return 201, {'result': instance(base, row, [])}, {}
        if len(s) == 8 and method == 'DELETE':
            rel = by_id('cmdb_rel_ci', s[7])
            if not rel or row['sys_id'] not in (rel.get('parent'), rel.get('child')):
                raise ApiError(404, 'No Record found', f'No relation {s[7]} of {s[5]}')
            delete(rel)
            return 204, None, {}
    if s == ['api', 'now', 'identifyreconcile'] and method == 'POST':
        if not isinstance(body.get('items'), list):
            raise ApiError(400, 'Error occurred during parsing input json', 'items must be an array')
        return 200, {'result': identify_reconcile(body, q.get('sysparm_data_source', ''), user)}, {}
    raise ApiError(400, 'Requested URI does not represent any resource')


def user_of(header):
    try:
        name, _, password = base64.b64decode(header[6:]).decode().partition(':') if header.startswith('Basic ') else ('', '', None)
    except ValueError:
        return None
    row = next((r for r in T.get('sys_user', []) if r.get('user_name') == name), None)
    return name if row and row.get('user_password') == password and row.get('active') != 'false' else None


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        self.call('GET')

    def do_POST(self):
        self.call('POST')

    def do_PUT(self):
        self.call('PUT')

    def do_DELETE(self):
        self.call('DELETE')

    def read_body(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            data = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0], 16)
                data += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return data
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def call(self, method):
        path, _, query = self.path.partition('?')
        segments = [unquote(p) for p in re.sub('/+', '/', path).strip('/').split('/')]
        q = {}
        for k, v in parse_qsl(query, keep_blank_values=True):
            q.setdefault(k, v)  # a repeated parameter counts with its first value, as on ServiceNow
        scheme = 'https' if isinstance(self.connection, ssl.SSLSocket) else 'http'
        base = f"{scheme}://{self.headers.get('Host', 'localhost')}"
        raw = self.read_body()
        with LOCK:
            CACHE.clear()
            try:
                user = user_of(self.headers.get('Authorization', ''))
                if user is None:
                    raise ApiError(401, 'User Not Authenticated', 'Required to provide Auth information')
                try:
                    body = json.loads(raw) if raw.strip() else {}
                except ValueError as e:
                    raise ApiError(400, 'Exception while reading request', str(e))
                if not isinstance(body, dict):
                    raise ApiError(400, 'Exception while reading request', 'The payload is not a JSON object')
                status, answer, headers = route(method, segments, q, body, base, user)
            except ApiError as e:
                status, answer, headers = e.status, e.body, {'WWW-Authenticate': 'BASIC realm="Service-now"'} if e.status == 401 else {}
            except Exception as e:
                traceback.print_exc()
                status, answer, headers = 500, ApiError(500, 'Server error', str(e)).body, {}
        data = b'' if status == 204 else json.dumps(answer).encode()
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, str(v))
        if status != 204:
            self.send_header('Content-Type', 'application/json;charset=UTF-8')
            self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def load(path):
    with open(path) as f:
        data = json.load(f)
    for table, table_rows in data.items():
        if not table.startswith('_'):
            T[table] = [{'sys_class_name': table, **{k: text(v) for k, v in r.items()}} for r in table_rows]
    stamp = now()
    for table, table_rows in T.items():
        for r in table_rows:
            r.setdefault('sys_id', hashlib.md5(json.dumps([table, r], sort_keys=True).encode()).hexdigest())
            r.setdefault('sys_created_on', stamp)
            r.setdefault('sys_updated_on', stamp)
    for table, table_rows in T.items():  # references written by name in the data file become sys_ids
        for r in table_rows:
            for k, v in r.items():
                ref = ref_table(table, k)
                if ref:
                    r[k] = resolve(ref, v)
    CACHE.clear()


def tls_context(cert_dir):
    cert, key = os.path.join(cert_dir, 'servicenow.crt'), os.path.join(cert_dir, 'servicenow.key')
    if not (os.path.exists(cert) and os.path.exists(key)):
        os.makedirs(cert_dir, exist_ok=True)
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj', '/CN=localhost',
                        '-addext', 'subjectAltName=DNS:localhost,IP:127.0.0.1', '-keyout', key, '-out', cert],
                       check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def main():
    ap = argparse.ArgumentParser(description='ServiceNow stand-in')
    ap.add_argument('--data', default=os.path.join(HERE, 'data.json'))
    ap.add_argument('--host', default='127.0.0.1')
    ap.add_argument('--http-port', type=int, default=80)
    ap.add_argument('--https-port', type=int, default=443)
    ap.add_argument('--cert-dir', default=os.path.join(HERE, 'work'))
    args = ap.parse_args()
    load(args.data)
    plain, secure = ThreadingHTTPServer((args.host, args.http_port), Handler), ThreadingHTTPServer((args.host, args.https_port), Handler)
    secure.socket = tls_context(args.cert_dir).wrap_socket(secure.socket, server_side=True, do_handshake_on_connect=False)
    for server in (plain, secure):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print(f'ServiceNow stand-in listening on http://{args.host}:{args.http_port} and https://{args.host}:{args.https_port}'
          f' (data {args.data})', flush=True)
    threading.Event().wait()


if __name__ == '__main__':
    main()
