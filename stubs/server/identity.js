// Stands in for Amazon Cognito identity pools (JSON 1.1 AWSCognitoIdentityService: GetId, GetCredentialsForIdentity,
// GetOpenIdToken) on 127.0.0.1:4570; every identity gets the S3RVER/S3RVER key pair that s3rver accepts.
const http = require('node:http'), crypto = require('node:crypto');
const { REGION, uuidFrom, claims, openIdToken, readBody, send } = require('./lib');

// One identity per login: the first provider (by name) and the subject of its token. A token handed out by
// this identity service (key cognito-identity.amazonaws.com) names the identity itself. A login first used with an
// identity that has no login yet (unauthenticated) is linked to it; otherwise it gets a fixed id of its own.
const links = new Map(), authenticated = new Set();
function idFor(logins, identityId) {
  const [provider, token] = Object.entries(logins || {}).sort()[0] || [];
  if (!provider) return null;
  const sub = claims(token)?.sub ?? token, key = provider + '|' + sub;
  if (provider === 'cognito-identity.amazonaws.com') links.set(key, sub);
  if (!links.has(key)) links.set(key, identityId && !authenticated.has(identityId) ? identityId : `${REGION}:${uuidFrom(key)}`);
  authenticated.add(links.get(key));
  return links.get(key);
}
const fail = (type, message) => ({ fail: [type, message] });
// Answers for the identity asked for, or for the one the login is linked to if the one asked for is unauthenticated.
function forIdentity(b, answer) {
  if (!b.IdentityId) return fail('ValidationException', 'IdentityId is required');
  const unauthenticated = !authenticated.has(b.IdentityId), id = idFor(b.Logins, b.IdentityId) || b.IdentityId;
  return id === b.IdentityId || unauthenticated ? answer(id) : fail('NotAuthorizedException', 'Invalid login token. Logins do not match the identity.');
}

const targets = {
  GetId: (b) => !b.IdentityPoolId ? fail('ValidationException', 'IdentityPoolId is required')
    : { IdentityId: idFor(b.Logins) || `${REGION}:${crypto.randomUUID()}` },
  GetCredentialsForIdentity: (b) => forIdentity(b, (id) => ({ IdentityId: id, Credentials: { AccessKeyId: 'S3RVER', SecretKey: 'S3RVER',
    SessionToken: crypto.randomBytes(24).toString('base64'), Expiration: Math.floor(Date.now() / 1000) + 3600 } })),
  GetOpenIdToken: (b) => forIdentity(b, (id) => ({ IdentityId: id, Token: openIdToken(id, [b.Logins ? 'authenticated' : 'unauthenticated']) })),
};

http.createServer(async (req, res) => {
  const [service, op] = String(req.headers['x-amz-target']).split('.');
  let body; try { body = JSON.parse((await readBody(req)) || '{}'); } catch { body = null; }
  const out = service === 'AWSCognitoIdentityService' && targets[op] && body ? targets[op](body) : fail('UnknownOperationException', `${req.headers['x-amz-target']}`);
  console.log(new Date().toISOString(), op, JSON.stringify(body), out.fail ? out.fail.join(': ') : out.IdentityId);
  if (out.fail) res.setHeader('x-amzn-ErrorType', out.fail[0]);
  send(res, out.fail ? 400 : 200, out.fail ? { __type: out.fail[0], message: out.fail[1] } : out, 'application/x-amz-json-1.1');
}).listen(+(process.env.IDENTITY_PORT || 4570), '127.0.0.1', () => console.log('cognito identity stand-in on 127.0.0.1:' + (process.env.IDENTITY_PORT || 4570)));
