#!/usr/bin/env python3
# Stand-in for the 3D printer on a serial port: not a real printer or firmware.
# It opens a pseudo-terminal, links it at the path given as its argument (for example
# /tmp/printer), prints each line it receives and answers as printer firmware does:
# "ok" to every command, "Resend: <n>" to a numbered line whose checksum is wrong, and
# the temperatures last set by M104/M109 (hotend) and M140/M190 (bed) to M105.
import os
import signal
import sys
import tty

ROOM = 20.0


def checksum(text):
    value = 0
    for byte in text.encode():
        value ^= byte
    return value


def answer(line, temps):
    if line.startswith("N") and "*" in line:
        body, _, sent = line.rpartition("*")
        number, _, command = body.partition(" ")
        if not sent.strip().isdigit() or checksum(body) != int(sent):
            return "Resend: " + number[1:]
        line = command
    words = line.split()
    if not words:
        return "ok"
    code = words[0].upper()
    target = next((float(w[1:]) for w in words[1:] if w[:1].upper() == "S"), None)
    if target is not None and code in ("M104", "M109"):
        temps["hotend"] = temps["hotend_target"] = target
    elif target is not None and code in ("M140", "M190"):
        temps["bed"] = temps["bed_target"] = target
    if code == "M105":
        return "ok T:%.1f /%.1f B:%.1f /%.1f" % (
            temps["hotend"], temps["hotend_target"], temps["bed"], temps["bed_target"])
    return "ok"


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: fake-printer.py <link path>")
    link = sys.argv[1]
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
    print("listening on " + link, flush=True)
    temps = {"hotend": ROOM, "hotend_target": 0.0, "bed": ROOM, "bed_target": 0.0}
    pending = b""
    try:
        while True:
            pending += os.read(master, 1024)
            *lines, pending = pending.replace(b"\r", b"\n").split(b"\n")
            for raw in lines:
                line = raw.decode(errors="replace").strip()
                if not line:
                    continue
                print(line, flush=True)
                os.write(master, (answer(line, temps) + "\n").encode())
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
