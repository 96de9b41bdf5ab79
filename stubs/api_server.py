#!/usr/bin/env python3
"""Stand-in for the app's API server (the real one can't be had): python3, standard library only.

Usage: api_server.py PORT [FEEDBACK_FILE]. Data (users, nodes, notices, version) comes from api_data.json beside
this file and is kept in memory; feedback is appended to FEEDBACK_FILE (default: a file in the temp folder).
Every call is GET /api/NAME (or //api/NAME) with client_type, version, locale and uuid; the answer is
{"err": 0, "data": ...} or {"err": 1, "msg": ...}. GET /download/FILE serves the update file beside this file.
"""
import json
import os
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "api_data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
DEVICES = {}  # uuid -> email of the user who signed in on that device
FEEDBACK = sys.argv[2] if len(sys.argv) > 2 else os.path.join(tempfile.gettempdir(), "api_server_feedback.txt")


def user(email):
    return next((u for u in DATA["users"] if u["email"] == email), None)


def encode(text, key):
    """What the app's PayloadCodec does: XOR each char with the key's bytes in turn."""
    key = key.encode()
    return "".join(chr(ord(c) ^ key[i % len(key)]) for i, c in enumerate(text))


def answer(name, q, host):
    uuid = q.get("uuid", "")
    if name == "register":
        if not q.get("email") or not q.get("password"):
            return 1, "email and password are needed"
        if user(q["email"]):
            return 1, "this email is already registered"
        DATA["users"].append({"email": q["email"], "password": q["password"], "vip": "0", "expiration": ""})
        return 0, ""
    if name == "login":
        u = user(q.get("email"))
        if not u or u["password"] != q.get("password"):
            return 1, "wrong email or password"
        DEVICES[uuid] = u["email"]
        base = "http://%s/" % host
        return 0, {"token": "%s-%s" % (uuid[:8], len(DEVICES)), "vip": u["vip"], "expiration": u["expiration"],
                   "website": DATA["website"], "api_website": base}
    if name == "userInfo":
        u = user(q.get("email"))
        if not u:
            return 1, "no such user"
        return 0, {"vip": u["vip"], "expiration": u["expiration"]}
    if name == "getAllNodeList":
        u = user(DEVICES.get(uuid))
        vip = u is not None and u["vip"] == "1"
        nodes = [{"nodetype": "https", "flag": n["flag"], "nodeconf": n["conf"] if vip else "",
                  "nodecnname": n["nodecnname"], "nodeid": n["nodeid"]} for n in DATA["nodes"]]
        return 0, encode(json.dumps(nodes), uuid[:6] + "1.0")
    if name == "getNoticeList":
        return 0, DATA["notices"]
    if name == "checkVersion":
        v = dict(DATA["version"])
        v["updateUrl"] = "http://%s/download/%s" % (host, v.pop("updateFile"))
        return 0, v
    if name == "feedback":
        if not q.get("content"):
            return 1, "empty feedback"
        with open(FEEDBACK, "a", encoding="utf-8") as f:
            f.write("%s\t%s\n" % (uuid, q["content"]))
        return 0, ""
    return 1, "unknown call " + name


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        path = url.path.lstrip("/")
        if path.startswith("download/"):
            file = os.path.join(HERE, os.path.basename(path))
            if not os.path.isfile(file):
                return self.send_error(404)
            with open(file, "rb") as f:
                return self.send(f.read(), "application/octet-stream")
        if not path.startswith("api/"):
            return self.send_error(404)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        err, data = answer(path[4:], q, self.headers.get("Host", "127.0.0.1"))
        body = {"err": 0, "data": data} if err == 0 else {"err": err, "msg": data}
        self.send(json.dumps(body).encode(), "application/json")

    def send(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("api server on http://127.0.0.1:%d/" % server.server_port, flush=True)
    server.serve_forever()
