#!/usr/bin/env python3
"""Writes every data file the game reads into src/main/resources.

Run from the project root: python3 tools/make_data.py
The tables below are the content; the functions at the end only pack them into the binary
layouts GameCanvas reads. Art and sound are blank placeholders: each image is one flat colour
(the tileset one flat colour per 16 px tile), each MIDI file has no notes, each AMR file is its
header alone.
"""
import os, re, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
SRC = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'java', 'GameCanvas.java')

# ---------------------------------------------------------------- texts (text.bin)
TEXTS = {
    0: "Exit", 1: "Quit", 2: "Pause", 3: "Select", 4: "Back", 5: "Yes", 6: "No",
    8: "Return", 9: "Continue",
    12: "Play", 13: "Settings", 14: "Help", 15: "About", 16: "Exit",
    17: "Lead a squad of two soldiers through six missions. Meet the objective of each "
        "mission, then bring the lead to the extraction point. Every finished mission "
        "opens the next one and earns up to five stars: head shots, captures and "
        "getting out unhurt raise the score.|| Art and sounds are placeholders.",
    18: "Arrows or 2 4 6 8: move the cursor. The view scrolls at the edges.|"
        "5 or fire on ground: the lead walks there.|"
        "On an enemy: he fires when he sees it, else he chases it.|"
        "On an object: he does its task.|"
        "* on an enemy: takedown from the water.|"
        "Order key: orders for the second soldier at the cursor: follow, hold here, "
        "assault, attack, grenade, task, weapons free or hold.|"
        "Pause key: pause.|"
        "Meet the objective, then reach the extraction point.",
    19: "Select Mission", 20: "Left or right to choose", 21: "Select to confirm",
    25: "Sound: On", 26: "Sound: Off", 27: "Vibration: On", 28: "Vibration: Off",
    29: "Tutorial: On", 30: "Tutorial: Off", 31: "Reset progress", 32: "Debug",
    33: "First launch: Yes", 34: "First launch: No", 35: "Invincible: On", 36: "Invincible: Off",
    37: "Unlocked:", 38: "Progress:",
    39: "Reset progress?", 40: "All mission", 41: "scores will", 42: "be lost.", 43: "Sure?",
    44: "Really exit the game?",
    50: "Mission",
    # the battle's own texts
    51: "Briefing", 52: "Objective:", 53: "Orders",
    54: "Follow", 55: "Hold here", 56: "Assault", 57: "Attack", 58: "Grenade", 59: "Task",
    60: "Weapons free", 61: "Weapons hold",
    62: "Paused", 63: "Mission complete", 64: "Mission failed", 65: "Score",
    66: "Enemies down", 67: "Captures", 68: "Head shots", 69: "Alarm", 70: "Controls",
    76: "Find the radio and send the signal.",
    77: "Take out the sniper.",
    78: "Survive the ride and get out.",
    79: "Clear every enemy from the river banks.",
    80: "Search the supply crate.",
    81: "Bring the escort out, defuse the bomb and destroy the cache.",
    # mission descriptions: three lines at most under the mission list
    75: "Training village. Use the radio, then get out.",
    88: "Open the gate and take out the sniper.",
    101: "Ride the truck down the valley, then walk out.",
    113: "Clear the river banks of every enemy.",
    126: "A tower guards the depot. Search the crate.",
    136: "Meet the escort, defuse the bomb, blow the cache.",
    185: "In position.", 186: "Target lost.", 188: "Task over, coming back.",
    189: "I'm hit!", 192: "Setting the charge.", 193: "Defusing the bomb.", 194: "Head shot!",
    195: "Enemy down.", 196: "Opening the gate.", 197: "Forcing the gate.",
    198: "Working on it.", 199: "Destroying the cache.", 200: "Searching the crate.",
    201: "Too far away.", 202: "Enemy pinned down!", 203: "Cannot go there.",
    204: "Must stay in the water.", 205: "Task abandoned.", 206: "No grenades left.",
    216: "Already in progress.",
}
TEXT_COUNT = 217

# ---------------------------------------------------------------- sprite frames (animb.mks)
# frame index: (sheet index into GameCanvas.imageNames, width, height); source is 0, 0.
FRAMES = [
    (29, 12, 27),   # 0 lead
    (35, 12, 27),   # 1 lead hit
    (36, 27, 8),    # 2 squad member down
    (37, 12, 27),   # 3 second soldier
    (38, 12, 27),   # 4 second soldier hit
    (18, 12, 27),   # 5 escort
    (13, 14, 28),   # 6 rifleman
    (8, 14, 28),    # 7 enemy hit
    (10, 28, 8),    # 8 enemy down
    (44, 28, 8),    # 9 enemy down, other side
    (17, 18, 16),   # 10 sniper
    (20, 14, 28),   # 11 rocket soldier
    (22, 18, 32),   # 12 patrol boat
    (40, 12, 12),   # 13 soldier in water
    (39, 14, 28),   # 14 takedown
    (27, 5, 5),     # 15 icon over a head
    (21, 32, 32),   # 16 explosion
    (2, 6, 6),      # 17 rocket
    (43, 4, 4),     # 18 smoke trail
    (19, 6, 6),     # 19 smoke
    (9, 4, 4),      # 20 hit puff
    (1, 8, 8),      # 21 flare
    (34, 4, 4),     # 22 grenade
    (3, 6, 4),      # 23 charge
    (32, 14, 14),   # 24 task object
    (33, 32, 16),   # 25 gate closed
    (30, 8, 4),     # 26 mine
    (24, 10, 12),   # 27 barrel
    (46, 40, 20),   # 28 truck
    (31, 120, 40),  # 29 title logo
    (6, 6, 8),      # 30 menu arrow
    (26, 12, 12),   # 31 star, off
    (25, 12, 12),   # 32 star, on
    (0, 8, 4),      # 33 scroll arrow
    (45, 120, 60),  # 34 opening picture
    (5, 16, 16),    # 35 bridge
    (42, 12, 12),   # 36 obstacle
    (41, 16, 16),   # 37 wall block
    (4, 12, 12),    # 38 reinforcement post
    (33, 32, 4),    # 39 gate open
]
# sheets no frame names still get a small image
SHEET_COLOURS = {
    29: 0x3050D0, 35: 0x8090FF, 36: 0x202860, 37: 0x30A0D0, 38: 0x90E0FF, 18: 0xF0F0F0,
    13: 0xC03020, 8: 0xFF9080, 10: 0x601810, 44: 0x601810, 17: 0xE07010, 20: 0xA02060,
    22: 0x505050, 40: 0x3070A0, 39: 0x202020, 27: 0xFFFF00, 21: 0xFF8000, 2: 0xFFFFFF,
    43: 0xC0C0C0, 19: 0xA0A0A0, 9: 0xFF2020, 1: 0xFF40FF, 34: 0x204020, 3: 0xFF0000,
    32: 0xF0D020, 33: 0x603010, 30: 0x909000, 24: 0xC06000, 46: 0x406030, 31: 0x98E4FE,
    6: 0x98E4FE, 26: 0x404040, 25: 0xFFD700, 0: 0x98E4FE, 45: 0x22660A, 42: 0x806040,
    41: 0x707070, 4: 0xD04040, 23: 0xFFFFFF,
}

def one(frame, dx, dy, duration=500):
    return [(duration, [(frame, dx, dy)])]

SEQUENCES = {}
def seqs(ids, frames):
    for i in ids:
        SEQUENCES[i] = frames

def dirs(first, step):   # eight facings laid out at a fixed step
    return [first + k * step for k in range(8)]

# squad (Combatant): lead, second soldier, escort
seqs([15754] + dirs(17100, 18) + dirs(17244, 70) + dirs(17804, 130), one(0, -6, -27))
seqs(dirs(16060, 130), one(1, -6, -27, 400))
seqs([18844] + dirs(19918, 18) + dirs(20062, 70) + dirs(20622, 130), one(3, -6, -27))
seqs(dirs(18878, 130), one(4, -6, -27, 400))
seqs([14702, 14720, 14850], one(5, -6, -27))
seqs([15788, 15924], one(2, -13, -8, 800))
seqs([21936, 21954, 21972, 22102, 21686, 21704], one(13, -6, -12))
SEQUENCES[21738] = [(400, [(14, -7, -28)]), (800, [(14, -7, -28)])]   # takedown: the victim is held from frame 1
seqs([21674], one(14, -7, -28, 1200))
# enemies (Enemy)
seqs(dirs(6474, 66) + dirs(5770, 18) + dirs(7002, 130) + dirs(5914, 70), one(6, -7, -28))
seqs(dirs(4730, 130), one(7, -7, -28, 400))
seqs([678], one(8, -14, -8, 800))
seqs([1040, 22264], one(9, -14, -8, 800))
seqs([22514, 22526, 22538, 22550, 22584, 22618], one(10, -9, -12))
seqs(dirs(9082, 18) + dirs(10186, 130), one(11, -7, -28))
seqs(dirs(9226, 120), one(11, -7, -28, 600))
seqs(dirs(8042, 130), one(7, -7, -28, 400))
seqs(dirs(12266, 18) + dirs(13020, 130), one(12, -9, -32))
seqs(dirs(12410, 74), one(12, -9, -32, 500))
seqs(dirs(11226, 130), one(12, -9, -32, 400))
seqs([14060, 14072, 21662], one(15, -2, -36))
# objects and effects started by the unit code
seqs([14084, 15122], one(16, -16, -24, 600))
seqs(dirs(12, 34), one(17, -3, -3))
seqs([15012], one(26, -4, -2, 150))
seqs([15560], one(27, -5, -12, 150))
seqs([15698, 15224], one(25, -16, -16))
seqs([15376], one(19, -3, -3))
seqs([15200, 15212], one(24, -7, -14))
# menu
seqs([15086], one(29, -60, -20))
seqs([14452, 14464], one(30, -3, -4))
seqs([14440, 14404], one(33, -4, 0))
seqs([22652], one(34, -60, -30))
SEQUENCES[14600] = [(500, [(31, 0, 0)]), (500, [(32, 0, 0)])]   # star: frame 0 off, 1 on
# BattleScreen's own table (kind -> sequence), ids from 2000 in steps of 12
seqs([2000], one(22, -2, -2))              # grenade 13
seqs([2012], one(18, -2, -2, 300))         # smoke trail 128
seqs([2024, 2036], one(20, -2, -2, 300))   # effects 131, 132
seqs([2048], one(21, -4, -8, 1500))        # flare 133
seqs([2060], one(35, -8, -12))             # bridge 9
seqs([2072], one(36, -6, -12))             # obstacle 15
seqs([2084, 2108, 2156, 2168, 2180], one(24, -7, -14))   # 16, 26, 42, 43, 44
seqs([2096], one(26, -4, -2))              # mine 20
seqs([2120], one(27, -5, -12))             # barrel 34
seqs([2132], one(38, -6, -12))             # reinforcement post 40
seqs([2144, 2192], one(25, -16, -16))      # gates 41, 45
seqs([2204], one(23, -3, -2))              # charge 46
seqs([2216, 2228], one(37, -8, -16))       # walls 47, 48
seqs([2240], one(28, -20, -12))            # truck of the ride
seqs([2252], one(39, -16, -16))            # gate, open

# ---------------------------------------------------------------- levels (missionNN.lvl)
# Map characters: tile index and tile flags.
TILES = {
    '.': (0, 0x01),  # ground
    '#': (1, 0x08),  # wall, blocks sight
    '~': (2, 0x04),  # water
    'c': (3, 0x20),  # cover
    '=': (4, 0x01),  # road
    'o': (5, 0x10),  # low obstacle
    'x': (6, 0x40),  # rubble
    'G': (7, 0x08),  # closed gate
}
TILE_COLOURS = [0xC8B070, 0x6A4A2A, 0x2050A0, 0x407030, 0x808080, 0xA09050, 0x505050, 0x3A2A1A]

def T(col, row):   # tile centre in px
    return (col * 16 + 8, row * 16 + 8)

# objects: (kind, col, row, route, facing or reinforcements); routes: lists of (col, row);
# areas (cols and rows, inclusive): 0 extraction, 1 end of the ride;
# changes: (object row, col, row, width, height, map character) applied when its task ends.
LEVELS = [
    dict(map=[
        "##################",
        "#.........#......#",
        "#.........#......#",
        "#.........c......#",
        "#..~~~....#......#",
        "#..~~~....########",
        "#..~~~...........#",
        "#.....cc.........#",
        "#................#",
        "#....ooo.........#",
        "#................#",
        "##################"],
        objects=[(1, 3, 10, 0, 1), (2, 4, 10, 0, 1), (26, 5, 2, 0, 0),
                 (3, 12, 7, 1, 2), (4, 15, 8, 0, 8), (20, 15, 10, 0, 0), (34, 13, 9, 0, 0)],
        routes=[[(12, 7), (16, 7), (16, 10), (12, 10)]],
        areas=[(12, 1, 16, 4)], changes=[]),
    dict(map=[
        "####################",
        "#..................#",
        "#..................#",
        "#..................#",
        "#...c.......c......#",
        "#..................#",
        "#########GG#########",
        "#..................#",
        "#..o...............#",
        "#..................#",
        "#....cc............#",
        "#..................#",
        "#..................#",
        "####################"],
        objects=[(1, 2, 12, 0, 1), (2, 3, 12, 0, 1), (5, 9, 2, 0, 4), (3, 5, 3, 1, 2),
                 (4, 16, 9, 0, 8), (45, 10, 7, 0, 0), (15, 3, 8, 0, 0), (40, 13, 11, 0, 2)],
        routes=[[(5, 3), (15, 3)]],
        areas=[(1, 1, 3, 2)], changes=[(5, 9, 6, 2, 1, '.')]),
    dict(map=[
        "############################################################",
        "#.......####..........######...............####............#",
        "#..........................................................#",
        "#..........................................................#",
        "#==========================================================#",
        "#==========================================================#",
        "#..........................................................#",
        "#.......c.......c.........c........c.......................#",
        "#.....####........####.........####................~~~.....#",
        "############################################################"],
        objects=[(1, 2, 4, 0, 2), (2, 3, 5, 0, 2), (24, 14, 1, 0, 4), (24, 40, 2, 0, 4),
                 (47, 11, 3, 0, 0), (48, 22, 3, 0, 0), (47, 38, 3, 0, 0),
                 (3, 52, 2, 1, 8), (16, 48, 6, 0, 0)],
        routes=[[(52, 2), (56, 2), (56, 7)]],
        areas=[(55, 1, 58, 3), (44, 1, 46, 8)], changes=[]),
    dict(map=[
        "####################",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..c...........c...#",
        "#..................#",
        "~~~~~~~~~=~~~~~~~~~~",
        "~~~~~~~~~=~~~~~~~~~~",
        "~~~~~~~~~=~~~~~~~~~~",
        "#..................#",
        "#....c.............#",
        "#..................#",
        "#..................#",
        "#..................#",
        "####################"],
        objects=[(1, 2, 12, 0, 1), (2, 3, 12, 0, 1), (3, 4, 2, 1, 4), (4, 13, 2, 0, 2),
                 (3, 16, 4, 0, 4), (25, 15, 7, 2, 8), (9, 9, 9, 0, 0), (3, 5, 5, 0, 1)],
        routes=[[(3, 2), (8, 2)], [(15, 7), (4, 7)]],
        areas=[(1, 1, 3, 2)], changes=[]),
    dict(map=[
        "####################",
        "#..................#",
        "#......####........#",
        "#......#..#........#",
        "#..................#",
        "#...c.........c....#",
        "#..................#",
        "####GG##############",
        "#..................#",
        "#..................#",
        "#...cc.......o.....#",
        "#..................#",
        "####################"],
        objects=[(1, 2, 10, 0, 1), (2, 3, 10, 0, 1), (6, 9, 4, 0, 4), (41, 5, 8, 0, 0),
                 (43, 16, 2, 0, 0), (3, 14, 5, 1, 8), (34, 13, 9, 0, 0)],
        routes=[[(12, 5), (17, 5)]],
        areas=[(1, 1, 3, 2)], changes=[(3, 4, 7, 2, 1, '.')]),
    dict(map=[
        "######################",
        "#....................#",
        "#....................#",
        "#...c.........c......#",
        "#....................#",
        "#.......~~~~.........#",
        "#.......~~~~.........#",
        "#....................#",
        "#...c.........c......#",
        "#....................#",
        "#....................#",
        "#....................#",
        "######################"],
        objects=[(1, 2, 10, 0, 1), (2, 3, 10, 0, 1), (32, 6, 9, 0, 0), (44, 11, 2, 0, 0),
                 (42, 18, 9, 0, 0), (3, 16, 3, 1, 8), (4, 10, 5, 0, 4), (5, 18, 2, 0, 4)],
        routes=[[(16, 3), (16, 7), (19, 7)]],
        areas=[(1, 1, 3, 2)], changes=[]),
]

# ---------------------------------------------------------------- packing
def u16(v):
    return struct.pack('<H', v & 0xFFFF)

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def text_bin():
    chars, table = b'', b''
    for i in range(TEXT_COUNT):
        s = TEXTS.get(i, '').encode('ascii')
        table += u16(len(chars)) + u16(len(s))
        chars += s
    return b'\0\0' + u16(TEXT_COUNT) + u16(len(chars)) + table + chars

def mks():
    data = b''
    for sheet, w, h in FRAMES:
        data += struct.pack('>5h', sheet, 0, 0, w, h)
    return data.ljust(3240, b'\0')

def mky():
    shorts = [0] * 11445
    for sid, frames in sorted(SEQUENCES.items()):
        pos = sid >> 1
        out = [len(frames)]
        for duration, sprites in frames:
            out += [duration, len(sprites)]
            for frame, dx, dy in sprites:
                out += [frame, dx, dy]
        for k, v in enumerate(out):
            assert shorts[pos + k] == 0, 'sequence %d overlaps' % sid
            shorts[pos + k] = v
    return struct.pack('>11445h', *shorts)

def png(w, h, pixel):
    rows = b''.join(b'\0' + b''.join(struct.pack('>I', pixel(x, y))[1:] for x in range(w))
                    for y in range(h))
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

def level(lv):
    rows = lv['map']
    cols = len(rows[0])
    data = b'\0\0\0' + u16(cols) + u16(len(rows))
    data += bytes(TILES[ch][0] for r in rows for ch in r) + bytes(TILES[ch][1] for r in rows for ch in r)
    data += bytes([len(lv['routes'])])
    for route in lv['routes']:
        data += bytes([len(route)]) + b''.join(u16(x) + u16(y) + u16(0) for x, y in map(lambda p: T(*p), route))
    data += bytes([len(lv['objects'])])
    for kind, col, row, route, extra in lv['objects']:
        x, y = T(col, row)
        data += bytes([kind, route]) + u16(x) + u16(y) + bytes([extra])
    data += bytes([len(lv['areas'])])
    for left, top, right, bottom in lv['areas']:
        data += u16(top * 16) + u16(left * 16) + u16(bottom * 16 + 15) + u16(right * 16 + 15)
    data += bytes([len(lv['changes'])])
    for obj, col, row, w, h, ch in lv['changes']:
        data += b''.join(u16(v) for v in (col, obj, w, row, h, TILES[ch][0], TILES[ch][1], 0))
    return data

def midi():   # a format-0 file whose one track holds only its end
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'

def main():
    os.makedirs(OUT, exist_ok=True)
    write('text.bin', text_bin())
    write('animb.mks', mks())
    write('animb.mky', mky())
    names = re.findall(r'"(\w+)"', re.search(r'imageNames = \{(.*?)\};', open(SRC).read(), re.S).group(1))
    for i, name in enumerate(names):
        w = max([fw for s, fw, fh in FRAMES if s == i] + [8])
        h = max([fh for s, fw, fh in FRAMES if s == i] + [8])
        if name == 'font':
            w, h = 80, 36
        colour = SHEET_COLOURS.get(i, 0x808080)
        write(name + '.png', png(w, h, lambda x, y: colour))
    write('morocco.png', png(128, 16, lambda x, y: TILE_COLOURS[x // 16]))
    for name in ('titleintro', 'missionintro', 'objective', 'missionfailed', 'missioncompleted'):
        write(name + '.mid', midi())
    for name in ('affirmative', 'xm8burst'):
        write(name + '.amr', b'#!AMR\n')
    for i, lv in enumerate(LEVELS):
        write('mission%02d.lvl' % (i + 1), level(lv))

if __name__ == '__main__':
    main()
