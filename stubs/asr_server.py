#!/usr/bin/env python3
"""Stand-in for the DashScope speech service (qwen3-asr-flash) that AliyunASRService posts to.

A local HTTP server, Python 3 stdlib only. It takes the request the app sends
(model, input.messages[].content[].audio = "data:audio/wav;base64,..."), recognises the WAV
with Debian's pocketsphinx (pocketsphinx_continuous, en-us model) and answers as the service
does: {"output": {"choices": [{"message": {"content": [{"text": ...}]}}]}}. What the service
refuses (no key, a body that is not JSON, no model, no audio, audio it cannot read) gets an
HTTP error with {"code", "message"}.

    python3 stubs/asr_server.py [PORT]      (default 8765; 0 picks a free one)

It prints its address first; run the app with -Daliyun.asr.url=<that address>.
"""
import base64, binascii, json, subprocess, sys, tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATH = "/api/v1/services/aigc/multimodal-generation/generation"
PREFIX = "data:audio/wav;base64,"


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def refuse(self, status, code, message):
        self.reply(status, {"code": code, "message": message, "request_id": "local"})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path != PATH:
            return self.refuse(404, "NotFound", "no such service")
        if not self.headers.get("Authorization", "").startswith("Bearer "):
            return self.refuse(401, "InvalidApiKey", "No API-key provided.")
        try:
            request = json.loads(body)
            if not request.get("model"):
                return self.refuse(400, "InvalidParameter", "Model not specified.")
            audio = [c.get("audio") for m in request["input"]["messages"] for c in m["content"]
                     if isinstance(c, dict) and c.get("audio")]
        except (ValueError, KeyError, TypeError, AttributeError):
            return self.refuse(400, "InvalidParameter", "The request body is not valid.")
        if not audio or not audio[0].startswith(PREFIX):
            return self.refuse(400, "InvalidParameter", "No audio (data:audio/wav;base64,...) in the messages.")
        try:
            wav = base64.b64decode(audio[0][len(PREFIX):], validate=True)
        except binascii.Error:
            return self.refuse(400, "InvalidParameter", "The audio is not valid base64.")
        with tempfile.NamedTemporaryFile(suffix=".wav") as f:  # pocketsphinx reads the header only of a .wav
            f.write(wav)
            f.flush()
            run = subprocess.run(["pocketsphinx_continuous", "-infile", f.name, "-logfn", "/dev/null"],
                                 capture_output=True, text=True)
        if run.returncode != 0:
            return self.refuse(400, "InvalidParameter", "The audio could not be read as 16 kHz mono 16-bit WAV.")
        text = " ".join(run.stdout.split())
        self.reply(200, {"output": {"choices": [{"finish_reason": "stop", "message": {
            "role": "assistant", "content": [{"text": text}]}}]}, "request_id": "local"})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print(f"http://127.0.0.1:{server.server_port}{PATH}", flush=True)
    server.serve_forever()
