// Stands in for what the back end's buckets hold for the firmware and GPS-assist jobs: puts into s3rver the firmware
// packages of `marlinfirmware/general/` (named as FirmwareVersion parses them; each a placeholder DFU package) and
// `marlinapp/EPO_GPS_3_1.DAT`, an EPO file of the record layout AgpsHelper reads, made now to cover the days around now.
const zlib = require('node:zlib');
const S3 = `http://127.0.0.1:${process.env.S3_PORT || 4569}`;

// The wearable's stand-in runs 2.11.0 on hardware 2, speech chip 4, English: an update, and its Russian build.
const FIRMWARE = ['02_11_05_HW2_V04_E.zip', '02_11_00_HW2_V04.zip'];

// A zip (stored entries) holding a DFU package: manifest.json naming an application image and its init packet.
function zip(files) {
  const local = [], central = [];
  let offset = 0;
  for (const [name, data] of Object.entries(files)) {
    const n = Buffer.from(name), crc = zlib.crc32(data);
    const head = Buffer.alloc(30);
    head.writeUInt32LE(0x04034b50, 0); head.writeUInt16LE(20, 4); head.writeUInt16LE(0x21, 12); // 1980-01-01
    head.writeUInt32LE(crc, 14); head.writeUInt32LE(data.length, 18); head.writeUInt32LE(data.length, 22); head.writeUInt16LE(n.length, 26);
    const dir = Buffer.alloc(46);
    dir.writeUInt32LE(0x02014b50, 0); dir.writeUInt16LE(20, 4); dir.writeUInt16LE(20, 6); dir.writeUInt16LE(0x21, 14);
    dir.writeUInt32LE(crc, 16); dir.writeUInt32LE(data.length, 20); dir.writeUInt32LE(data.length, 24); dir.writeUInt16LE(n.length, 28);
    dir.writeUInt32LE(offset, 42);
    local.push(head, n, data); central.push(dir, n);
    offset += head.length + n.length + data.length;
  }
  const cd = Buffer.concat(central), end = Buffer.alloc(22);
  end.writeUInt32LE(0x06054b50, 0); end.writeUInt16LE(central.length / 2, 8); end.writeUInt16LE(central.length / 2, 10);
  end.writeUInt32LE(cd.length, 12); end.writeUInt32LE(offset, 16);
  return Buffer.concat([...local, cd, end]);
}

function dfuPackage(name) {
  const image = Buffer.alloc(4096, 0xff);
  image.write(`placeholder image ${name}`);
  return zip({
    'manifest.json': Buffer.from(JSON.stringify({ manifest: { application: { bin_file: 'application.bin', dat_file: 'application.dat' } } })),
    'application.bin': image,
    'application.dat': Buffer.from(`init packet ${name}`),
  });
}

// EPO: 72-byte records, 32 satellites for each 6-hour window; a record starts with its window's start in GPS hours
// (3 bytes little-endian). Windows from a day before now to a week after.
function epo() {
  const GPS_EPOCH = Date.UTC(1980, 0, 6), hour = Math.floor((Date.now() - GPS_EPOCH) / 3600000);
  const first = hour - (hour % 6) - 24, records = [];
  for (let window = first; window < first + 8 * 24; window += 6) {
    for (let sv = 1; sv <= 32; sv++) {
      const r = Buffer.alloc(72);
      r.writeUIntLE(window, 0, 3);
      r[3] = sv;
      for (let i = 4; i < 72; i++) r[i] = (window * 31 + sv * 7 + i) & 0xff;
      records.push(r);
    }
  }
  return Buffer.concat(records);
}

async function put(bucket, key, body) {
  const r = await fetch(`${S3}/${bucket}/${key}`, { method: 'PUT', body });
  if (!r.ok) throw new Error(`PUT ${bucket}/${key}: ${r.status} ${await r.text()}`);
}

(async () => {
  for (const name of FIRMWARE) await put('marlinfirmware', `general/${name}`, dfuPackage(name));
  await put('marlinapp', 'EPO_GPS_3_1.DAT', epo());
  console.log(`s3rver: seeded ${FIRMWARE.length} firmware packages and the EPO file`);
})().catch((e) => { console.error(e); process.exit(1); });
