// Stands in for the company's HTTP relay (sport-platform links and uploads, TrainingPeaks programs, e-mail change,
// swim-club login API, its CA certificate) on 127.0.0.1:4571 (http), 4572 (https) and RELAY_CERT_PORT (http, default 80),
// where it also answers for the EPO host the code names (AgpsHelper's GPS-assist file).
// It records every request (GET /__records) and answers from what it holds; user rows live in DynamoDB (dynalite).
const http = require('node:http'), https = require('node:https'), fs = require('node:fs'), crypto = require('node:crypto');
const { REGION, ddb, toItem, uuidFrom, openIdToken, readBody, send } = require('./lib');
const { TABLES } = require('./tables');
const KEYS = `${__dirname}/keys`, CERT = fs.readFileSync(`${KEYS}/tls.crt`);
const S3_DIR = process.env.S3_DIR || '/tmp/marlin-stubs/s3';
// Platform path segment -> MARLIN_USERTABLE attribute holding the user's link, and the name used in messages.
const LINKS = { strava: ['StravaToken', 'Strava'], endomondo: ['EndomondoToken', 'Endomondo'], sporttracks: ['SportTracksToken', 'SportTracks'],
  trainingpeaks: ['TrainingPeaksToken', 'TrainingPeaks'], twopeak: ['TwoPeakToken', '2PEAK'], swimdotcom: ['SwimdotcomCreds', 'swim.com'],
  swimsmooth: ['UserToken', 'Swim Smooth Guru'] };  // MarlinUserTable's SwimSmoothToken is stored as UserToken
let records = [], uploads = new Set(), accounts = new Map(), clubUsers = new Map(), tpPrograms = new Map();

const ok = (extra) => [200, { status: 'Success', ...extra }], fail = (error) => [200, { status: 'Fail', error }];
const page = (status, text) => [status, `<html><body><p>${text}</p></body></html>`, 'text/html'];
const userKey = (email) => ({ UserID: { S: email } });
async function link(email, attr) {
  const r = await ddb('GetItem', { TableName: 'MARLIN_USERTABLE', Key: userKey(email), ProjectionExpression: '#a', ExpressionAttributeNames: { '#a': attr } });
  return r.Item?.[attr]?.S ?? null;
}
// Garmin's password comes RSA/PKCS#1 v1.5 encrypted with keys/garmin_auth_publickey.der (the app's asset), Base64.
function decrypt(b64) {
  try {
    const raw = crypto.privateDecrypt({ key: fs.readFileSync(`${KEYS}/garmin_auth_key.pem`), padding: crypto.constants.RSA_NO_PADDING }, Buffer.from(b64, 'base64'));
    return raw[0] === 0 && raw[1] === 2 ? raw.subarray(raw.indexOf(0, 2) + 1).toString() : null;
  } catch { return null; }
}
const hasAccount = (platform, user, pass) => !!user && pass != null && accounts.get(`${platform}|${user}`) === pass;

// WebView OAuth page (<platform>/auth?email=, TrainingPeaks: ?state=<email>+<sync_workouts|sync_programs>): links the account.
async function authorize(pf, q) {
  const [, email, choice] = /^(.*?)(?:[ +](sync_\w+))?$/.exec(q.email || q.state || '');
  if (!email) return page(400, 'No e-mail given');
  const [attr, name] = LINKS[pf];
  const token = pf === 'trainingpeaks' ? JSON.stringify({ access_token: crypto.randomUUID(), sync_workouts: choice === 'sync_workouts', sync_programs: choice === 'sync_programs' })
    : crypto.randomUUID();
  try {
    await ddb('UpdateItem', { TableName: 'MARLIN_USERTABLE', Key: userKey(email), UpdateExpression: 'SET #a = :t', ConditionExpression: 'attribute_exists(UserID)',
      ExpressionAttributeNames: { '#a': attr }, ExpressionAttributeValues: { ':t': { S: token } } });
  } catch (e) { if (e.type === 'ConditionalCheckFailedException') return page(404, `No user ${email}`); throw e; }
  return page(200, `${name} is now linked to ${email}.`);
}
async function deauthorize(pf, q) {
  const [attr, name] = LINKS[pf];
  try {
    await ddb('UpdateItem', { TableName: 'MARLIN_USERTABLE', Key: userKey(q.email || ''), UpdateExpression: 'REMOVE #a', ConditionExpression: 'attribute_exists(#a)',
      ExpressionAttributeNames: { '#a': attr } });
  } catch (e) { if (e.type === 'ConditionalCheckFailedException') return fail(`${name} is not linked to ${q.email}`); throw e; }
  return ok();
}
// <platform>/upload?email=&swim_time=&type=pool|open[&privacy]: Garmin brings its login as a form body, the others need a link.
async function upload(pf, q, form) {
  if (!q.email || !q.swim_time || !/^(pool|open)$/.test(q.type)) return fail('email, swim_time and type (pool|open) are required');
  if (pf === 'garmin' ? !hasAccount('garmin', form.username, decrypt(form.password || '')) : !(await link(q.email, LINKS[pf][0])))
    return fail(pf === 'garmin' ? 'Garmin Connect login failed' : `${LINKS[pf][1]} is not linked to ${q.email}`);
  const key = [pf, q.email, q.swim_time, q.type].join('|');
  if (uploads.has(key)) return fail(`Workout ${q.swim_time} already exists on ${pf}`);
  uploads.add(key);
  return ok({ platform: pf, email: q.email, swim_time: q.swim_time, type: q.type });
}
// trainingpeaks/programs?email=&count=&date=: writes the TrainingPeaks programs queued for the user into MARLIN_TRAINING_PROG.
async function pullPrograms(q) {
  let token; try { token = JSON.parse(await link(q.email || '', 'TrainingPeaksToken')); } catch { token = null; }
  if (!token) return fail(`TrainingPeaks is not linked to ${q.email}`);
  if (!token.sync_programs) return fail('TrainingPeaks program sync is off');
  const progs = tpPrograms.get(q.email) || [];
  for (const p of progs) await ddb('PutItem', { TableName: 'MARLIN_TRAINING_PROG', Item: toItem({ ...p, UserID: q.email }) });
  tpPrograms.delete(q.email);
  return ok({ email: q.email, count: +q.count, date: q.date, programs: progs.length });
}
// changeemail (form olID, newID): moves every row keyed by the old e-mail to the new one; what a row already on the new
// key holds (the user row the app has just written there) is kept over the old row's values.
async function changeEmail(f) {
  if (!f.olID || !f.newID || f.olID === f.newID) return fail('olID and a different newID are required');
  if (!(await ddb('GetItem', { TableName: 'MARLIN_USERTABLE', Key: userKey(f.olID) })).Item) return fail(`No user ${f.olID}`);
  for (const [TableName, keys] of Object.entries(TABLES).filter(([, k]) => k[0][0] === 'UserID')) {
    let r;
    while ((r = await ddb('Query', { TableName, KeyConditionExpression: 'UserID = :u', ExpressionAttributeValues: { ':u': { S: f.olID } } })).Items.length)
      for (const item of r.Items) {
        const key = Object.fromEntries(keys.map(([k]) => [k, k === 'UserID' ? { S: f.newID } : item[k]]));
        const kept = (await ddb('GetItem', { TableName, Key: key })).Item;
        await ddb('PutItem', { TableName, Item: { ...item, ...kept, UserID: { S: f.newID } } });
        await ddb('DeleteItem', { TableName, Key: Object.fromEntries(keys.map(([k]) => [k, item[k]])) });
      }
  }
  return ok({ olID: f.olID, newID: f.newID });
}
// Swim-club API (apiUriRoot = <relay>/marlinl): /login with a password or the refresh token it handed out; /changepassword.
function clubLogin(j) {
  const u = clubUsers.get(`${j.swimClubID}|${j.userID}`);
  if (!u) return [200, { Error: 'UserNotFound' }];
  if (j.refreshToken != null ? j.refreshToken !== u.refreshToken : j.password !== u.password)
    return [200, { Error: j.refreshToken != null ? 'NotAuthorized' : 'PasswordNotMatch' }];
  u.refreshToken ??= crypto.randomBytes(32).toString('hex');
  return [200, { IdentityId: u.identityId, Token: openIdToken(u.identityId, ['authenticated', 'marlinl', `${j.swimClubID}:${j.userID}`]), RefreshToken: u.refreshToken }];
}
function clubChangePassword(j) {
  const u = clubUsers.get(`${j.swimClubID}|${j.userID}`);
  if (!u) return [200, { Error: 'UserNotFound' }];
  if (j.password !== u.password) return [200, { Error: 'PasswordNotMatch' }];
  if (!j.newPassword) return [200, { Status: 'Fail', Error: 'NewPasswordRequired' }];
  Object.assign(u, { password: j.newPassword, refreshToken: null });
  return [200, { Status: 'Success' }];
}
// ip-api.com's /json (MainActivity.CountryDetector, through the hosts file): the country set for this machine with
// POST /__country {countryCode[, country]}, else ip-api's answer for an address in a private range.
let country = null;
function ipApi(req) {
  const query = req.socket.remoteAddress.replace(/^::ffff:/, '');
  return [200, country ? { status: 'success', country: country.country || country.countryCode, countryCode: country.countryCode, query }
    : { status: 'fail', message: 'private range', query }];
}

async function route(req, url, body) {
  const p = url.pathname, q = Object.fromEntries(url.searchParams);
  const form = Object.fromEntries(new URLSearchParams(body)), json = (() => { try { return JSON.parse(body || '{}'); } catch { return {}; } })();
  let m;
  if (p === '/server.crt') return [200, CERT, 'application/x-x509-ca-cert'];
  if (p === '/marlin_android_app_min_ver') {  // the value kept in S3 bucket marlin-unauth-var
    const f = `${S3_DIR}/marlin-unauth-var/marlin_android_app_min_ver._S3rver_object`;
    return fs.existsSync(f) ? [200, fs.readFileSync(f), 'text/plain'] : [404, 'no minimum version', 'text/plain'];
  }
  if (p === '/EPO_GPS_3_1.DAT') {  // the GPS-assist data the app falls back to (AgpsHelper): the file kept in S3 marlinapp
    const f = `${S3_DIR}/marlinapp/EPO_GPS_3_1.DAT._S3rver_object`;
    return fs.existsSync(f) ? [200, fs.readFileSync(f), 'application/octet-stream', { 'last-modified': fs.statSync(f).mtime.toUTCString() }]
      : [404, 'no EPO file', 'text/plain'];
  }
  if (p === '/garmin/auth') return hasAccount('garmin', form.username, decrypt(form.password || ''))
    ? ok({ message: `Garmin Connect account ${form.username} linked` }) : fail('Invalid Garmin Connect username or password');
  if (p === '/swimdotcom/auth') {  // swim.com login check: Basic auth, 200 or 401
    const [user, pass] = Buffer.from((req.headers.authorization || '').replace(/^Basic /, ''), 'base64').toString().split(/:(.*)/s);
    return hasAccount('swimdotcom', user, pass) ? [200, '<auth>ok</auth>', 'application/xml'] : [401, '<auth>denied</auth>', 'application/xml'];
  }
  if ((m = /^\/(\w+)\/(auth|deauth|upload)$/.exec(p)) && (LINKS[m[1]] || (m[1] === 'garmin' && m[2] === 'upload')))
    return m[2] === 'auth' ? authorize(m[1], q) : m[2] === 'deauth' ? deauthorize(m[1], q) : upload(m[1], q, form);
  if (p === '/swimsmooth') return req.method === 'POST' ? authorize('swimsmooth', form)  // the Guru link page and its form
    : page(200, '<form method="post">Marlin e-mail <input name="email"> <button>Link Swim Smooth Guru</button></form>');
  if (p === '/trainingpeaks/programs') return pullPrograms(q);
  if (p === '/changeemail') return changeEmail(form);
  if (p === '/marlinl/login') return clubLogin(json);
  if (p === '/marlinl/changepassword') return clubChangePassword(json);
  if (p === '/json') return ipApi(req);
  // Test hooks.
  if (p === '/__records') return [200, records];
  if (p === '/__accounts') { accounts.set(`${json.platform}|${json.username}`, json.password); return ok(); }
  if (p === '/__clubusers') {
    const identityId = `${REGION}:${uuidFrom(`marlinl|${json.club}|${json.username}`)}`;
    clubUsers.set(`${json.club}|${json.username}`, { password: json.password, identityId, refreshToken: null });
    await ddb('PutItem', { TableName: 'MARLIN_L_USER_TABLE', Item: toItem({ ...json.attributes, SwimClubID: json.club, UserID: json.username }) });
    return ok({ identityId });
  }
  if (p === '/__tpprograms') { tpPrograms.set(json.email, [...(tpPrograms.get(json.email) || []), ...(json.programs || [])]); return ok(); }
  if (p === '/__country') { country = json.countryCode ? json : null; return ok(); }
  if (p === '/__reset') { records = []; uploads = new Set(); accounts = new Map(); clubUsers = new Map(); tpPrograms = new Map(); return ok(); }
  return [404, { status: 'Fail', error: `no such path ${p}` }];
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://relay'), body = await readBody(req);
  let out; try { out = await route(req, url, body); } catch (e) { out = [502, { status: 'Fail', error: e.message }]; }
  const [status, answer, type, headers] = out;
  if (!url.pathname.startsWith('/__')) {
    records.push({ time: Date.now(), method: req.method, path: url.pathname, query: Object.fromEntries(url.searchParams), body, status,
      answer: Buffer.isBuffer(answer) ? `<${answer.length} bytes>` : answer });
    console.log(new Date().toISOString(), req.method, req.url, status, JSON.stringify(answer).slice(0, 200));
  }
  send(res, status, answer, type, headers);
}

const listen = (server, port, what) => server.on('error', (e) => console.log(`${what} not served on ${port}: ${e.message}`))
  .listen(port, '127.0.0.1', () => console.log(`relay ${what} on 127.0.0.1:${port}`));
listen(http.createServer(handle), +(process.env.RELAY_PORT || 4571), 'http');
listen(https.createServer({ cert: CERT, key: fs.readFileSync(`${KEYS}/tls.key`) }, handle), +(process.env.RELAY_TLS_PORT || 4572), 'https');
if (+process.env.RELAY_CERT_PORT !== 0) listen(http.createServer(handle), +(process.env.RELAY_CERT_PORT || 80), 'http (cert-host.example)');
