// Stand-in for the SDK's servers, for tests and the example on this machine: the Socket.IO server
// (socket.service.example/<apikey>), the config and campaign API (api.offers-dev.example), the
// badge icon host (cdn.example) and the crash-report service (api.rollbar.com), all on one HTTPS
// port. stubs/hosts points those names at 127.0.0.1. It works from stubs/data and writes every
// event it receives as one JSON line to its log.
const fs = require('fs');
const https = require('https');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const dataDir = path.join(__dirname, 'data');
const runDir = process.env.STUB_RUN_DIR || path.join(__dirname, 'run');
const port = Number(process.env.STUB_PORT || 443);
const keys = JSON.parse(fs.readFileSync(path.join(dataDir, 'keys.json'), 'utf8'));
const logFile = path.join(runDir, 'events.log');

function log(entry) {
  const line = JSON.stringify({ time: Date.now(), ...entry });
  fs.appendFileSync(logFile, line + '\n');
  console.log(line);
}

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type });
  res.end(body);
}

function handleHttp(req, res) {
  if (req.url.startsWith('/socket.io/')) return; // Socket.IO's own requests
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const api = req.url.match(/^\/api\/v1\/([^/]+)\/(config|campaign)\.json$/);
    if (req.method === 'GET' && api) {
      log({ apikey: api[1], event: `get_${api[2]}`, known: api[1] in keys });
      if (!(api[1] in keys)) return send(res, 404, 'application/json', '{"error":"unknown apikey"}');
      return send(res, 200, 'application/json', fs.readFileSync(path.join(dataDir, `${api[2]}.json`)));
    }
    if (req.method === 'POST' && req.url === '/api/1/item/') {
      let item = null;
      try { item = JSON.parse(body); } catch (e) { return send(res, 400, 'application/json', '{"err":1}'); }
      const id = crypto.randomUUID();
      log({ event: 'crash_report', id, data: item });
      return send(res, 200, 'application/json', JSON.stringify({ err: 0, result: { uuid: id } }));
    }
    if (req.method === 'GET' && req.url.startsWith('/assets/') && req.url.endsWith('.png')) {
      return send(res, 200, 'image/png', fs.readFileSync(path.join(dataDir, 'icon.png')));
    }
    send(res, 404, 'text/plain', 'not found');
  });
}

const server = https.createServer({
  key: fs.readFileSync(path.join(runDir, 'key.pem')),
  cert: fs.readFileSync(path.join(runDir, 'cert.pem')),
}, handleHttp);

const io = new Server(server);
const namespaces = io.of(/^\/[^/]+$/);

namespaces.use((socket, next) => {
  const apikey = socket.nsp.name.slice(1);
  if (apikey in keys) return next();
  log({ apikey, event: 'connect_refused' });
  next(new Error('unknown apikey'));
});

namespaces.on('connection', (socket) => {
  const apikey = socket.nsp.name.slice(1);
  socket.onAny((event, ...args) => {
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
    const data = args.length > 1 ? args : args[0];
    if (event === 'init') {
      // Keeps the ids the app sends and issues the ones it lacks.
      const reply = {
        uuid: data.uuid || crypto.randomUUID(),
        usid: data.usid || crypto.randomUUID(),
        sid: data.sid || crypto.randomUUID(),
      };
      socket.data.uuid = reply.uuid;
      log({ apikey, uuid: reply.uuid, event, data, reply });
      if (ack) ack(reply);
      // A campaign comes a moment after the page's init, as from a server that has looked at it.
      const campaign = keys[apikey].campaign;
      if (campaign) setTimeout(() => socket.emit('ReceiveCampaign', campaign), 1000);
      return;
    }
    log({ apikey, uuid: socket.data.uuid || null, event, data });
    if (ack) ack({});
  });
});

server.listen(port, () => console.log(`stub server on https port ${port}, log ${logFile}`));
