#!/usr/bin/env python3
"""Stand-in for the app's content server, which cannot be had here.

It serves, from the data in content/ beside it, what the app downloads: the side menus, their
pages, the menu logo, book info and detail pages, the store page with the app's version, and it
takes the push registrations (kept per device in memory). "{base}" in the data becomes this
server's own address, so every URL that it hands out points back at it.

    python3 stubs/server.py [port]      (8765 by default, the port of src/main/assets/appinfo/info.xml)
"""
import html
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CONTENT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'content')
devices = {}  # device_token -> the fields of its registration
lock = threading.Lock()


def read(*path):
    with open(os.path.join(CONTENT, *path), 'rb') as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype='application/json; charset=utf-8'):
        body = body.replace(b'{base}', ('http://' + self.headers['Host']).encode())
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def page(self, title, text):
        body = '<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>'
        t = html.escape(title)
        self.send(200, (body % (t, t, html.escape(text))).encode(), 'text/html; charset=utf-8')

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip('/').split('/')
        try:
            if len(parts) == 2 and parts[0] == 'menu':
                self.send(200, read('menus', os.path.basename(parts[1]) + '.json'))
            elif len(parts) == 2 and parts[0] == 'pages':
                self.send(200, read('pages', os.path.basename(parts[1]) + '.html'), 'text/html; charset=utf-8')
            elif parts == ['logo.png']:
                self.send(200, read('logo.png'), 'image/png')
            elif len(parts) == 4 and parts[0] == 'books':
                self.book(parts[1], parts[2], parts[3])
            elif parts == ['store', 'apps', 'details']:
                package = parse_qs(url.query).get('id', [''])[0]
                version = json.loads(read('store.json'))[package]
                self.send(200, ('<html><body><div class="content" itemprop="softwareVersion"> %s </div></body></html>'
                                % html.escape(version)).encode(), 'text/html; charset=utf-8')
            elif parts == ['push', 'devices']:
                with lock:
                    self.send(200, json.dumps(devices).encode())
            else:
                self.send(404, b'{"error": "not found"}')
        except (OSError, KeyError):
            self.send(404, b'{"error": "not found"}')

    def book(self, kind, member, seq):
        book = json.loads(read('books.json'))[seq]
        if kind == 'info':
            self.send(200, json.dumps({'book_seq': seq, 'mem_id': member, 'title': book['title'],
                                       'detailinfo_flag': book['detailinfo_flag'],
                                       'stream_url': '{base}/books/stream/%s/%s' % (member, seq)}).encode())
        elif kind == 'detail':
            self.page(book['title'], book['summary'])
        elif kind == 'stream':
            self.page(book['title'], book['text'])
        else:
            raise KeyError(kind)

    def do_POST(self):
        length = int(self.headers.get('Content-Length', 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode(), keep_blank_values=True).items()}
        if urlparse(self.path).path != '/push/regist' or not form.get('device_token'):
            self.send(404, b'{"error": "not found"}')
            return
        with lock:
            devices.pop(form.get('old_device_token', '').strip(), None)
            devices[form['device_token']] = form
        self.send(200, b'{"result": "1"}')

    def log_message(self, fmt, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
