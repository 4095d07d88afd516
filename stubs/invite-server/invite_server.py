#!/usr/bin/env python3
"""Replacement for the invitation server that WXInvitationActivity calls.

/app/invite/generate (GET query or POST form) with oauth_token makes an invitation for that token
and answers {"link", "title", "desc", "image"}. The link opens /app/invite/<code>, the invitation
page; the image is /app/invite/cover.png, served from the file beside this script.

    python3 stubs/invite-server/invite_server.py [PORT [HOST]]    (defaults: 8080 127.0.0.1)

Port 0 takes a free port. The first line printed gives the address it listens on.
"""
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PREFIX = "/app/invite/"
COVER = os.path.join(os.path.dirname(os.path.abspath(__file__)), "cover.png")
invitations = {}  # invitation code -> oauth_token of the user who invites


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        name = url.path[len(PREFIX):] if url.path.startswith(PREFIX) else None
        if name == "generate":
            self.generate(parse_qs(url.query))
        elif name == "cover.png":
            with open(COVER, "rb") as f:
                self.reply(200, "image/png", f.read())
        elif name in invitations:
            page = "<html><body><h1>Run with me</h1><p>Invitation %s</p></body></html>" % name
            self.reply(200, "text/html; charset=utf-8", page.encode("utf-8"))
        else:
            self.reply(404, "text/plain", b"not found")

    def do_POST(self):
        if urlsplit(self.path).path != PREFIX + "generate":
            self.reply(404, "text/plain", b"not found")
            return
        length = int(self.headers.get("Content-Length") or 0)
        self.generate(parse_qs(self.rfile.read(length).decode("utf-8")))

    def generate(self, params):
        token = params.get("oauth_token", [""])[0]
        if not token:
            self.reply(400, "application/json", b'{"error":"oauth_token missing"}')
            return
        code = secrets.token_urlsafe(8)
        invitations[code] = token
        base = "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address[:2])
        answer = {"link": base + PREFIX + code, "title": "Run with me",
                  "desc": "Join my runs: open the invitation", "image": base + PREFIX + "cover.png"}
        self.reply(200, "application/json", json.dumps(answer).encode("utf-8"))

    def reply(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    host = sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1"
    server = ThreadingHTTPServer((host, port), Handler)
    print("Invitation server on http://%s:%d" % server.server_address[:2], flush=True)
    server.serve_forever()
