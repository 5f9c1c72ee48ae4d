#!/usr/bin/env python3
"""Writes the track data, raw resource 57 (src/main/resources/raw/57), as
buildTrack reads it. Positions are world units; x is stored / 4, y / 4.
Track for a level: 1 + level / 4; the challenge course is track 0."""
import os
import struct

# sky A, sky B, ground, seed, straights, segment length, barrel %,
# specials (type, x, y), road items (type, x)
TRACKS = [
    # 0: the challenge course, a mix of everything
    (0x65c8f9, 0xa0e0ff, 0x966432, 11, 60, 60, 25,
     [(12, 420, 150), (13, 600, 180), (16, 760, 0), (11, 900, 200), (15, 1100, 220),
      (17, 1300, 0), (14, 1500, 160)],
     [(27, 500), (18, 700), (28, 950), (25, 1200), (23, 1450), (24, 1700), (26, 1900)]),
    # 1: levels 1-4: lightning rod 12, bounce net 17, sign 13, derrick 16
    (0x65c8f9, 0xa0e0ff, 0x966432, 21, 50, 60, 20,
     [(13, 380, 120), (12, 470, 150), (16, 540, 0), (17, 640, 0), (13, 760, 200),
      (12, 900, 120), (16, 980, 0), (17, 1100, 0)],
     [(27, 300), (18, 820), (27, 1200)]),
    # 2: levels 5-8: buzzard 11 after a sign, bridge 28, twister 15, oil pump 23
    (0x65c8f9, 0xa0e0ff, 0x966432, 31, 50, 60, 30,
     [(13, 380, 140), (11, 470, 150), (15, 560, 120), (13, 800, 160), (11, 880, 170),
      (15, 1000, 140)],
     [(27, 300), (28, 640), (23, 720), (28, 1150), (23, 1300)]),
    # 3: levels 9-12: wheel 25, windmill 14, crane 24, cone 26
    (0x65c8f9, 0xa0e0ff, 0x966432, 41, 50, 60, 30,
     [(14, 450, 140), (14, 900, 160)],
     [(25, 560), (24, 640), (26, 720), (25, 1100), (24, 1200), (26, 1300)]),
]


def record(sky_a, sky_b, ground, seed, straights, length, barrels, specials, road):
    data = struct.pack('>iiiHBBBB', sky_a, sky_b, ground, seed, straights, length, barrels, len(specials))
    for kind, x, y in specials:
        data += struct.pack('>BhB', kind, x // 4, y // 4)
    slots = sum(3 if kind == 27 else 1 for kind, x in road)
    data += struct.pack('>B', slots)
    for kind, x in road:
        data += struct.pack('>Bh', kind, x // 4)
    return data


def main():
    records = [record(*t) for t in TRACKS]
    out = struct.pack('>B', len(records))
    start = 1 + 2 * len(records)
    for t in range(len(records)):
        out += struct.pack('>h', start - (1 + 2 * t + 2))
        start += len(records[t])
    out += b''.join(records)
    path = os.path.join(os.path.dirname(__file__), '..', 'resources', 'raw', '57')
    with open(path, 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
