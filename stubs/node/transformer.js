// Stand-in for the JS transformer server that crps transformer/server/TransformerServer spawns as
// `node transformer.js <port>` and transformer/client/TransformerHandler calls on 127.0.0.1:<port>:
//   /health (any method): 200 "OK";
//   POST /astTransform {"content","fileName","fileMeta"} -> {"scriptContent"};
//   POST /astTransformBatch {"fileName","items":[script, ...]} -> {"results":[script, ...]} in input order.
// A script's absolute http(s)://host URLs become https://host.zrpReverseProxyDomain (the placeholder the proxy
// replaces with its domain); XML namespace URIs (www.w3.org) stay. Content that is not a string gives
// "ast transform unsuccessful", which the proxy answers by keeping the original script.
'use strict';
const http = require('http');

const UNSUCCESSFUL = 'ast transform unsuccessful';
const URL_HOST = /https?:\/\/([a-z0-9-]+(?:\.[a-z0-9-]+)+)/gi;

function transform(script) {
  if (typeof script !== 'string') {
    return UNSUCCESSFUL;
  }
  return script.replace(URL_HOST, (url, host) =>
    host === 'www.w3.org' || host.endsWith('.zrpReverseProxyDomain') ? url : 'https://' + host + '.zrpReverseProxyDomain');
}

const routes = {
  '/astTransform': body => ({ scriptContent: transform(body.content) }),
  '/astTransformBatch': body => ({ results: (body.items || []).map(transform) }),
};

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', chunk => chunks.push(chunk));
  req.on('end', () => {
    const path = req.url.split('?')[0];
    if (path === '/health') {
      res.writeHead(200, { 'Content-Type': 'text/plain' }).end('OK');
      return;
    }
    const route = routes[path];
    if (!route || req.method !== 'POST') {
      res.writeHead(404, { 'Content-Type': 'text/plain' }).end('Not found');
      return;
    }
    try {
      const body = JSON.parse(Buffer.concat(chunks).toString('utf8') || '{}');
      res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify(route(body)));
    } catch (e) {
      res.writeHead(400, { 'Content-Type': 'text/plain' }).end(String(e));
    }
  });
}).listen(Number(process.argv[2]), '127.0.0.1', () => console.log('JS transformer on 127.0.0.1:' + process.argv[2]));
