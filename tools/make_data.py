#!/usr/bin/env python3
"""Writes the placeholder data files into src/main/resources (layouts: shared/DATA.md).

Run from the project root: python3 tools/make_data.py. The build does not run it.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def png(w, h, rgb):
    """A blank picture: w x h pixels of one flat colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# Image sets: (block, image count, width, height, colour), set n at index n.
UNIT = (16, 20)
SETS = [(0, 4, 8, 8, (0, 0, 0)), (0, 4, 12, 12, (255, 255, 0)), (0, 1, 24, 12, (90, 160, 60)),
        (0, 4) + UNIT + ((200, 40, 40),), (0, 4) + UNIT + ((40, 40, 200),),
        (0, 8) + UNIT + ((120, 120, 120),), (0, 12) + UNIT + ((160, 60, 60),),
        (0, 12) + UNIT + ((60, 60, 160),), (0, 8) + UNIT + ((100, 100, 100),),
        (0, 4) + UNIT + ((180, 30, 30),), (0, 4) + UNIT + ((30, 30, 180),),
        (0, 8) + UNIT + ((140, 140, 140),), (0, 12) + UNIT + ((50, 50, 150),),
        (0, 12) + UNIT + ((150, 50, 50),), (0, 12) + UNIT + ((90, 90, 90),),
        (0, 1, 24, 12, (255, 255, 255)), (0, 1, 8, 8, (255, 0, 255))]
SETS += [(1, 4) + UNIT + ((0, 160, 160),)] * 5 + [(2, 1, 120, 80, (230, 120, 0))] * 2

STRINGS = {0: "Version: ....... ", 2: "Caption one", 3: "Caption two", 5: "Main menu",
           6: "New game", 7: "Continue", 8: "Help", 9: "Sound", 10: "Exit",
           11: "Story", 12: "How to play", 13: "Controls", 14: "Units", 15: "About",
           17: "Story page one", 18: "Story page two", 19: "Story page three",
           20: "Controls page. " + " ".join("Line %d of the controls text." % i for i in range(1, 31)),
           21: "Units page", 22: "About page. Placeholder text for the about page, long enough to hold "
           "the version that is written here:     .......  end.", 23: "How to play page",
           24: "Credits", 25: "Quit the game?", 26: "Game finished", 33: "All worlds done",
           40: "No hero", 47: "Play without a hero", 53: "Hero unavailable", 54: "Battle won",
           55: "Battle lost", 56: "Next", 57: "Retry", 58: "Menu", 82: "Please wait",
           84: "Select", 85: "Back", 87: "Ok", 88: "Yes", 89: "No", 90: "Exit", 93: "End",
           97: "Quit", 98: "Back", 99: "Yes", 100: "No", 101: "Quit battle?", 102: "Pause",
           103: "      ", 104: "A new game erases your progress", 105: "Sound off", 106: "Sound on"}
for i in range(5):
    STRINGS[28 + i] = "World %d text" % (i + 1)
    STRINGS[34 + i] = "World %d" % (i + 1)
    STRINGS[41 + i] = "Hero %d" % (i + 1)
    STRINGS[48 + i] = "Hero %d text" % (i + 1)
    STRINGS[59 + i] = "Hero %d unlocked" % (i + 1)
for i in range(12):
    STRINGS[64 + i] = "Level %d" % (i + 1)


def menu_bin():
    blob = bytearray(532 + 2 * 25)
    def put(data):
        blob.extend(data)
        return len(blob) - len(data)
    frame = put(b"\0\0\0")
    for k in range(134):
        struct.pack_into(">H", blob, 50 + 2 * k, frame)
    first = {}
    for n, (block, count, w, h, _) in enumerate(SETS):
        first[block] = first.get(block, 0)
        struct.pack_into(">H", blob, 2 + 2 * n, put(struct.pack(">BhHBBB", block, 0, first[block], count, w, h)))
        first[block] += count
    for i in range(107):
        struct.pack_into(">H", blob, 318 + 2 * i, put(STRINGS.get(i, "Text %d" % i).encode() + b"\0"))
    end = put(b"\xff")
    groups = [[22], [23], list(range(17))]
    j = 0
    for sets in groups:
        entries = [put(b"\0")] + [put(bytes([s])) for s in sets] + [end]
        for e in entries:
            struct.pack_into(">H", blob, 532 + 2 * j, e)
            j += 1
    assert j == 25 and len(blob) < 32768
    return struct.pack(">I", len(blob)) + bytes(blob)


def ama(block):
    table, pictures = [], b""
    sets = [s for s in SETS if s[0] == block]
    start = 4 + 4 * (sum(s[1] for s in sets) + 1)
    for _, count, w, h, rgb in sets:
        base = len(table)
        table.append(start + len(pictures))
        pictures += png(w, h, rgb)
        table += [0x80000000 | base] * (count - 1)
    table.append(start + len(pictures))
    array = b"\0\0\0\0" + struct.pack(">%dI" % len(table), *table) + pictures
    return struct.pack(">I", len(array)) + array


# Map cells: '.' ground, 'W' wall (73), 'C' cover (7), 'S' slow ground (3), and unit codes.
PLAYERS = [31, 43, 55, 57]  # types 9, 8, 10, 12, facing (1, 1)
ENEMIES = [41, 47, 53, 65]  # types 6, 5, 7, 11, facing (-1, -1)


def level_map(level):
    """cells[row][col]; a shooter (type 9) and the first enemy face each other on row 4 with a clear line."""
    w = h = 8
    cells = [[0] * w for _ in range(h)]
    cells[2][4], cells[2][3], cells[3][2] = 73, 7, 3
    cells[4][1] = PLAYERS[0]
    if level % 4:
        cells[5][1] = PLAYERS[level % 4]
    cells[4][6] = ENEMIES[level % 4]
    cells[6][2] = 67
    if level % 2:
        cells[1][6] = ENEMIES[(level + 1) % 4]
    bits = "".join(format(c, "07b") for row in cells for c in row)
    bits += "0" * (-len(bits) % 8)
    return bytes([w, h]) + int(bits, 2).to_bytes(len(bits) // 8, "big")


def t_bin():
    maps = [level_map(level) for level in range(12)]
    offsets, at = [], 0
    for m in maps:
        offsets.append(at)
        at += len(m)
    return bytes([4, 4, 4]) + struct.pack(">12h", *offsets) + b"".join(maps)


GT = ["Battle hints", "Select a unit", "Your turn", "Move: 1 3 7 9, fire", "Attack: fire",
      "Heal: fire", "Look: arrows scroll", "Special: fire", "Enemy turn", "Hit", "miss", "dodge"]

if __name__ == "__main__":
    files = {"menu.bin": menu_bin(), "t.bin": t_bin(), "gt.txt": "\n".join(GT).encode() + b"\n"}
    for block in range(3):
        files["res%d.ama" % block] = ama(block)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
