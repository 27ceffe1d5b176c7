#!/usr/bin/env python3
"""Gives the array type the package type id 1 in an APK that Debian's aapt made.

aapt (version 1) always gives type id 1 to attr, while the app's hand-kept R.java has
R.array = 0x7f01xxxx and R.attr = 0x7f02xxxx. This swaps the two type ids in resources.arsc:
the two names in the package's type string pool and the id byte of their type chunks.
Usage: array_type.py APK
"""
import struct, sys, zipfile

def patch(arsc):
    data = bytearray(arsc)
    pkg = struct.unpack_from('<H', data, 2)[0]  # header size of the table: the global pool follows
    pkg += struct.unpack_from('<I', data, pkg + 4)[0]  # skip the global string pool
    header = struct.unpack_from('<H', data, pkg + 2)[0]
    size = struct.unpack_from('<I', data, pkg + 4)[0]
    pool = pkg + struct.unpack_from('<I', data, pkg + 268)[0]
    count, _, flags, start = struct.unpack_from('<IIII', data, pool + 8)
    offsets = pool + struct.unpack_from('<H', data, pool + 2)[0]
    def name(i):
        at = pool + start + struct.unpack_from('<I', data, offsets + 4 * i)[0]
        if flags & 0x100:  # UTF-8: char count, byte count, bytes
            at += 2 if data[at] & 0x80 else 1
            n = data[at]; at += 2 if n & 0x80 else 1
            return bytes(data[at:at + n]).decode()
        n = struct.unpack_from('<H', data, at)[0]
        return bytes(data[at + 2:at + 2 + 2 * n]).decode('utf-16-le')
    names = [name(i) for i in range(count)]
    attr, array = names.index('attr') + 1, names.index('array') + 1
    if array == 1:
        return arsc
    a, b = offsets + 4 * (attr - 1), offsets + 4 * (array - 1)
    data[a:a + 4], data[b:b + 4] = data[b:b + 4], data[a:a + 4]
    chunk = pkg + header
    while chunk < pkg + size:
        kind, _, length = struct.unpack_from('<HHI', data, chunk)
        if kind in (0x0201, 0x0202) and data[chunk + 8] in (attr, array):
            data[chunk + 8] = attr + array - data[chunk + 8]
        chunk += length
    return bytes(data)

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i)) for i in z.infolist()]
with zipfile.ZipFile(apk, 'w') as z:
    for info, body in entries:
        z.writestr(info, patch(body) if info.filename == 'resources.arsc' else body)
