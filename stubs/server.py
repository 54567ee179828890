#!/usr/bin/env python3
"""Local stand-in for the Cine app's servers, for tests and for starting the app offline.

The app's JVM uses this as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
so each request line carries the whole address and requests are dispatched on its host and path.
Replies are computed from the seed data in data.json (next to this file) plus what clients have
posted (reviews, device tokens, visits, coming-soon stats), which is kept in STATEFILE.
Posters are served from posters/<name>.png next to this file.

Usage: python3 stubs/server.py PORT STATEFILE [PID]    (Python 3 standard library only)
With PID (the Maven run that started it), the server exits once that process has ended.
"""
import json
import os
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
HOSTS = {"cine.example", "movies.example", "cine.nordatix.com"}
DAYS = {"Lun", "Mar", "Mie", "Jue", "Vie", "Sab", "Dom"}
BASE = "http://cine.example"
POSTER = re.compile(r"^/images/(small|big|xbig)/([A-Za-z0-9_-]+)\.png$")

with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
SALAS = DATA["salas"]
FILMS = {p["id"]: p for p in DATA["peliculas"]}
# Showings: (showing id, film commonID, cinema name, set of days, list of times)
TANDAS = [(t[0], t[1], t[2], set(t[3].split()), t[4]) for t in DATA["tandas"]]


class State:
    """What clients have posted, kept in a JSON file and rewritten after every change."""

    def __init__(self, path):
        self.path, self.lock = path, threading.Lock()
        self.data = {"reviews": {}, "tokens": {}, "visits": [], "comingsoon": []}
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                self.data.update(json.load(f))
        else:
            os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
            self.save()

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.data, f, indent=1)
        os.replace(tmp, self.path)

    def record(self, line, change):
        with self.lock:
            result = change(self.data)
            self.save()
        print(line, flush=True)
        return result


STATE = None  # set in main()


def minutes(t):
    """'1:05 PM' -> minutes after 6:00 AM, so after-midnight times sort last."""
    hm, ampm = t.split()
    h, m = (int(x) for x in hm.split(":"))
    total = (h % 12 + (12 if ampm.upper() == "PM" else 0)) * 60 + m
    return (total - 360) % 1440


def times(tanda):
    ordered = sorted(tanda[4], key=minutes)
    return " - ".join(ordered), ",".join(ordered)


def reviews(cid):
    seed = [{"ratingID": r[0], "ratingScore": str(r[1]), "ratingTitle": r[2], "ratingReview": r[3]}
            for r in DATA["reviews"].get(cid, [])]
    with STATE.lock:
        stored = [dict(r) for r in STATE.data["reviews"].get(cid, [])]
    return seed + stored


def promedio(revs):
    if not revs:
        return 0
    return round(sum(int(r["ratingScore"]) for r in revs) / len(revs), 2)


def next_review_id():
    ids = [r[0] for rs in DATA["reviews"].values() for r in rs]
    ids += [r["ratingID"] for rs in STATE.data["reviews"].values() for r in rs]
    return str(max([int(i) for i in ids if i.isdigit()] + [0]) + 1)


def showings_on(dia):
    dia = "Dom" if dia == "DomFeriado" else dia
    return [t for t in TANDAS if dia in DAYS and dia in t[3]]


def foto(img):
    return "%s/images/small/%s.png" % (BASE, img)


def video(img):
    return "%s/trailers/%s.mp4" % (BASE, img)


def cartelera_de_sala(f):
    sala = f.get("sala", "").strip().lower()
    out = []
    for t in showings_on(f.get("dia", "")):
        if t[2].lower() != sala:
            continue
        p, (horario, prox) = FILMS[t[1]], times(t)
        out.append({"Id": t[0], "Pelicula": p["Pelicula"], "Foto": foto(p["img"]), "Horario": horario,
                    "MovieId": t[1], "ProxTanda": prox, "promedio": promedio(reviews(t[1])),
                    "Genero": p["Genero"], "Clasificacion": p["Clasificacion"]})
    return out


def salas_de_pelicula(f):
    cid = f.get("commonID", "").split(".")[0]
    p = FILMS.get(cid)
    if p is None:
        return []
    revs = reviews(cid)
    out = []
    for t in showings_on(f.get("dia", "")):
        if t[1] != cid:
            continue
        horario, prox = times(t)
        out.append({"Salas": t[2], "Horario": horario, "ProxTanda": prox, "Foto": foto(p["img"]),
                    "Video": video(p["img"]), "Sinopsis": p["Sinopsis"], "genero": p["Genero"],
                    "duracion": p["Duracion"], "clasificacion": p["Clasificacion"],
                    "protagonistas": p["Protagonistas"], "director": p["Director"],
                    "productor": p["Productor"], "escritor": p["Escritor"],
                    "promedio": promedio(revs), "reviews": json.dumps(revs)})
    return out


def peliculas(f):
    out = []
    for cid, p in FILMS.items():
        ids = [t[0] for t in TANDAS if t[1] == cid]
        if ids:
            out.append({"Id": min(ids), "Pelicula": p["Pelicula"], "Foto": foto(p["img"]), "MovieId": cid,
                        "Estreno": p["Estreno"], "Genero": p["Genero"], "Clasificacion": p["Clasificacion"],
                        "Duracion": p["Duracion"], "Protagonistas": p["Protagonistas"],
                        "Director": p["Director"], "promedio": promedio(reviews(cid))})
    return out


def pronto(f):
    keys = ("Pelicula", "Sinopsis", "FechaEstreno", "Genero", "Duracion", "Clasificacion",
            "Protagonistas", "Director")
    return [dict({k: c[k] for k in keys}, Foto=foto(c["img"]), Video=video(c["img"]))
            for c in DATA["pronto"]]


def submit_review(f):
    if any(k not in f for k in ("movieID", "rating", "title", "text")):
        return 400
    cid, rating = f["movieID"].split(".")[0], f["rating"].strip()
    if not cid or not rating.isdigit() or not 1 <= int(rating) <= 5:
        return 400

    def add(d):
        rev = {"ratingID": next_review_id(), "ratingScore": str(int(rating)),
               "ratingTitle": f["title"], "ratingReview": f["text"]}
        d["reviews"].setdefault(cid, []).append(rev)
        return rev
    STATE.record("review %s score=%s title=%r" % (cid, rating, f["title"]), add)
    return 200


def update_token(f):
    tkn, os_ = f.get("devicetkn", ""), f.get("deviceOS", "")
    if not tkn:
        return 400
    STATE.record("token %s %s" % (os_, tkn), lambda d: d["tokens"].__setitem__(tkn, os_))
    return 200


def visit(kind):
    def handler(f):
        item = {"kind": kind, "os": f.get("OS", ""), "sala": f.get("sala", "")}
        STATE.record("visit %s sala=%r" % (kind, item["sala"]), lambda d: d["visits"].append(item))
        return 200
    return handler


def coming_soon_stat(f):
    item = {"os": f.get("os", ""), "device": f.get("device", ""), "pelicula": f.get("peliculaMovieName", "")}
    STATE.record("comingsoon %r" % item["pelicula"], lambda d: d["comingsoon"].append(item))
    return 200


def movie(f):
    return salas_de_pelicula(f) if "commonID" in f else cartelera_de_sala(f) if "sala" in f else []


JSON_ROUTES = {"/cine/movie.php": movie, "/cine/peliculas.php": peliculas,
               "/cine/salas.php": lambda f: SALAS, "/cine/pronto.php": pronto}
STATUS_ROUTES = {"/cine/submitReview.php": submit_review, "/update_tkn.php": update_token,
                 "/chronologyLog.php": visit("chronology"), "/goToTickets.php": visit("tickets"),
                 "/cine/comingsoonstats.php": coming_soon_stat}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def handle_any(self):
        url = urlsplit(self.path)
        host = (url.hostname or (self.headers.get("Host") or "").split(":")[0]).lower()
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        form = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        form.update({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})
        if host not in HOSTS:
            return self.reply(404, b"Not found", "text/plain")
        m = POSTER.match(url.path)
        if m and self.command in ("GET", "HEAD"):
            path = os.path.join(HERE, "posters", m.group(2) + ".png")
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.reply(200, f.read(), "image/png")
        elif url.path in JSON_ROUTES:
            data = JSON_ROUTES[url.path](form)
            return self.reply(200, json.dumps(data).encode("ascii"), "application/json")
        elif url.path in STATUS_ROUTES:
            status = STATUS_ROUTES[url.path](form)
            return self.reply(status, b"OK" if status == 200 else b"Bad request", "text/plain")
        self.reply(404, b"Not found", "text/plain")

    do_GET = do_POST = do_HEAD = handle_any


def watch(pid, server):
    """Stops the server once process pid has ended, checking about once a second."""
    while True:
        time.sleep(1)
        try:
            os.kill(pid, 0)
        except ProcessLookupError:
            return server.shutdown()


def main():
    global STATE
    if len(sys.argv) not in (3, 4):
        sys.exit("usage: python3 stubs/server.py PORT STATEFILE [PID]")
    STATE = State(sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("cine stub listening on 127.0.0.1:%d, state in %s" % (server.server_port, sys.argv[2]), flush=True)
    if len(sys.argv) == 4:
        threading.Thread(target=watch, args=(int(sys.argv[3]), server), daemon=True).start()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
