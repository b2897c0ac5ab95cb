// Stands in for Amazon S3 on 127.0.0.1:4569: s3rver, which decodes an aws-chunked upload body (streaming Signature V4,
// as the AWS SDK sends it) before storing it, like S3. Run as `node s3.js <data dir> <bucket>...`.
const { Readable } = require('node:stream');
const S3rver = require('s3rver');
const [directory, ...buckets] = process.argv.slice(2);
const s3 = new S3rver({ address: '127.0.0.1', port: +(process.env.S3_PORT || 4569), directory, vhostBuckets: false,
  configureBuckets: buckets.map((name) => ({ name, configs: [] })) });

// `<hex size>;chunk-signature=<sig>\r\n<data>\r\n` ... `0;chunk-signature=<sig>\r\n\r\n` -> the data alone.
function unchunk(raw) {
  const out = [];
  for (let i = 0; i < raw.length;) {
    const eol = raw.indexOf('\r\n', i), size = parseInt(raw.toString('latin1', i, eol), 16);
    if (!(size > 0)) break;
    out.push(raw.subarray(eol + 2, eol + 2 + size));
    i = eol + 4 + size;
  }
  return Buffer.concat(out);
}

// Ahead of s3rver's own middleware: its handlers read the body from ctx.req and the metadata from the headers.
s3.middleware.unshift(async (ctx, next) => {
  const h = ctx.req.headers;
  if (/^STREAMING-/.test(h['x-amz-content-sha256']) || /aws-chunked/.test(h['content-encoding'])) {
    const data = unchunk(Buffer.concat(await ctx.req.toArray()));
    const encoding = String(h['content-encoding'] || '').split(',').map((e) => e.trim()).filter((e) => e && e !== 'aws-chunked');
    if (encoding.length) h['content-encoding'] = encoding.join(','); else delete h['content-encoding'];
    h['content-length'] = String(data.length);
    delete h['x-amz-decoded-content-length'];
    ctx.req = Readable.from([data], { objectMode: false });
  }
  return next();
});

s3.run().then(({ address, port }) => console.log('S3rver listening on %s:%d', address, port),
  (err) => { console.error(err); process.exit(1); });
