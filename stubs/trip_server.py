#!/usr/bin/env python3
"""Stand-in for the trip server that the passenger app's tracking service polls.

The real server cannot be had here. This one serves only what SeguimientoService asks for:
  GET /api/pasajero/carrera-actual   -> {"carrera": <the passenger's active trip or null>}
  GET /api/pasajero/carreras/{id}    -> that trip of the passenger (estado, motivo_cancelacion)
Both need "Authorization: Bearer <token>"; a missing or unknown token gets 401.

Its data is a JSON file, read again on every request, so a run can move a trip along while the
app polls it (aceptada -> llego -> en_curso -> finalizada or cancelada):
  {"tokens": {"<token>": "<passenger>"},
   "carreras": [{"id": 7, "pasajero": "<passenger>", "estado": "aceptada",
                 "conductor": {"nombre": "...", "placa": "..."}, "motivo_cancelacion": ""}]}

Usage: python3 stubs/trip_server.py PORT DATA.json
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ENDED = ("finalizada", "cancelada")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        with open(self.server.data_file, encoding="utf-8") as f:
            data = json.load(f)
        auth = self.headers.get("Authorization", "")
        passenger = data.get("tokens", {}).get(auth[7:]) if auth.startswith("Bearer ") else None
        if passenger is None:
            return self.answer(401, {"error": "no autorizado"})
        trips = [t for t in data.get("carreras", []) if t.get("pasajero") == passenger]
        if self.path == "/api/pasajero/carrera-actual":
            active = [t for t in trips if t.get("estado") not in ENDED]
            return self.answer(200, {"carrera": active[-1] if active else None})
        prefix = "/api/pasajero/carreras/"
        if self.path.startswith(prefix):
            for trip in trips:
                if str(trip.get("id")) == self.path[len(prefix):]:
                    return self.answer(200, trip)
        self.answer(404, {"error": "no encontrado"})

    def answer(self, code, body):
        raw = json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.data_file = sys.argv[2]
    print("trip server stand-in on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
