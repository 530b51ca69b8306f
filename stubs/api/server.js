// Stand-in for the app's backend API server, which can't be had. It serves the paths the app calls (at the root,
// POST with a JSON body, GET /code/country), keeps accounts, codes, points, orders and wallet addresses in memory,
// takes catalogs from the JSON files beside it and draws its product images as small plain PNGs. It also stands in
// for the PG payment page (/PG/PGList), which always answers unpaid, and credits GDC sent to the hot wallet from a
// registered address, read from the Ethereum node at KWAPP_ETH_URL. Node.js built-ins only.
// Codes the app never receives (SMS, e-mail, password reset) are printed and served at GET /_stub/codes?to=<target>.
'use strict';
const http = require('http'), fs = require('fs'), path = require('path'), crypto = require('crypto'), zlib = require('zlib');

const PORT = +process.env.KWAPP_API_PORT || 18080;
const ETH_URL = process.env.KWAPP_ETH_URL || 'http://127.0.0.1:18545';
const PG_RETURN = 'kwapp://payment';                        // the app's return link (CommonActivity intent filter)
const GDC = '0x301C755bA0fcA00B1923768Fffb3Df7f4E63aF31';   // EthereumWallet.gdcContractAddr (mainnet)
const HOT = '0xc682c8e62946C1b34201B98D1E5397f052d9E7Ba';   // EthereumWallet.hotWalletAddr
const TRANSFER = '0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef';
const CODE_TTL = 10 * 60 * 1000;

const load = n => JSON.parse(fs.readFileSync(path.join(__dirname, n + '.json'), 'utf8'));
const seed = load('seed'), countries = load('countries').countries, topup = load('topup'), gift = load('gift'), games = load('games');

// ---------------------------------------------------------------- state
const accounts = {};            // userid -> account
const codes = [];               // {kind, to, code, exp}
const verified = new Set();     // "sms:<mobile>", "email:<email>"
const oneTime = {};             // oneTimeUserID -> {userid, exp}
const pgTx = {};                // tx -> PG transaction
const wallets = {};             // userid -> {Address, Coin}
const credited = new Set();     // "<txHash>:<logIndex>" of GDC transfers already credited
const orders = { game: [], gift: [], topup: [] };
const stock = {};               // game id -> keys left
const secret = crypto.randomBytes(16);
let seq = 0;

const newAccount = a => Object.assign({ address: '', status_code: 'N', keypin: crypto.randomBytes(8).toString('hex'),
  gst_point: 0, gst_cash: 0, buyerLevel: 'Verified', sellerLevel: 'Verified', buy_amount: 0, sell_amount: 0 }, a);
for (const a of seed.accounts) accounts[a.userid] = newAccount(a);

// ---------------------------------------------------------------- helpers
const ok = (data, message = 'OK') => ({ statusCode: '0000', message, data });
const err = (message, statusCode = '1000') => ({ statusCode, message });
const num = n => (+n).toFixed(8).replace(/\.?0+$/, '');             // point amounts as numeric strings
const pad2 = n => String(n).padStart(2, '0');
const now = () => { const d = new Date();
  return `${d.getFullYear()}-${pad2(d.getMonth() + 1)}-${pad2(d.getDate())} ${pad2(d.getHours())}:${pad2(d.getMinutes())}:${pad2(d.getSeconds())}`; };
const tranId = p => `${p}-${now().slice(0, 10).replace(/-/g, '')}-${String(++seq).padStart(4, '0')}`;
const user = id => { const a = accounts[id]; return a && a.status_code === 'N' ? a : null; };
const byEmail = e => Object.values(accounts).find(a => a.email.toLowerCase() === String(e).toLowerCase());
const countryName = cc => (countries.find(c => c.country_code === cc) || {}).name_eng || '';
const amountOf = s => String(s == null ? '' : s).replace(/,/g, '');
const payHash = (kind, id, amount) =>
  crypto.createHmac('sha256', secret).update(`${kind}|${id}|${amountOf(amount)}`).digest('hex').slice(0, 32);
const rand = (n, abc = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789') =>
  Array.from(crypto.randomBytes(n), b => abc[b % abc.length]).join('');
const serial = () => [rand(5), rand(5), rand(5)].join('-');
const gdcRate = () => +(seed.exchange.find(r => r.fromCurrencyCode === 'GDC') || { rate: 0 }).rate;

function issue(kind, to) {
  const code = String(crypto.randomInt(0, 1e6)).padStart(6, '0');
  codes.push({ kind, to, code, exp: Date.now() + CODE_TTL });
  console.log(`[code] ${kind} for ${to}: ${code}`);
}
function check(kind, to, code) {
  const i = codes.findIndex(c => c.kind === kind && c.to === to && c.code === String(code) && c.exp > Date.now());
  if (i < 0) return false;
  codes.splice(i, 1);
  return true;
}

// Takes cash first, then points. False when the balance does not cover the cost.
function spend(a, cost) {
  if (!(cost > 0) || cost > a.gst_point + a.gst_cash + 1e-9) return false;
  const fromCash = Math.min(a.gst_cash, cost);
  a.gst_cash = +(a.gst_cash - fromCash).toFixed(8);
  a.gst_point = +(a.gst_point - (cost - fromCash)).toFixed(8);
  a.buy_amount = +(a.buy_amount + cost).toFixed(8);
  return true;
}

// ---------------------------------------------------------------- PNG
const png = (w, h, type, raw) => {
  const chunk = (t, d) => { const l = Buffer.alloc(4), c = Buffer.alloc(4), td = Buffer.concat([Buffer.from(t), d]);
    l.writeUInt32BE(d.length); c.writeUInt32BE(zlib.crc32(td)); return Buffer.concat([l, td, c]); };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = type;
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
};
// An 8x8 image of one colour taken from the name.
const images = {};
const solidPng = name => images[name] || (images[name] = (() => {
  const rgb = crypto.createHash('md5').update(name).digest().subarray(0, 3), row = [0];
  for (let x = 0; x < 8; x++) row.push(...rgb);
  return png(8, 8, 2, Buffer.concat(Array(8).fill(Buffer.from(row))));
})());
// A serial key drawn in a 3x5 pixel font, black on white, for keys delivered as images.
const FONT_CHARS = '0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-';
const FONT = ('75557 26227 71747 71717 55711 74717 74757 71111 75757 75717 25755 65656 34443 65556 74647 74644 34553 ' +
  '55755 72227 11152 55655 44447 57755 65555 25552 65644 25563 65655 34216 72222 55557 55552 55775 55255 55222 71247 00700').split(' ');
function textPng(text, s = 3) {
  const w = (text.length * 4 + 3) * s, h = 9 * s, rows = [];
  for (let y = 0; y < h; y++) {
    const row = Buffer.alloc(w + 1, 255); row[0] = 0;
    const gy = Math.floor(y / s) - 2;
    for (let x = 0; x < w && gy >= 0 && gy < 5; x++) {
      const gx = Math.floor(x / s) - 2, ci = Math.floor(gx / 4), g = FONT[FONT_CHARS.indexOf(text[ci])];
      if (gx >= 0 && gx % 4 < 3 && g && (+g[gy] >> (2 - gx % 4)) & 1) row[x + 1] = 0;
    }
    rows.push(row);
  }
  return png(w, h, 0, Buffer.concat(rows));
}

// ---------------------------------------------------------------- GDC -> GST POINT (J23)
// Credits, once each, GDC Transfer logs from the user's registered address to the hot wallet.
async function creditGdc(a) {
  const w = wallets[a.userid];
  if (!w) return;
  const topic = addr => '0x' + addr.slice(2).toLowerCase().padStart(64, '0');
  let logs;
  try {
    const r = await fetch(ETH_URL, { method: 'POST', headers: { 'Content-Type': 'application/json' }, signal: AbortSignal.timeout(5000),
      body: JSON.stringify({ jsonrpc: '2.0', id: 1, method: 'eth_getLogs',
        params: [{ address: GDC, fromBlock: '0x0', toBlock: 'latest', topics: [TRANSFER, topic(w.Address), topic(HOT)] }] }) });
    logs = (await r.json()).result;
  } catch (e) {
    return;                                  // no node: nothing credited
  }
  const rate = BigInt(Math.round(gdcRate() * 1e8));
  for (const l of Array.isArray(logs) ? logs : []) {
    const key = `${l.transactionHash}:${BigInt(l.logIndex)}`;
    if (l.removed || credited.has(key)) continue;
    credited.add(key);
    const points = Number(BigInt(l.data) * rate / 10n ** 18n) / 1e8;
    a.gst_point = +(a.gst_point + points).toFixed(8);
    console.log(`[gdc] ${a.userid} +${num(points)} GST POINT (tx ${l.transactionHash})`);
  }
}

// ---------------------------------------------------------------- catalogs
const img = (req, name) => `http://${req.headers.host || '127.0.0.1:' + PORT}/img/${name}.png`;
const SELLERS = { g2a: 'G2A', kinguin: 'KINGUIN' };

function gameList(seller, b, req) {
  const kw = String(b.keyword || '').toLowerCase(), page = parseInt(b.pageNum) || 0, size = parseInt(b.pageSize) || 20;
  const all = games[seller].filter(g => g.name.toLowerCase().includes(kw));
  const items = all.slice(page * 20, page * 20 + Math.min(size, 20));
  return ok({ totalcount: String(all.length), pagesize: String(items.length), pagenum: String(page),
    productList: items.map(g => ({ id: g.id, name: g.name, price: g.price, url: img(req, 'g' + g.id) })) });
}
const keysLeft = id => (id in stock ? stock[id] : (stock[id] = 50));
function gameDetail(seller, b, req) {
  const g = games[seller].find(x => x.id === String(b.id));
  if (!g) return err('Unknown product');
  return ok({ id: g.id, name: g.name, qty: String(keysLeft(g.id)), price: g.price, listprice: g.listprice,
    discountRate: (1 - g.price / g.listprice).toFixed(2), region: g.region,
    description: `<b>${g.name}</b><br>Digital key, delivered at once.<br>Region: ${g.region}`,
    images: [{ type: 't', url: img(req, 'g' + g.id) }, { type: 's', url: img(req, 'g' + g.id + '-s') }] });
}
function gamePay(seller, b) {
  const a = user(b.userid), g = games[seller].find(x => x.id === String(b.product_id));
  if (!a) return err('Unknown account');
  if (!g) return err('Unknown product');
  const qty = Math.max(1, parseInt(b.qty) || 1), cost = +(g.price * qty).toFixed(2);
  if (keysLeft(g.id) < qty) return err('Out of stock');
  if (!spend(a, cost)) return err('Not enough GST POINT');
  stock[g.id] -= qty;
  const key = serial(), tran = tranId(SELLERS[seller]), type = g.serialType || 'text/plain';
  orders.game.push({ userid: a.userid, type: SELLERS[seller], tran_no: tran, product_id: g.id, product_name: g.name, qty,
    price: cost, email: b.email || a.email, status: 'C', reg_date: now(), serialKey: key });
  return ok({ userid: a.userid, product_id: g.id, tran_id: tran, serialType: type,
    serialKey: type === 'text/plain' ? key : textPng(key).toString('base64') });
}

const operators = (req, cc) => topup.operators.filter(o => o.country_code === cc).map(o => ({
  operator_code: o.operator_code, operator_name: o.operator_name, country_code: o.currency, exchage_rate: o.exchage_rate,
  operator_logo: img(req, 'op' + o.operator_code),
  fixed_amounts: o.amounts.map(amount => ({ amount, paymentHash: payHash('topup', o.operator_code, amount) })) }));
const giftBrands = (cc, catalog, brand) => gift.brands.filter(x => x.countries.includes(cc) &&
  (!catalog || x.catalog_id === catalog) && (!brand || x.brand_id === brand));

// ---------------------------------------------------------------- routes: (body, req) -> reply
const routes = {
  // ---- account
  '/account/login': b => {
    const a = accounts[b.userid];
    if (!a || a.login_password !== b.login_password) return err('Wrong ID or password.');
    if (a.status_code !== 'N') return err('This account has been withdrawn.');
    return ok([{ username: a.username, email: a.email, mobile: a.mobile, birthday: a.birthday, country_code: a.country_code,
      country_name: countryName(a.country_code), city_code: a.city_code, city_name: a.city_name, address: a.address,
      status_code: a.status_code, keypin: a.keypin }]);
  },
  '/account/join': b => {
    for (const k of ['userid', 'login_password', 'email', 'mobile']) if (!b[k]) return err(`${k} is required.`);
    if (accounts[b.userid]) return err('This ID is already in use.');
    if (byEmail(b.email)) return err('This e-mail is already in use.');
    if (!verified.has('sms:' + b.mobile)) return err('The mobile number is not verified.');
    if (!verified.has('email:' + b.email)) return err('The e-mail is not verified.');
    accounts[b.userid] = newAccount({ userid: b.userid, login_password: b.login_password, email: b.email,
      username: b.username || '', mobile: b.mobile, birthday: b.birthday || '', country_code: b.country_code || '',
      city_code: b.city_code || '', city_name: b.city_name || '', address: b.address || '' });
    return ok([], 'Welcome.');
  },
  '/account/exist_userid': b => !b.userid ? err('Enter an ID.')
    : accounts[b.userid] ? err('This ID is already in use.', '1001') : err('This ID is available.', '1002'),
  '/account/exist_email': b => !b.email ? err('Enter an e-mail.')
    : byEmail(b.email) ? err('This e-mail is already in use.', '1001') : err('This e-mail is available.', '1002'),
  '/account/auth_send_sms2': b => b.mobile ? (issue('sms', b.mobile), ok([], 'Code sent.')) : err('Enter a mobile number.'),
  '/account/auth_check_sms2': b => check('sms', b.mobile, b.message)
    ? (verified.add('sms:' + b.mobile), ok([], 'Verified.')) : err('Wrong or expired code.'),
  '/account/auth_send_email2': b => b.email ? (issue('email', b.email), ok([], 'Code sent.')) : err('Enter an e-mail.'),
  '/account/auth_check_email2': b => check('email', b.email, b.message)
    ? (verified.add('email:' + b.email), ok([], 'Verified.')) : err('Wrong or expired code.'),
  '/account/auth_send_email': b => {
    const a = user(b.UserID);
    return a ? (issue('reset', a.email), ok([], 'Code sent.')) : err('Unknown ID.');
  },
  '/account/reset_password': b => {
    const a = user(b.UserID);
    if (!a) return err('Unknown ID.');
    if (!b.NewPassword) return err('Enter a new password.');
    if (!check('reset', a.email, b.AuthCode)) return err('Wrong or expired code.');
    a.login_password = b.NewPassword;
    return ok([], 'Password reset.');
  },
  '/account/get_gstpoint': async b => {
    const a = user(b.userid);
    if (!a) return err('Unknown account.');
    await creditGdc(a);
    return ok([{ gst_point: num(a.gst_point), gst_cash: num(a.gst_cash) }]);
  },
  '/account/get_userlevel': b => {
    const a = user(b.UserID);
    return a ? ok([{ buy_amount: num(a.buy_amount), sell_amount: num(a.sell_amount), buyerLevel: a.buyerLevel,
      sellerLevel: a.sellerLevel }]) : err('Unknown account.');
  },
  '/account/find_userid': b => {
    const a = byEmail(b.email || '');
    return a && a.status_code === 'N' ? ok([{ userid: a.userid }]) : err('No account uses this e-mail.');
  },
  '/account/getonetimeuserid': b => {
    if (!user(b.userid)) return err('Unknown account.');
    const id = crypto.randomBytes(16).toString('hex');
    oneTime[id] = { userid: b.userid, exp: Date.now() + 30 * 60 * 1000 };
    return ok({ oneTimeUserID: id });
  },
  '/account/change_password': b => {
    const a = user(b.UserID);
    if (!a) return err('Unknown account.');
    if (!b.Login_Password) return err('Enter a new password.');
    a.login_password = b.Login_Password;
    return ok([], 'Password changed.');
  },
  '/account/change_email': b => {
    const a = user(b.UserID), o = byEmail(b.EMail || '');
    if (!a) return err('Unknown account.');
    if (!b.EMail || (o && o !== a)) return err('This e-mail cannot be used.');
    if (!verified.has('email:' + b.EMail)) return err('The e-mail is not verified.');
    a.email = b.EMail;
    return ok([], 'E-mail changed.');
  },
  // The app sends the number without the country prefix it verified, so the verified full number is kept.
  '/account/change_mobile': b => {
    const a = user(b.UserID), m = String(b.Mobile || '');
    if (!a) return err('Unknown account.');
    const full = [...verified].reverse().find(v => v.startsWith('sms:') && m && v.endsWith(m));
    if (!full) return err('The mobile number is not verified.');
    a.mobile = full.slice(4);
    return ok([], 'Mobile changed.');
  },
  '/account/withdraw_userid': b => {
    const a = user(b.UserID);
    if (!a) return err('Unknown account.');
    a.status_code = 'W';
    return ok([], 'Account withdrawn.');
  },
  // ---- codes
  '/code/country': () => ok(countries.map(({ country_code, name_eng, tel }) => ({ country_code, name_eng, tel }))),
  '/code/city': b => ok((countries.find(c => c.country_code === b.country_code) || { cities: [] }).cities),
  '/code/getexchange': b => ok(seed.exchange.filter(r => (!b.fromCurrencyCode || r.fromCurrencyCode === b.fromCurrencyCode) &&
    (!b.toCurrencyCode || r.toCurrencyCode === b.toCurrencyCode))),
  // ---- games
  '/game/getg2agameproductlist': (b, req) => gameList('g2a', b, req),
  '/game/getkinguingameproductlist': (b, req) => gameList('kinguin', b, req),
  '/game/getg2agameproductdetail': (b, req) => gameDetail('g2a', b, req),
  '/game/getkinguingameproductdetail': (b, req) => gameDetail('kinguin', b, req),
  '/game/setg2agamepayment': b => gamePay('g2a', b),
  '/game/setkinguingamepayment': b => gamePay('kinguin', b),
  '/game/getfullgameorderhistory': b => user(b.userid) ? ok(orders.game.filter(o => o.userid === b.userid &&
    (!b.status || o.status === b.status)).map(({ userid, ...o }) => o).reverse()) : err('Unknown account.'),
  // ---- mobile top-up
  '/topup/getreloadlycountries': b => ok(topup.countries.filter(c => !b.code || c.country_code === b.code)),
  '/topup/getreloadlyoperators': (b, req) => ok(operators(req, b.country_code)),
  '/topup/setreloadlytopuppayment': b => {
    const a = user(b.userid), o = topup.operators.find(x => x.operator_code === b.operator_code &&
      x.country_code === b.country_code), amount = amountOf(b.amount);
    if (!a || a.login_password !== b.user_pass) return err('Wrong ID or password.');
    if (!o) return err('Unknown operator.');
    if (!b.number) return err('Enter the phone number.');
    if (!b.paymentHash || b.paymentHash !== payHash('topup', o.operator_code, amount)) return err('Invalid payment.');
    if (!spend(a, +amount)) return err('Not enough GST POINT');
    orders.topup.push({ userid: a.userid, tranID: tranId('TOPUP'), recipientPhone: b.number, country_code: o.country_code,
      operator_code: o.operator_code, operator_name: o.operator_name, deliveredAmount: amount, requestedAmount: amount,
      transactionDate: now(), pinDetail: rand(12, '0123456789') });
    return ok([], 'Top-up done.');
  },
  '/topup/getreloadlytransactionhistory': b => user(b.userid)
    ? ok(orders.topup.filter(o => o.userid === b.userid).map(({ userid, ...o }) => o).reverse()) : err('Unknown account.'),
  // ---- gift cards
  '/giftcard/getwogigiftcardcountries': b => ok(gift.countries.filter(c => !b.country_code || c.country_code === b.country_code)),
  '/giftcard/getwogigiftcardcatalogs': b => {
    const ids = giftBrands(b.country_code, '', '').map(x => x.catalog_id);
    return ok(gift.catalogs.filter(c => ids.includes(c.catalog_id) && (!b.catalog_id || c.catalog_id === b.catalog_id)));
  },
  '/giftcard/getwogigiftcardbrands': (b, req) => ok(giftBrands(b.country_code, b.catalog_id, b.brand_id).map(x => ({
    brand_id: x.brand_id, brand_name: x.brand_name, description: x.description, catalog_id: x.catalog_id,
    catalog_name: (gift.catalogs.find(c => c.catalog_id === x.catalog_id) || {}).catalog_name || '',
    brand_image: img(req, 'brand' + x.brand_id) }))),
  '/giftcard/getwogigiftcardproducts': (b, req) => ok(gift.products.filter(p => p.country_code === b.country_code &&
    (!b.brand_id || p.brand_id === b.brand_id) && (!b.product_id || p.product_id === b.product_id)).map(p => ({
    product_id: p.product_id, product_name: p.product_name, description: p.description, brand_id: p.brand_id,
    product_image: img(req, 'prod' + p.product_id), amount: p.amount, paymentHash: payHash('gift', p.product_id, p.amount) }))),
  '/giftcard/setwogigiftcardpayment': b => {
    const a = user(b.userid), p = gift.products.find(x => x.product_id === b.product_id && x.country_code === b.country_code);
    const amount = amountOf(b.amount), qty = Math.max(1, parseInt(b.qty) || 1);
    if (!a || a.login_password !== b.user_pass) return err('Wrong ID or password.');
    if (!p) return err('Unknown product.');
    if (!b.paymentHash || b.paymentHash !== payHash('gift', p.product_id, amount)) return err('Invalid payment.');
    if (!spend(a, +(amount * qty).toFixed(8))) return err('Not enough GST POINT');
    const tran = tranId('GIFT'), number = rand(16, '0123456789'), pin = rand(6, '0123456789');
    orders.gift.push({ userid: a.userid, tranID: tran, country_code: p.country_code, product_id: p.product_id,
      product_name: p.product_name, qty: String(qty), price: num(amount * qty), orgPrice: p.amount,
      email: b.email || a.email, status: 'C', reg_date: now(), serial: number });
    return ok({ transactionID: tran, activationURL: '', activationNumber: number, activationPin: pin });
  },
  '/giftcard/getwogigiftcardorderhistory': b => user(b.userid)
    ? ok(orders.gift.filter(o => o.userid === b.userid).map(({ userid, ...o }) => o).reverse()) : err('Unknown account.'),
  // ---- PG confirmation
  '/payment/getpaypaltransaction': b => {
    const t = pgTx[b.tx];
    return t && t.userid === b.userid ? ok([t]) : err('No such transaction.');
  },
  // ---- wallet addresses
  '/wallet/getaddress': b => !user(b.userid) ? err('Unknown account.')
    : wallets[b.userid] ? ok([wallets[b.userid]]) : err('No wallet address registered.', '1100'),
  '/wallet/setaddress': b => {
    if (!user(b.UserID)) return err('Unknown account.');
    if (!/^0x[0-9a-fA-F]{40}$/.test(b.Address || '')) return err('Invalid address.');
    wallets[b.UserID] = { Address: b.Address, Coin: b.Coin || 'ETH' };
    return ok([], 'Address set.');
  },
};

// The PG page: records the attempt and sends the browser back to the app unpaid.
function pgList(q, res) {
  const o = oneTime[q.get('userid')], a = o && o.exp > Date.now() && user(o.userid);
  let tx = '';
  if (a) {
    tx = crypto.randomBytes(8).toString('hex');
    pgTx[tx] = { tranID: tranId('PG'), paypal_tx: '', userid: a.userid, item_name: `GST POINT ${q.get('gstp') || ''}`.trim(),
      currency: 'USD', price: q.get('amount') || '', user_email: a.email, pg_status: 'E', reg_date: now() };
  }
  console.log(`[pg] unpaid, tx ${tx || '-'}`);
  res.writeHead(302, { Location: `${PG_RETURN}?result=1000:${tx}` }).end();
}

// ---------------------------------------------------------------- server
const send = (res, status, obj, type = 'application/json; charset=utf-8') => {
  const body = Buffer.isBuffer(obj) ? obj : Buffer.from(JSON.stringify(obj));
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': body.length }).end(body);
};

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://x'), p = url.pathname;
  let m;
  if (p === '/PG/PGList') return pgList(url.searchParams, res);
  if ((m = /^\/img\/([\w-]+)\.png$/.exec(p))) return send(res, 200, solidPng(m[1]), 'image/png');
  if (p === '/_stub/codes') {
    const to = (url.searchParams.get('to') || '').replace(/ /g, '+'), c = codes.filter(x => x.to === to && x.exp > Date.now()).pop();
    return send(res, c ? 200 : 404, { code: c ? c.code : '' });
  }
  const route = routes[p];
  if (!route) return send(res, 404, err('Unknown path.'));
  const chunks = [];
  req.on('data', c => chunks.push(c)).on('end', async () => {
    let body = Object.fromEntries(url.searchParams), reply;
    try {
      const text = Buffer.concat(chunks).toString('utf8');
      if (text.trim()) body = Object.assign(body, JSON.parse(text));
      for (const k in body) if (body[k] != null && typeof body[k] !== 'object') body[k] = String(body[k]);
      reply = await route(body, req);
    } catch (e) {
      reply = err(e instanceof SyntaxError ? 'Bad request body.' : 'Server error: ' + e.message);
    }
    console.log(`${req.method} ${p} -> ${reply.statusCode}`);
    send(res, 200, reply);
  });
}).listen(PORT, '127.0.0.1', () => console.log(`kwapp API stand-in on http://127.0.0.1:${PORT} (chain ${ETH_URL})`));
