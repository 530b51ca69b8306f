// Stand-in for the Ethereum network and the Etherscan API that the app calls.
// - JSON-RPC on 127.0.0.1:KWAPP_ETH_PORT (default 18545), served by a ganache chain
//   (deterministic accounts, chain id 1 as the app's mainnet branch, instamine). The GDC token
//   (Token.sol, compiled here by solc for "shanghai") has its runtime code at the app's GDC address.
// - On 127.0.0.1:KWAPP_ETHERSCAN_PORT (default 18546):
//   GET /api?module=account&action=txlist&address=..
//   GET /api?module=account&action=tokentx&contractaddress=..&address=..
//   GET /api?module=transaction&action=gettxreceiptstatus&txhash=..
//   answered from the local chain's blocks, receipts and Transfer logs, in Etherscan's shape;
//   GET or POST /fund?address=0x..&eth=1.5&gdc=100 sends ETH from a funded account and mints GDC
//   to the address (as bought elsewhere), and answers the transaction hashes.
// Prints "ethnode ready" when both ports listen.
const fs = require("fs");
const http = require("http");
const path = require("path");
const solc = require("solc");
const ganache = require("ganache");

const ETH_PORT = Number(process.env.KWAPP_ETH_PORT || 18545);
const ETHERSCAN_PORT = Number(process.env.KWAPP_ETHERSCAN_PORT || 18546);
const HOST = "127.0.0.1";
// EthereumWallet.gdcContractAddr (GlobalSingleton.isDebugMode is false, so the release address).
const GDC_ADDR = "0x301c755ba0fca00b1923768fffb3df7f4e63af31";
const TRANSFER_TOPIC = "0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef";

function compileToken() {
  const input = {
    language: "Solidity",
    sources: { "Token.sol": { content: fs.readFileSync(path.join(__dirname, "Token.sol"), "utf8") } },
    settings: {
      evmVersion: "shanghai",
      optimizer: { enabled: true, runs: 200 },
      outputSelection: { "*": { Token: ["evm.deployedBytecode.object", "evm.methodIdentifiers"] } }
    }
  };
  const out = JSON.parse(solc.compile(JSON.stringify(input)));
  const errors = (out.errors || []).filter(e => e.severity === "error");
  if (errors.length) throw new Error(errors.map(e => e.formattedMessage).join("\n"));
  const evm = out.contracts["Token.sol"].Token.evm;
  return { code: "0x" + evm.deployedBytecode.object, ids: evm.methodIdentifiers };
}

const token = compileToken();
const provider = ganache.provider({
  wallet: { deterministic: true, totalAccounts: 10, defaultBalance: 1000000 },
  chain: { chainId: 1 },
  miner: { instamine: "eager" },
  logging: { quiet: true }
});
const rpc = (method, ...params) => provider.request({ method, params });

const pad32 = hex => hex.replace(/^0x/, "").padStart(64, "0");
const hexOf = n => "0x" + BigInt(n).toString(16);
const dec = hex => (hex == null ? "" : BigInt(hex).toString());

// "1.5" whole units -> wei (18 decimals), exactly.
function toWei(amount) {
  const m = /^(\d*)(?:\.(\d{0,18}))?$/.exec(String(amount));
  if (!m || (m[1] === "" && !m[2])) throw new Error("invalid amount: " + amount);
  return BigInt(m[1] || "0") * 10n ** 18n + BigInt((m[2] || "").padEnd(18, "0"));
}

function abiString(hex) {
  const data = hex.replace(/^0x/, "");
  const len = parseInt(data.slice(64, 128), 16);
  return Buffer.from(data.slice(128, 128 + len * 2), "hex").toString("utf8");
}

async function tokenInfo(contract) {
  const call = sig => rpc("eth_call", { to: contract, data: "0x" + token.ids[sig] }, "latest");
  try {
    return { symbol: abiString(await call("symbol()")), decimals: dec(await call("decimals()")) };
  } catch (e) {
    return { symbol: "", decimals: "" };
  }
}

function etherscanList(rows, q) {
  rows.sort((a, b) => Number(a.blockNumber) - Number(b.blockNumber) || a.index - b.index);
  if (q.get("sort") === "desc") rows.reverse();
  const offset = Number(q.get("offset") || 0);
  const page = Number(q.get("page") || 1);
  if (offset > 0) rows = rows.slice((page - 1) * offset, page * offset);
  rows.forEach(r => delete r.index);
  return rows.length
    ? { status: "1", message: "OK", result: rows }
    : { status: "0", message: "No transactions found", result: [] };
}

async function txlist(q) {
  const address = (q.get("address") || "").toLowerCase();
  const latest = Number(await rpc("eth_blockNumber"));
  const rows = [];
  for (let n = 0; n <= latest; n++) {
    const block = await rpc("eth_getBlockByNumber", hexOf(n), true);
    for (const tx of block.transactions) {
      if (tx.from !== address && tx.to !== address) continue;
      const receipt = await rpc("eth_getTransactionReceipt", tx.hash);
      rows.push({
        blockNumber: dec(block.number), timeStamp: dec(block.timestamp), hash: tx.hash,
        blockHash: block.hash, from: tx.from, to: tx.to || "", value: dec(tx.value),
        gas: dec(tx.gas), gasPrice: dec(receipt.effectiveGasPrice || tx.gasPrice),
        gasUsed: dec(receipt.gasUsed), txreceipt_status: dec(receipt.status),
        index: Number(tx.transactionIndex)
      });
    }
  }
  return etherscanList(rows, q);
}

async function tokentx(q) {
  const address = (q.get("address") || "").toLowerCase();
  const filter = { fromBlock: "0x0", toBlock: "latest", topics: [TRANSFER_TOPIC] };
  if (q.get("contractaddress")) filter.address = q.get("contractaddress").toLowerCase();
  const rows = [];
  const infos = {};
  for (const log of await rpc("eth_getLogs", filter)) {
    if (log.topics.length !== 3) continue;
    const from = "0x" + log.topics[1].slice(26), to = "0x" + log.topics[2].slice(26);
    if (address && from !== address && to !== address) continue;
    const tx = await rpc("eth_getTransactionByHash", log.transactionHash);
    const receipt = await rpc("eth_getTransactionReceipt", log.transactionHash);
    const block = await rpc("eth_getBlockByHash", log.blockHash, false);
    const info = infos[log.address] || (infos[log.address] = await tokenInfo(log.address));
    rows.push({
      blockNumber: dec(log.blockNumber), timeStamp: dec(block.timestamp), hash: log.transactionHash,
      blockHash: log.blockHash, from, to, value: dec(log.data),
      tokenSymbol: info.symbol, tokenDecimal: info.decimals,
      gas: dec(tx.gas), gasPrice: dec(receipt.effectiveGasPrice || tx.gasPrice),
      gasUsed: dec(receipt.gasUsed), index: Number(log.logIndex)
    });
  }
  return etherscanList(rows, q);
}

async function receiptStatus(q) {
  const receipt = await rpc("eth_getTransactionReceipt", q.get("txhash") || "");
  return { status: "1", message: "OK", result: { status: receipt ? dec(receipt.status) : "" } };
}

async function fund(q) {
  const address = q.get("address") || "";
  if (!/^0x[0-9a-fA-F]{40}$/.test(address)) throw new Error("invalid address: " + address);
  const eth = q.get("eth") ? toWei(q.get("eth")) : 0n;
  const gdc = q.get("gdc") ? toWei(q.get("gdc")) : 0n;
  const [funder] = await rpc("eth_accounts");
  const result = { address: address.toLowerCase() };
  if (eth > 0n) {
    result.ethTx = await rpc("eth_sendTransaction", { from: funder, to: address, value: hexOf(eth) });
  }
  if (gdc > 0n) {
    const data = "0x" + token.ids["mint(address,uint256)"] + pad32(address) + pad32(gdc.toString(16));
    result.gdcTx = await rpc("eth_sendTransaction", { from: funder, to: GDC_ADDR, data, gas: hexOf(200000) });
  }
  return result;
}

function send(res, code, obj) {
  res.writeHead(code, { "Content-Type": "application/json" });
  res.end(JSON.stringify(obj));
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on("data", c => chunks.push(c));
    req.on("end", () => resolve(Buffer.concat(chunks).toString("utf8")));
    req.on("error", reject);
  });
}

async function answerRpc(call) {
  try {
    return { jsonrpc: "2.0", id: call.id, result: await provider.request({ method: call.method, params: call.params || [] }) };
  } catch (e) {
    const error = { code: e.code || -32000, message: e.message };
    if (e.data !== undefined) error.data = e.data;
    return { jsonrpc: "2.0", id: call.id, error };
  }
}

const rpcServer = http.createServer(async (req, res) => {
  if (req.method !== "POST") return send(res, 405, { error: "POST JSON-RPC only" });
  let body;
  try {
    body = JSON.parse(await readBody(req));
  } catch (e) {
    return send(res, 400, { jsonrpc: "2.0", id: null, error: { code: -32700, message: "Parse error" } });
  }
  send(res, 200, Array.isArray(body) ? await Promise.all(body.map(answerRpc)) : await answerRpc(body));
});

const actions = {
  "account/txlist": txlist,
  "account/tokentx": tokentx,
  "transaction/gettxreceiptstatus": receiptStatus
};

const scanServer = http.createServer(async (req, res) => {
  const url = new URL(req.url, "http://" + HOST);
  const q = new URLSearchParams(url.search);
  if (req.method === "POST") new URLSearchParams(await readBody(req)).forEach((v, k) => q.set(k, v));
  try {
    if (url.pathname === "/api") {
      const action = actions[q.get("module") + "/" + q.get("action")];
      if (!action) return send(res, 200, { status: "0", message: "NOTOK", result: "Error! Missing Or invalid Action name" });
      return send(res, 200, await action(q));
    }
    if (url.pathname === "/fund") {
      const result = await fund(q);
      console.log("funded " + JSON.stringify(result));
      return send(res, 200, result);
    }
    send(res, 404, { error: "not found" });
  } catch (e) {
    send(res, url.pathname === "/fund" ? 400 : 500, { status: "0", message: "NOTOK", result: e.message });
  }
});

const listen = (server, port) => new Promise((resolve, reject) => {
  server.once("error", reject);
  server.listen(port, HOST, resolve);
});

(async () => {
  await rpc("evm_setAccountCode", GDC_ADDR, token.code);
  await listen(rpcServer, ETH_PORT);
  await listen(scanServer, ETHERSCAN_PORT);
  console.log("ethnode ready: JSON-RPC http://" + HOST + ":" + ETH_PORT + ", Etherscan API http://" + HOST + ":" + ETHERSCAN_PORT + "/api");
})().catch(e => {
  console.error(e);
  process.exit(1);
});

const stop = () => provider.disconnect().finally(() => process.exit(0));
process.on("SIGTERM", stop);
process.on("SIGINT", stop);
