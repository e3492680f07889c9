#!/usr/bin/env python3
# Stand-in for the app's shop backend (the <base>/api/v2/ API), which cannot be had.
# Usage: python3 stubs/server/server.py [port]   (0 or none: any free port). Listens on 127.0.0.1,
# prints "PORT <n>" first. State lives in memory, seeded from seed.json next to this file.
# Every call but login needs the "token" header. Replies are HTTP 200 JSON: success has
# "error": false, "status": "SUCCESS"; failure has "status": "FAILURE" with "description" (and
# "message", which the buy screen reads). Failures are "error": true, except on the dispute and
# payment request screens, where "error": true logs the user out: there only a bad token is.
import json, os, re, sys, threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

SEED = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json'), encoding='utf-8'))
USERS = {u['id']: dict(u, pin='', brand='20', balance=float(u['balance']), due=float(u['due'])) for u in SEED['users']}
CATS = SEED['categories']
CARDS = {c['id']: dict(c, rate=float(c['rate']), cost=float(c['cost']), stock=list(c['stock'])) for c in SEED['cards']}
SHARES, PACKAGES, NEWS = SEED['shares'], SEED['packages'], SEED['news']
PURCHASES, FUNDS, DUES, DISPUTES, PRS = [], [], [], [], []
LOCK = threading.Lock()
START = datetime.now()
IDS = {}
PAGE = 10
# Earning fields of a purchase by the role of the user who gets them (master 4, distributor 5)
FIELD = {'1': 'brand_earning', '4': 'dist_earning', '5': 'sub_dist_earning', '2': 'user_earning'}
DAILY = {'1': 'brand_earning', '4': 'mast_earning', '5': 'dist_earning', '2': 'user_earning'}
DISPUTE_TEXT = {0: 'Open', 1: 'Processing', 2: 'Closed'}
PR_TEXT = {0: 'Pending', 1: 'Approved', 2: 'Rejected'}


class F(Exception):
    pass


def nid(kind):
    IDS[kind] = IDS.get(kind, 0) + 1
    return IDS[kind]


def m(x):
    return '%.2f' % x


def ts(dt):
    return dt.strftime('%Y-%m-%d %H:%M:%S')


def txn(prefix, i):
    return '%s%s%04d' % (prefix, START.strftime('%y%m%d%H%M'), i)


def num(q, k):
    try:
        v = float(q.get(k) or 0)
    except ValueError:
        raise F('Invalid %s' % k)
    if v < 0:
        raise F('Invalid %s' % k)
    return round(v, 2)


def ok(_d='', **kw):
    return dict(error=False, status='SUCCESS', description=_d, **kw)


def ujson(u, own=False):
    r = {k: str(u[k]) for k in ('id', 'username', 'name', 'email', 'mobile', 'address', 'role', 'packages')}
    r.update(balance=m(u['balance']), due=m(u['due']), tocken=u['tocken'] if own else '')
    return r


def chain(u):
    out = [u]
    while out[-1]['parent'] in USERS:
        out.append(USERS[out[-1]['parent']])
    return out


def sees(me, uid):
    return any(x is me for x in chain(USERS[uid]))


def child(me, uid):
    try:
        u = USERS[int(uid)]
    except (KeyError, ValueError):
        raise F('User not found')
    if u['parent'] != me['id']:
        raise F('Not your user')
    return u


def dated(items, q):
    # from/to are d-m-yyyy (no padding needed), both ends inclusive; blank means open
    def day(k):
        try:
            return datetime.strptime(q[k], '%d-%m-%Y').date() if q.get(k) else None
        except ValueError:
            raise F('Invalid date, use d-m-yyyy')
    lo, hi = day('from'), day('to')
    return [x for x in items if (not lo or x['at'].date() >= lo) and (not hi or x['at'].date() <= hi)]


def paged(items, q, ctx, fn):
    items = sorted(items, key=lambda x: x['id'], reverse=True)
    try:
        p = max(1, int(q.get('page') or 1))
    except ValueError:
        p = 1
    last = max(1, (len(items) + PAGE - 1) // PAGE)
    rest = {k: v for k, v in q.items() if k in ('from', 'to', 'type')}
    url = None
    if p < last:
        url = 'http://%s/api/v2/%s?%s' % (ctx['host'], ctx['path'], urlencode(dict(rest, page=p + 1)))
    return dict(total=len(items), per_page=PAGE, current_page=p, last_page=last, next_page_url=url,
                data=[fn(x) for x in items[(p - 1) * PAGE:p * PAGE]])


def card_cat(c):
    return next(x for x in CATS if x['id'] == c['category'])


def cat_json(c):
    subs = any(x['parent'] == c['id'] for x in CATS)
    return dict(id=c['id'], name=c['name'], name_in_arabic=c['name_in_arabic'], icon=c['icon'], type=c['type'],
                has_sub_category=1 if subs else 0, descrption=c['description'])


def card_json(c):
    return dict(id=str(c['id']), name=c['name'], description=c['description'], rate=m(c['rate']), icon=c['icon'],
                pin=c['pin'], size_type=c['size_type'], buy_limit=c['buy_limit'], stock=len(c['stock']))


def code_json(x):
    return dict(id=str(x[0]), username=x[1], password=x[2], serial_no=x[3], expiry=x[4])


def pur_json(p):
    u, c = USERS[p['user']], CARDS[p['card']]
    r = {k: (m(v) if isinstance(v, float) else str(v)) for k, v in p.items() if k not in ('at', 'codes')}
    r.update(name=u['name'], card_name=c['name'], icon=c['icon'], created_at=ts(p['at']), updated_at=ts(p['at']),
             card_detail=dict(id=c['id'], name=c['name'], icon=c['icon']), user_obj=dict(id=u['id'], name=u['name']))
    return r


def card_info(c, p):
    d, u = p['at'], USERS[p['user']]
    return dict(name=c['name'], card=c['name'], rate=m(c['rate']), type=str(card_cat(c)['type']), icon=c['icon'],
                desc=c['description'], opcode=c['pin'], pin=c['pin'], info=c['info'], color=c['color'],
                validity=c['validity'], volume=c['volume'], user_name=u['name'],
                date=d.strftime('%d-%m-%Y'), time=d.strftime('%H:%M:%S'), transaction_id=p['transaction_id'])


def purchase_of(me, pid):
    p = next((x for x in PURCHASES if str(x['id']) == str(pid)), None)
    if not p or not sees(me, p['user']):
        raise F('Purchase not found')
    return p


# ---- calls -----------------------------------------------------------------------------------

def login(q, ctx):
    u = next((x for x in USERS.values() if x['username'] == q.get('username')), None)
    if not u or u['password'] != q.get('password') or u['brand'] != q.get('brand'):
        raise F('Invalid username or password')
    return ok('Login successful', user=ujson(u, True))


def news(me, q, ctx):
    items = [dict({k: str(v) for k, v in n.items()}, created_at=ts(START), updated_at=ts(START)) for n in NEWS]
    return ok(news=items, user=ujson(me, True), due=me['due'], print_1_status=True, print_2_status=True,
              print_3_status=True)


def categories(me, q, ctx):
    return ok(categories=[cat_json(c) for c in CATS if c['parent'] == 0], print_1_status=True,
              print_2_status=True, print_3_status=True)


def sub_categories(me, q, ctx):  # DashFragment: body "category" = the parent category's id
    return ok(sub_categories=[cat_json(c) for c in CATS if c['parent'] and str(c['parent']) == q.get('category')])


def card_list(me, q, ctx, typ, sub):
    cat = int(sub) if sub != '0' else int(typ)
    return ok(card=[card_json(c) for c in CARDS.values() if c['category'] == cat])


def buy(me, q, ctx):
    try:
        c, n = CARDS[int(q.get('card'))], int(q.get('quantity'))
    except (KeyError, ValueError, TypeError):
        raise F('Invalid card or quantity')
    if n < 1:
        raise F('Please choose quantity atleast 1')
    if n > c['buy_limit']:
        raise F('Quantity over the buy limit of %d' % c['buy_limit'])
    if len(c['stock']) < n:
        raise F('Out of stock: %d left' % len(c['stock']))
    total = round(c['rate'] * n, 2)
    if me['balance'] < total:
        raise F('Insufficient balance')
    pid = nid('purchase')
    codes = [[nid('code')] + c['stock'].pop(0) for _ in range(n)]
    prev = me['balance']
    me['balance'] = round(prev - total, 2)
    ch, margin = chain(me), (c['rate'] - c['cost']) * n
    earn = dict.fromkeys(FIELD.values(), 0.0)
    brand = ch[-1]
    bprev = brand['balance']
    for role, pct in SHARES.items():
        holder = next((x for x in ch if x['role'] == role), brand)
        amt = round(margin * pct / 100, 2)
        earn[FIELD[holder['role']]] += amt
        if holder is not me:  # earnings go to the balances up the chain; the buyer's is its resale margin
            holder['balance'] = round(holder['balance'] + amt, 2)
    dist = next((x['id'] for x in ch if x['role'] == '5'), '')
    p = dict(id=pid, transaction_id=txn('TX', pid), user=me['id'], card=c['id'], brand=brand['id'], dist_id=dist,
             created_by=me['id'], count=n, amount=float(c['rate']), actual_amount=total, previous_balance=prev,
             after_balance=me['balance'], brand_actual_cost=float(c['cost'] * n), brand_previous_balance=bprev,
             brand_after_balance=brand['balance'], cards=','.join(str(x[0]) for x in codes),
             description=c['description'], user_agent='android', status='SUCCESS', at=datetime.now(), codes=codes)
    p.update(earn)
    PURCHASES.append(p)
    return ok('Purchase successful', user=ujson(me, True), detail=[code_json(x) for x in codes], **card_info(c, p))


def card_data(me, q, ctx):
    p = purchase_of(me, q.get('id'))
    c = CARDS[p['card']]
    return ok(cards=[code_json(x) for x in p['codes']], user=USERS[p['user']]['name'], **card_info(c, p))


def purchase_report(me, q, ctx):
    items = dated([p for p in PURCHASES if sees(me, p['user'])], q)
    s = lambda k: m(sum(p[k] for p in items))
    return ok(success=s('actual_amount'), success_count=sum(p['count'] for p in items), my_earn=s('brand_earning'),
              u_earn=s('user_earning'), dist_earn=s('dist_earning'), sub_dist_earn=s('sub_dist_earning'),
              history=paged(items, q, ctx, pur_json))


def daily(me, q, ctx):
    today = datetime.now().strftime('%d-%m-%Y')
    q = dict(q, **{k: q.get(k) or today for k in ('from', 'to')})
    rows = {}
    for p in dated([p for p in PURCHASES if sees(me, p['user'])], q):
        r = rows.setdefault(p['card'], dict(name=CARDS[p['card']]['name'], count=0, total=0.0,
                                             **dict.fromkeys(DAILY.values(), 0.0)))
        r['count'] += p['count']
        r['total'] += p['actual_amount']
        for role in DAILY:
            r[DAILY[role]] += p[FIELD[role]]
    hist = [{k: (m(v) if isinstance(v, float) else str(v)) for k, v in r.items()} for r in rows.values()]
    s = lambda k: m(sum(r[k] for r in rows.values()))
    return ok(**{'from': q['from'], 'to': q['to']}, counts=str(sum(r['count'] for r in rows.values())),
              total=s('total'), b_earns=s('brand_earning'), u_earns=s('user_earning'), m_earns=s('mast_earning'),
              d_earns=s('dist_earning'), history=hist)


def deposit(me, q, ctx):
    u = child(me, q.get('user'))
    amount, payment = num(q, 'amount'), num(q, 'payment')
    if not amount and not payment:
        raise F('Please enter an amount')
    if amount > me['balance']:
        raise F('Insufficient balance')
    if payment > u['due']:
        raise F('Payment is more than the due of %s' % m(u['due']))
    now, credit = datetime.now(), q.get('deposit_type') == '2'  # "2": on credit, adds to the due
    if amount:
        i = nid('fund')
        FUNDS.append(dict(id=i, transaction_id=txn('FD', i), sender=me['id'], receiver=u['id'], amount=amount,
                          s_prev=me['balance'], r_prev=u['balance'], description=q.get('description', ''), at=now))
        me['balance'] = round(me['balance'] - amount, 2)
        u['balance'] = round(u['balance'] + amount, 2)
        FUNDS[-1].update(s_after=me['balance'], r_after=u['balance'])
    if credit and amount or payment:
        add = amount if credit else 0.0
        i = nid('due')
        DUES.append(dict(id=i, transaction_id=txn('DU', i), user=u['id'], parent=me['id'], amount=add,
                         payment=payment, due=add - payment, prev_due=u['due'], at=now))
        u['due'] = round(u['due'] + add - payment, 2)
        DUES[-1]['final_due'] = u['due']
    return ok('Amount of %s deposited to %s' % (m(amount), u['name']) if amount else
              'Payment of %s received from %s' % (m(payment), u['name']), user=ujson(me, True))


def funds(me, q, ctx, received):
    mine, other, pre = ('receiver', 'sender', 'r_') if received else ('sender', 'receiver', 's_')
    items = dated([f for f in FUNDS if f[mine] == me['id']], q)

    def out(f):
        return dict(id=str(f['id']), transaction_id=f['transaction_id'], name=USERS[f[other]]['name'],
                    amount=m(f['amount']), previous_balance=m(f[pre + 'prev']), after_balance=m(f[pre + 'after']),
                    description=f['description'], created_at=ts(f['at']))
    return ok(total=m(sum(f['amount'] for f in items)), history=paged(items, q, ctx, out))


def dues(me, q, ctx):
    users_due = q.get('type', '1') != '2'  # "1": dues of my users, "2": my own due to my parent
    items = dated([d for d in DUES if d['parent' if users_due else 'user'] == me['id']], q)
    total = sum(u['due'] for u in USERS.values() if u['parent'] == me['id']) if users_due else me['due']

    def out(d):
        who = USERS[d['user' if users_due else 'parent']]
        return dict({k: m(d[k]) for k in ('amount', 'payment', 'due', 'prev_due', 'final_due')}, id=str(d['id']),
                    user_name=who['name'], transaction_id=d['transaction_id'], created_at=ts(d['at']))
    return ok(total=m(total), history=paged(items, q, ctx, out))


def dispute_json(d):
    return dict(id=d['id'], purchase_id=d['purchase'], status=d['status'], status_text=DISPUTE_TEXT[d['status']],
                created_at=ts(d['at']), purchase=pur_json(purchase_of(USERS[d['user']], d['purchase'])),
                last_dispute=msg_json(d['messages'][-1]))


def msg_json(x):
    u = USERS[x['user']]
    return dict(id=x['id'], message=x['message'], status=x['status'], status_text=DISPUTE_TEXT[x['status']],
                is_support=x['is_support'], created_at=ts(x['at']), user=dict(id=u['id'], name=u['name']))


def dispute_list(me, q, ctx):
    items = dated([d for d in DISPUTES if sees(me, d['user'])], q)
    n = lambda s: sum(1 for d in items if d['status'] == s)
    return ok(open=n(0), processing=n(1), closed=n(2), history=paged(items, q, ctx, dispute_json))


def dispute_detail(me, q, ctx):
    p = purchase_of(me, q.get('purchase_id'))
    d = next((x for x in DISPUTES if x['purchase'] == p['id']), None)
    return ok(purchase=pur_json(p), disputes=[msg_json(x) for x in d['messages']] if d else [],
              status_text=DISPUTE_TEXT[d['status']] if d else '')


def dispute_create(me, q, ctx):
    p = purchase_of(me, q.get('purchase_id'))
    text = (q.get('message') or '').strip()
    if not text:
        raise F('Please enter a message')
    status = int(q.get('status') or 0) if (q.get('status') or '0') in ('0', '1', '2') else 0
    now = datetime.now()
    d = next((x for x in DISPUTES if x['purchase'] == p['id']), None)
    if not d:
        d = dict(id=nid('dispute'), purchase=p['id'], user=p['user'], at=now, messages=[])
        DISPUTES.append(d)
    d['status'] = status
    d['messages'].append(dict(id=nid('message'), user=me['id'], message=text, status=status,
                              is_support=0 if me['id'] == p['user'] else 1, at=now))
    return ok('Dispute message sent')


def pr_json(r):
    return dict(id=r['id'], amount=m(r['amount']), ref_no=r['ref_no'], date=r['date'], notes=r['notes'],
                status=r['status'], status_text=PR_TEXT[r['status']], rejection_reason=r['rejection_reason'],
                transaction_id=r['transaction_id'], user_name=USERS[r['user']]['name'], created_at=ts(r['at']))


def pr_report(me, q, ctx):
    items = dated([r for r in PRS if me['id'] in (r['user'], r['parent'])], q)
    n = lambda s: sum(1 for r in items if r['status'] == s)
    return ok(pending=n(0), approved=n(1), rejected=n(2), history=paged(items, q, ctx, pr_json))


def pr_create(me, q, ctx):
    amount = num(q, 'amount')
    if not amount:
        raise F('Please enter an amount')
    if me['parent'] not in USERS:
        raise F('No parent to request from')
    i = nid('pr')
    PRS.append(dict(id=i, transaction_id=txn('PR', i), user=me['id'], parent=me['parent'], amount=amount,
                    ref_no=q.get('ref_no', ''), date=q.get('date', ''), notes=q.get('notes', ''), status=0,
                    rejection_reason='', at=datetime.now()))
    return ok('Payment request created')


def pr_update(me, q, ctx):
    r = next((x for x in PRS if str(x['id']) == q.get('payment_req_id')), None)
    if not r or me['id'] not in (r['user'], r['parent']):
        raise F('Payment request not found')
    if r['status'] != 0:
        raise F('Payment request is not pending')
    st = q.get('status')
    if st == '2':  # the requester cancels, the parent rejects
        r.update(status=2, rejection_reason=q.get('reason') or ('Cancelled' if me['id'] == r['user'] else 'Rejected'))
        return ok('Payment request cancelled' if me['id'] == r['user'] else 'Payment request rejected')
    if st == '1' and me['id'] == r['parent']:  # approval moves the amount to the requester
        deposit(me, {'user': str(r['user']), 'amount': str(r['amount']), 'description': 'Payment request %d' % r['id']}, ctx)
        r['status'] = 1
        return ok('Payment request approved', user=ujson(me, True))
    raise F('Status not allowed')


def signup(me, q, ctx):
    role = q.get('role', '')
    if role not in {'1': ('4', '5', '2'), '4': ('5', '2'), '5': ('2',)}.get(me['role'], ()):
        raise F('You cannot create a user of this role')
    if q.get('brand') != me['brand']:
        raise F('Unknown brand')
    for k in ('username', 'name', 'email', 'mobile', 'password'):
        if not q.get(k):
            raise F('Please enter the %s' % k)
    if any(u['username'] == q['username'] for u in USERS.values()):
        raise F('Username already taken')
    i = max(USERS) + 1
    USERS[i] = dict(id=i, parent=me['id'], role=role, username=q['username'], password=q['password'], pin='',
                    tocken='tok-%d-%s' % (i, os.urandom(6).hex()), name=q['name'], email=q['email'],
                    mobile=q['mobile'], address='', balance=0.0, due=0.0, packages='', brand=me['brand'])
    return ok('New user created')


def profile(me, q, ctx):
    if q.get('user_id') not in (None, str(me['id'])):
        raise F('You can only update your own profile')
    if q.get('password') and len(q['password']) < 4:
        raise F('Password too short')
    for k in ('name', 'email', 'mobile', 'address', 'password'):
        if q.get(k):
            me[k] = q[k]
    if q.get('pin'):
        me['pin'] = q['pin']
    return ok('Profile updated', user=ujson(me, True))


def wallet(me, q, ctx):
    return ok(user=ujson(me, True), users=[ujson(u) for u in USERS.values() if u['parent'] == me['id']],
              packages=PACKAGES)


def package(me, q, ctx):
    u = child(me, q.get('pk'))
    if not any(str(p['value']) == q.get('value') for p in PACKAGES):
        raise F('Please select a package')
    u['packages'] = q['value']
    return ok('Package updated for %s' % u['name'], user=ujson(me, True))


ROUTES = {
    'news': news, 'card/category': categories, 'card/sub_category': sub_categories, 'card/buy': buy, 'card/card_data': card_data,
    'card/txn/purchase': purchase_report, 'card/txn/daily': daily, 'fund/deposit': deposit, 'fund/due': dues,
    'fund/received': lambda me, q, c: funds(me, q, c, True), 'fund/transferred': lambda me, q, c: funds(me, q, c, False),
    'dispute': dispute_list, 'dispute/detail': dispute_detail, 'dispute/create': dispute_create,
    'payment/request/report': pr_report, 'payment/request/create': pr_create, 'payment/request/update': pr_update,
    'user/signup': signup, 'user/update/profile': profile, 'user/wallet/check': wallet, 'user/update/package': package,
}


def route(path, q, token, ctx):
    soft = path.startswith(('dispute', 'payment/'))
    try:
        if path == 'login':
            return login(q, ctx)
        me = next((u for u in USERS.values() if token and u['tocken'] == token), None)
        if not me:
            return dict(error=True, status='FAILURE', description='Invalid or expired token, please login again',
                        message='Invalid or expired token, please login again')
        if path in ROUTES:
            return ROUTES[path](me, q, ctx)
        r = re.fullmatch(r'card/list/(\d+)/(\d+)', path)
        if r:
            return card_list(me, q, ctx, *r.groups())
        return None
    except F as e:
        return dict(error=not soft, status='FAILURE', description=str(e), message=str(e))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlsplit(self.path)
        path = u.path[len('/api/v2/'):].strip('/') if u.path.startswith('/api/v2/') else None
        q = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        n = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(n).decode('utf-8', 'replace') if n else ''
        if body and 'json' in (self.headers.get('Content-Type') or ''):
            q.update({k: str(v) for k, v in json.loads(body).items()})
        elif body:
            q.update({k: v[-1] for k, v in parse_qs(body, keep_blank_values=True).items()})
        ctx = dict(path=path, host=self.headers.get('Host') or '%s:%d' % self.server.server_address[:2])
        with LOCK:
            r = route(path, q, self.headers.get('token'), ctx) if path is not None else None
        code = 200 if r is not None else 404
        data = json.dumps(r if r is not None else dict(error=True, status='FAILURE', description='Not found')).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_POST = do_GET

    def log_message(self, fmt, *args):
        sys.stderr.write('%s\n' % (fmt % args))


if __name__ == '__main__':
    srv = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print('PORT %d' % srv.server_address[1], flush=True)
    srv.serve_forever()
