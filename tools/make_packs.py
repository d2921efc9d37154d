#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources: /l, /r, /m and /t.

A pack holds an unsigned short entry count, an int length for each entry, then the entries one
after another (big-endian, as DataInputStream reads them). Images are plain single-colour PNG
placeholders. Run from the repository root: python3 tools/make_packs.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png_of(w, h, pixel):
    """A w x h RGBA PNG; pixel(x, y) gives the four bytes of each pixel."""
    rows = b''.join(b'\0' + b''.join(pixel(x, y) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def png(w, h, rgb):
    """A w x h PNG of one colour."""
    return png_of(w, h, lambda x, y: bytes(rgb) + b'\xff')


def tile_sheet(colours):
    """Tiles of 32x15, four to a row; each tile is a diamond of its own colour."""
    def pixel(x, y):
        n = (y // 15) * 4 + x // 32
        u, v = x % 32, y % 15
        inside = abs(u - 15.5) / 16 + abs(v - 7) / 7.5 <= 1
        return bytes(colours[n]) + b'\xff' if n < len(colours) and inside else b'\0\0\0\0'
    return png_of(128, (len(colours) + 3) // 4 * 15, pixel)


def pack(name, entries):
    data = struct.pack('>H', len(entries)) + b''.join(struct.pack('>i', len(e)) for e in entries)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data + b''.join(entries))


def strings(lines):
    out = struct.pack('>H', len(lines))
    for s in lines:
        b = s.encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return out


# ---- /l: the splash image and the image that slides in under it
pack('l', [png(166, 110, (200, 40, 40)), png(44, 40, (230, 160, 20))])

# ---- /r
MONSTERS = [  # hp, attack, defence, gold, experience; battle images at 2*id and 2*id+1
    (30, 12, 3, 8, 12),    # 0: a bandit, beaten in two hits
    (90, 35, 15, 40, 60),  # 1: the rebel leader, who kills a new hero in two hits
]
WEAPONS = [5, 10, 15, 20, 25, 30]   # equipment 0-5, slot 0: attack
ARMOUR = [3, 6, 9, 12, 15, 18]      # equipment 6-11, slot 1: defence

indexed = [png(32, 40, (110, 120, 40)), png(32, 40, (150, 160, 60)),   # monster 0, standing and striking
           png(32, 40, (120, 20, 20)), png(32, 40, (170, 40, 40)),     # monster 1
           png(32, 40, (90, 90, 90)), png(32, 40, (90, 90, 90)),       # unused monster slots
           png(32, 40, (90, 90, 90)), png(32, 40, (90, 90, 90)),
           png(40, 48, (40, 60, 160)), png(40, 48, (70, 90, 200))]     # the hero in battle; 9 also his pose
hero = [png(48, 26, c) for c in [(30, 60, 200), (40, 80, 220), (20, 40, 170), (50, 100, 240)]]
companion = [png(48, 26, c) for c in [(160, 60, 160), (180, 80, 180), (140, 40, 140), (200, 100, 200)]]
images = hero + companion + [
    png(12, 12, (255, 240, 80)),                         # effectImage: the skill's effect
    png(8, 12, (200, 0, 0)),                             # cursorImage
    png(160, 120, (120, 30, 30)),                        # logoImage
    tile_sheet([(60, 160, 60), (40, 90, 200), (150, 150, 150), (150, 150, 150), (170, 130, 80)]
               + [(150, 150, 150)] * 15),                # tileSheet: 1 grass, 2 water (blocked), 5 battle ground
    png(10, 10, (255, 215, 0)),                          # markerImage: items and silver
]
TONE = bytes([0x02, 0x4a, 0x3a, 0x40, 0x04, 0x00])     # placeholder tone data; the stand-in plays none

CREDITS = ['剧终', '', '感谢游玩', '', '策划  丙丁工坊', '程序  丙丁工坊', '美术  丙丁工坊',
           '音乐  丙丁工坊', '', '发行  甲乙示例公司', '', '(C) 2005']
HELP = ['【按键】', '1 向左上走', '3 向右上走', '7 向左下走', '9 向右下走', '5/确定 选择',
        '2/8 上下移动光标', '4/6 翻页', '左软键 确定/菜单', '右软键 返回', '', '【游戏】',
        '走到人物旁可对话', '碰到强盗会战斗', '胜利得到经验银两', '经验满后升级', '商店可买药和装备',
        '菜单中可存储游戏']

FRAMES = [(32, 0, 25), (32, 0, 15)]  # entity frames: 0 tree 32x40, 1 rock 32x30 (x, y, height offsets)
frames = bytes([len(FRAMES)]) + b''.join(struct.pack('>bbb', *f) for f in FRAMES)

# Events: map, column, row, kind, parameter; sorted by map, then row, then column.
EVENTS = [
    (0, 5, 1, 0, 3),    # text: the farmer
    (0, 1, 3, 5, 20),   # 20 silver
    (0, 6, 3, 2, 2),    # a steel sword (better than nothing)
    (0, 8, 3, 2, 1),    # an iron sword (no better than the steel one)
    (0, 1, 6, 3, 1),    # the potion shop
    (0, 3, 6, 3, 2),    # the equipment shop
    (0, 6, 8, 1, 0),    # a bandit
    (0, 9, 9, 3, 4),    # a gate to the square (fixed position on map 0)
    (0, 11, 10, 4, 1),  # the road to map 1
    (1, 4, 2, 4, 2),    # script: the old man
    (1, 2, 5, 0, 4),    # text: the scholar
    (1, 6, 6, 1, 0),    # a bandit
    (1, 10, 8, 5, 50),  # 50 silver
    (1, 8, 10, 4, 3),   # script: the gatekeeper
    (1, 12, 12, 4, 4),  # script: the ambush
    (1, 15, 15, 3, 3),  # a pass to the far corner (fixed position on map 1)
    (1, 28, 26, 4, 5),  # script: the rebel leader, and the end
]
# The save keeps 155 event flags and writes all of them, so the table has 155 rows: the rest are
# unused slots of map 2, which is not shipped.
EVENTS += [(2, 0, 0, 0, 0)] * (155 - len(EVENTS))
events = bytes([len(EVENTS)]) + b''.join(struct.pack('>bbbbB', *e) for e in EVENTS)

# Scripts: records of six bytes, command and parameters.
SCRIPTS = [
    [(3, 0), (6, 0, 3, 3), (7,), (4,), (1, 0), (5, 0)],                         # 0: new game
    [(3, 1), (6, 1, 2, 2), (10, 2), (7,), (4,)],                                 # 1: to map 1
    [(17, 5, 1, 2), (0, 1, 2, 2), (1, 1), (23,), (11,), (21,), (18,), (26,)],    # 2: the old man
    [(13, 3, 1, 0), (19, 2), (14,), (12, 6), (24, 3, 1), (0, 0, 0, 1)],          # 3: the gatekeeper
    [(9, 2), (8, 16, 16), (9, 6), (7,), (16, 0, 40, 14, 4), (15, 1, 12, 12)],    # 4: the ambush
    [(1, 5), (2, 1), (1, 6), (22,)],                                             # 5: the end
    [(19, 7), (25, 3, 1), (20, 1, 6, 6)],                                        # 6: the gatekeeper again
]
starts, records = [], b''
for s in SCRIPTS:
    starts.append(len(records) // 6)
    records += b''.join(struct.pack('>6B', *(list(r) + [0] * (6 - len(r)))) for r in s)
mapdata = bytes([len(WEAPONS) + len(ARMOUR)])
mapdata += b''.join(struct.pack('>h', slot << 12 | v) for slot, vs in enumerate([WEAPONS, ARMOUR]) for v in vs)
mapdata += bytes([len(MONSTERS)])
mapdata += b''.join(struct.pack('>hbbbbbbbb', hp, atk, dfn, 0, 0, gold, exp, 0, 0)
                    for hp, atk, dfn, gold, exp in MONSTERS)
mapdata += struct.pack('>hh', len(records) // 6, len(starts)) + b''.join(struct.pack('>h', s) for s in starts)
mapdata += records

pack('r', indexed + images + [TONE, TONE, strings(CREDITS), strings(HELP), frames, events, mapdata])


# ---- /m: entity frames (side 0 at 0..n-1, side 1 at n..2n-1), empty entries up to 65, maps at 66 + id
def game_map(w, h, blocked, entities):
    tiles = bytearray([1] * (w * h))
    for x, y in blocked + [(e[0], e[1]) for e in entities]:
        tiles[y * w + x] = 2
    used = bytes(1 if any(e[2] == f for e in entities) else 0 for f in range(len(FRAMES)))
    entities = sorted(entities, key=lambda e: (e[1], e[0]))
    return (bytes([w, h]) + bytes(tiles) + used + struct.pack('>i', len(entities))
            + b''.join(bytes(e) for e in entities))


pond = [(x, y) for x in (9, 10) for y in (5, 6)]
map0 = game_map(12, 12, pond, [(2, 1, 0, 0), (10, 2, 0, 1), (4, 8, 1, 0), (1, 11, 0, 0)])
river = [(x, 18) for x in range(0, 14)]
map1 = game_map(30, 30, river, [(7, 3, 0, 0), (3, 9, 1, 1), (14, 6, 0, 0), (20, 20, 0, 1), (25, 27, 1, 0)])
frame_images = [png(32, 40, (20, 110, 40)), png(32, 30, (120, 100, 80))]
pack('m', frame_images + frame_images + [b''] * (66 - 2 * len(FRAMES)) + [map0, map1])

# ---- /t: dialog texts. A byte entry count, a short line count, six bytes an entry (first line,
# line count, text offset, text length), two bytes a line (length, speaker), then UTF-8 text.
# Speakers: 0 道士 1 阿星 3 农夫 4 书生 8 老爷爷 9 张角 12 刘备 14 守城士兵
TEXTS = [
    [(0, '阿星,天下将乱,黄巾贼四处作乱。'), (1, '师父,我该怎么办?'), (0, '下山去七里坡看看吧,一路小心。')],
    [(8, '年轻人,你要去对付黄巾贼吗?'), (1, '正是,老人家。'), (8, '我传你一招,好好领悟。')],
    [(14, '前方有贼人,小心!')],
    [(3, '今年收成不好,贼人又多,日子真是难过啊。'), (1, '老伯放心,我会赶走他们。')],
    [(4, '听说贼首张角就在七里坡的尽头。')],
    [(9, '哪里来的小子,敢坏我大事!'), (1, '张角,今天就是你的末日!')],
    [(12, '壮士好身手,天下百姓有救了。'), (1, '这是我应该做的。')],
    [(14, '贼人又回来了!')],
]
heads, lines, text = b'', b'', b''
first = 0
for t in TEXTS:
    body = ''.join(s for _, s in t).encode('utf-8')
    heads += struct.pack('>BbHH', first, len(t), len(text), len(body))
    lines += b''.join(struct.pack('>bb', len(s), who) for who, s in t)
    text += body
    first += len(t)
with open(os.path.join(OUT, 't'), 'wb') as f:
    f.write(struct.pack('>BH', len(TEXTS), first) + heads + lines + text)
