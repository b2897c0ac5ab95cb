// Shared helpers of the loopback stand-ins for the AWS back end (DynamoDB calls, identity tokens) and the HTTP relay.
const crypto = require('node:crypto');
const REGION = process.env.AWS_REGION || 'us-west-2', KEY = 'S3RVER', SECRET = 'S3RVER';
const hmac = (k, s) => crypto.createHmac('sha256', k).update(s).digest();
const sha = (s) => crypto.createHash('sha256').update(s).digest('hex');
const b64u = (b) => Buffer.from(b).toString('base64url');

// A DynamoDB (JSON 1.0) call to dynalite, signed with Signature V4 like the SDK does.
async function ddb(op, body) {
  const payload = JSON.stringify(body), host = `127.0.0.1:${process.env.DDB_PORT || 4567}`;
  const date = new Date().toISOString().replace(/[:-]|\.\d{3}/g, ''), day = date.slice(0, 8);
  const h = { 'content-type': 'application/x-amz-json-1.0', host, 'x-amz-date': date, 'x-amz-target': `DynamoDB_20120810.${op}` };
  const names = Object.keys(h).sort(), scope = `${day}/${REGION}/dynamodb/aws4_request`;
  const canon = ['POST', '/', '', ...names.map((n) => `${n}:${h[n]}`), '', names.join(';'), sha(payload)].join('\n');
  const kSign = [day, REGION, 'dynamodb', 'aws4_request'].reduce(hmac, 'AWS4' + SECRET);
  const sig = hmac(kSign, ['AWS4-HMAC-SHA256', date, scope, sha(canon)].join('\n')).toString('hex');
  delete h.host;
  const r = await fetch(`http://${host}/`, { method: 'POST', body: payload, headers: { ...h,
    authorization: `AWS4-HMAC-SHA256 Credential=${KEY}/${scope}, SignedHeaders=${names.join(';')}, Signature=${sig}` } });
  const json = await r.json();
  if (!r.ok) throw Object.assign(new Error(json.message || json.__type), { type: String(json.__type).split('#').pop() });
  return json;
}

// Plain JSON value <-> DynamoDB attribute value.
const toAttr = (v) => typeof v === 'string' ? { S: v } : typeof v === 'number' ? { N: String(v) } : typeof v === 'boolean' ? { BOOL: v }
  : v == null ? { NULL: true } : Array.isArray(v) ? { L: v.map(toAttr) } : { M: toItem(v) };
const toItem = (o) => Object.fromEntries(Object.entries(o).map(([k, v]) => [k, toAttr(v)]));

// A stable UUID (v5 layout) derived from a string, and signed JWTs as Cognito identity hands them out.
const uuidFrom = (s) => crypto.createHash('sha1').update(s).digest('hex').slice(0, 32)
  .replace(/^(.{8})(.{4}).(.{3}).(.{3})(.{12})$/, '$1-$2-5$3-a$4-$5');
const jwt = (claims) => { const hp = b64u(JSON.stringify({ alg: 'HS256', typ: 'JWT', kid: 'stand-in' })) + '.' + b64u(JSON.stringify(claims));
  return hp + '.' + b64u(hmac(SECRET, hp)); };
const claims = (token) => { try { return JSON.parse(Buffer.from(String(token).split('.')[1], 'base64url')); } catch { return null; } };
const openIdToken = (identityId, amr = ['authenticated']) => { const iat = Math.floor(Date.now() / 1000);
  return jwt({ iss: 'https://cognito-identity.amazonaws.com', sub: identityId, aud: process.env.IDENTITY_POOL_ID || `${REGION}:marlin`, amr, iat, exp: iat + 3600 }); };

const readBody = (req) => new Promise((ok, no) => { const c = []; req.on('data', (d) => c.push(d)).on('end', () => ok(Buffer.concat(c).toString())).on('error', no); });
const send = (res, status, body, type = 'application/json', headers = {}) => {
  const data = typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body);
  res.writeHead(status, { 'content-type': type, 'content-length': Buffer.byteLength(data), ...headers }).end(data);
};

module.exports = { REGION, ddb, toAttr, toItem, uuidFrom, jwt, claims, openIdToken, readBody, send };
