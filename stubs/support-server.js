/*
 * Stand-in for the support server, which can't be had here: node with no packages, tickets kept
 * in memory, only the calls the app makes. Run: node stubs/support-server.js PORT
 */
const http = require("http");

const tickets = new Map();
let nextId = 1;

function summary(ticket) {
  const { messages, ...rest } = ticket;
  return rest;
}

function send(res, code, body) {
  res.writeHead(code, { "Content-Type": "application/json; charset=utf-8" });
  res.end(JSON.stringify(body));
}

function handle(req, res, body) {
  const parts = req.url.split("?")[0].split("/").filter(Boolean);
  if (parts.join("/").indexOf("api/support/tickets") !== 0) return send(res, 404, { error: "not found" });
  const [, , , id, action] = parts;
  const now = new Date().toISOString();
  if (id === undefined) {
    if (req.method === "GET") {
      return send(res, 200, { tickets: [...tickets.values()].reverse().map(summary) });
    }
    if (req.method === "POST") {
      if (!body.subject || !body.body) return send(res, 400, { error: "subject and body are required" });
      const ticket = {
        id: String(nextId++), subject: body.subject, order_id: body.order_id || null,
        status: "WAITING_ADMIN", created_at: now, updated_at: now,
        messages: [{ role: "user", body: body.body, created_at: now }],
      };
      tickets.set(ticket.id, ticket);
      return send(res, 200, ticket);
    }
    return send(res, 405, { error: "method not allowed" });
  }
  const ticket = tickets.get(id);
  if (!ticket) return send(res, 404, { error: "ticket not found" });
  if (action === undefined && req.method === "GET") return send(res, 200, ticket);
  if (req.method !== "POST") return send(res, 405, { error: "method not allowed" });
  if (action === "messages") {
    if (!body.body) return send(res, 400, { error: "body is required" });
    ticket.messages.push({ role: "user", body: body.body, created_at: now });
    ticket.status = "WAITING_ADMIN";
  } else if (action === "close") {
    ticket.status = "CLOSED";
  } else if (action === "reopen") {
    ticket.status = "WAITING_ADMIN";
  } else {
    return send(res, 404, { error: "not found" });
  }
  ticket.updated_at = now;
  return send(res, 200, ticket);
}

http.createServer((req, res) => {
  let text = "";
  req.setEncoding("utf8");
  req.on("data", (chunk) => (text += chunk));
  req.on("end", () => {
    let body = {};
    try {
      body = text ? JSON.parse(text) : {};
    } catch (e) {
      return send(res, 400, { error: "invalid JSON" });
    }
    handle(req, res, body || {});
  });
}).listen(Number(process.argv[2] || 8787), "127.0.0.1", () => console.log("support stand-in on " + (process.argv[2] || 8787)));
