#!/usr/bin/env python3
"""A plain stand-in for the EFT card payment terminal, a device that cannot be had here.

It opens a pseudo-terminal, links COM1 in the directory it is started from to the pty's slave
device and answers the ECR's request frames until stopped. The wire format is written down in
src/main/java/ecr/StartAUECR.java. A frame with a wrong LRC gets no answer.

Usage: python3 stubs/eft_terminal.py [PAN EXPIRY_YYMM CARD_TYPE]
"""
import os
import pty
import random
import signal
import sys
import time
import tty

STX, ETX, FS = b'\x02', b'\x03', b'\x1c'
CARD = sys.argv[1:4] if len(sys.argv) > 3 else ['4111111111111111', '2812', 'VISA']
LINK = 'COM1'


def lrc(data):
    x = 0
    for b in data:
        x ^= b
    return x


def answer(text, seq):
    kind, ecr_no, rcpt_no, amount = (text.split(FS) + [b''] * 4)[:4]
    ok = amount.isdigit() and int(amount) > 0
    fields = [b'00' if ok else b'13', ecr_no, rcpt_no, amount] + [c.encode() for c in CARD] + [
        b'%06d' % (seq % 10**6), time.strftime('%y%m%d').encode(),
        time.strftime('%H%M%S').encode(), b'%012d' % seq,
        b'APPROVED' if ok else b'INVALID AMOUNT', b'PURCHASE' if kind == b'PUR' else b'REFUND',
        b'', b'', b'']
    body = FS.join(fields) + ETX
    return STX + body + bytes([lrc(body)])


def main():
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(LINK):
        os.remove(LINK)
    os.symlink(os.ttyname(slave), LINK)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    seq = random.randrange(10**6)
    buf = b''
    try:
        while True:
            buf += os.read(master, 1024)
            # A whole frame is STX, text, ETX and one LRC byte.
            while True:
                start = buf.find(STX)
                end = buf.find(ETX, start + 1) if start >= 0 else -1
                if end < 0 or end + 1 >= len(buf):
                    break
                body, check, buf = buf[start + 1:end + 1], buf[end + 1], buf[end + 2:]
                if lrc(body) == check:
                    seq += 1
                    os.write(master, answer(body[:-1], seq))
    finally:
        if os.path.islink(LINK) and os.readlink(LINK) == os.ttyname(slave):
            os.remove(LINK)


if __name__ == '__main__':
    main()
