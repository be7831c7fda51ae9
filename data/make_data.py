#!/usr/bin/env python3
"""Writes the game's data under src/main/resources in the formats its readers fix.

Art is placeholder: flat colours (digit strips carry plain pixel digits so numbers read).
Run from the project root: python3 data/make_data.py
"""
import os, re, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "src", "main", "resources")

TEXT_CHARS = None  # read from GameConfig.textChars so text bytes index the same table


def out(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png(w, h, rgba):
    """rgba: a colour tuple, or a function (x, y) -> colour tuple."""
    pick = rgba if callable(rgba) else (lambda x, y: rgba)
    raw = b"".join(b"\0" + b"".join(bytes(pick(x, y)) for x in range(w)) for y in range(h))
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
          "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"]


def digit_strip(cell_w, cell_h, colour, glyphs=DIGITS):
    scale = max(1, min((cell_w - 1) // 3, (cell_h - 1) // 5))
    def px(x, y):
        d, cx = divmod(x, cell_w)
        gx, gy = (cx - 1) // scale, (y - 1) // scale
        if 0 <= gx < 3 and 0 <= gy < 5 and cx >= 1 and y >= 1 and glyphs[d][gy * 3 + gx] == "1":
            return colour
        return (0, 0, 0, 0)
    return png(cell_w * len(glyphs), cell_h, px)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def shorts(*v):
    return b"".join(struct.pack(">h", x) for x in v)


def table(rows):
    return bytes([len(rows)]) + b"".join(bytes([len(r)]) + shorts(*r) for r in rows)


def animation(name, sequences, frames, w, h, colour):
    """One w x h frame drawn with its feet at the anchor; every sequence shows it `frames` times."""
    out("/AnmiationBin/%sHead.x" % name, shorts(1, 0, 0, w, h))
    out("/AnmiationBin/%s.x" % name, shorts(1, 1, 0, -(w // 2), -h) + b"\0\0"
        + shorts(sequences) + b"".join(shorts(frames, *([0] * frames)) for _ in range(sequences)))
    out("/AnmiationImg/%s.png" % name, png(w, h, colour))


def dialog_text(code, text):
    b = bytearray([code])
    for ch in text:
        if ch in TEXT_CHARS[:128]:  # a text byte is 0..127
            b.append(TEXT_CHARS.index(ch))
        else:  # three-byte form, as readString decodes it
            c = ord(ch)
            b += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 63), 0x80 | (c & 63)])
    b.append(0x80)
    return bytes(b)


def dialog(number, lines):
    body = bytearray([len(lines)])
    for line in lines:
        code, text = line.split("#", 1)
        code = int(code)
        body += dialog_text(code, text) if code >= 0 else struct.pack(">b", code) + utf(text)
    out("/dialog/Dialog%d.bin" % number, bytes(body))


def tile_map(level, w, h, solid, specials):
    """Ground layer of grass (1) with path (2) and wall (3) tiles; collision 1 on walls and the border."""
    ground, collide = bytearray(), bytearray()
    grid = [[1 if solid(x, y) else 0 for x in range(w)] for y in range(h)]
    for (x, y), v in specials.items():
        grid[y][x] = v
    for y in range(h):
        for x in range(w):
            ground.append(3 if grid[y][x] == 1 else 4 if 26 <= grid[y][x] <= 40 else 2 if grid[y][x] else 1)
    for row in grid:
        collide += bytes(row)
    out("/script/map%d.bin" % level, bytes([w, h, 0, 0, 0, 0]) + bytes(ground) + bytes(w * h) + bytes(w * h) + bytes(collide))


def scene(level, scale, entries, exits, npcs):
    """entries: (tileX, tileY, facing, hidden, [(flag, value, dialog)]); exits: (level, entry) per tile 26+i;
    npcs: (tileX, tileY, name, facing, [(flag, value, dialog)], [(flag, value) hiding it])"""
    b = utf("tile01.png") + bytes([scale, len(entries)])
    for x, y, facing, hidden, triggers in entries:
        b += bytes([x, y, facing, hidden]) + table(triggers)
    b += table(exits) + bytes([len(npcs)])
    for x, y, name, facing, rows, hiding in npcs:
        b += bytes([x, y, 0, 0]) + utf(name) + bytes([32, 48, facing]) + table(rows) + bytes([len(hiding)])
        b += b"".join(struct.pack(">hb", f, v) for f, v in hiding)
    out("/script/scene%d.bin" % level, b)


def midi():
    track = bytes([0, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def read_text_chars():
    src = open(os.path.join(os.path.dirname(OUT), "java", "control", "GameConfig.java"), encoding="utf-8").read()
    body = src[src.index("textChars = new String[] {"):]
    return re.findall(r'"([^"]*)"', body[:body.index("}")])


def main():
    global TEXT_CHARS
    TEXT_CHARS = read_text_chars()
    # /scnb.png is the screen description GameMIDlet.loadGameInfo reads, not a picture
    out("/scnb.png", bytes(20) + utf("176x208") + utf("") + utf("2011") + struct.pack(">i", 0))
    out("/hero.png", png(120, 120, (200, 160, 60, 255)))
    out("/111.mid", midi())
    grey = (90, 90, 90, 255)
    for name, w, h in [("game", 150, 90), ("kuangshuxing", 48, 100), ("yn", 21, 22), ("gang", 8, 8),
                       ("logodong0", 48, 48), ("logodong1", 48, 48), ("logoqidong", 48, 48)]:
        out("/logo/%s.png" % name, png(w, h, grey))
    for i in range(5):
        out("/logo/logo%d.png" % i, png(48, 48, (60 + 30 * i, 60, 120, 255)))
    out("/game/yingzi.png", png(24, 6, (0, 0, 0, 120)))
    out("/game/die.png", png(64, 64, (120, 0, 0, 255)))
    out("/game/smallmapheroicon.png", png(4, 4, (0, 255, 0, 255)))
    out("/game/smallmapyaodianicon.png", png(4, 4, (255, 255, 0, 255)))
    out("/game/smallmapbaoxiangicon.png", png(4, 4, (255, 0, 255, 255)))
    out("/mapImage/tile01.png", png(64, 16, lambda x, y: [(40, 140, 40, 255), (190, 170, 110, 255),
                                                         (100, 100, 100, 255), (60, 60, 200, 255)][x // 16]))
    white = (255, 255, 255, 255)
    out("/systemMenu/heroheadicon.png", png(93, 30, lambda x, y: [(200, 80, 60, 255), (60, 120, 200, 255), (80, 180, 80, 255)][x // 31]))
    out("/systemMenu/shuzi.png", digit_strip(5, 7, white))
    out("/systemMenu/xiegang.png", digit_strip(5, 7, white, ["001001010100100"]))
    out("/systemMenu/tiaokuang.png", png(70, 10, (60, 40, 20, 255)))
    out("/systemMenu/xuetiao.png", png(70, 10, (220, 40, 40, 255)))
    out("/systemMenu/lantiao.png", png(70, 10, (40, 80, 220, 255)))
    out("/systemMenu/nuqitiao.png", png(70, 10, (230, 160, 20, 255)))
    out("/systemMenu/jiantou.png", png(8, 8, lambda x, y: white if x <= 7 - abs(y - 3.5) * 2 else (0, 0, 0, 0)))
    out("/systemMenu/jinengtubiao.png", png(14 * 8, 14, lambda x, y: (40 + 25 * (x // 14), 200, 255 - 25 * (x // 14), 255)))
    for name, w, h, colour in [("shuxingkuang", 16, 70, (80, 40, 10, 255)), ("shugang", 16, 66, (120, 80, 30, 255)),
                               ("dengji", 12, 7, (255, 220, 120, 255)), ("xuanxiangmofazhen", 100, 100, (60, 20, 80, 160)),
                               ("xuanxiangkuang", 28, 28, (255, 255, 0, 120)), ("difangkuang", 39, 12, (255, 60, 60, 255)),
                               ("heisetouming", 78, 66, (0, 0, 0, 110)), ("wofangkuang", 30, 8, (60, 255, 60, 255))]:
        out("/battle/%s.png" % name, png(w, h, colour))
    for i in range(5):
        out("/battle/xuanxiang%d.png" % i, png(24, 24, (70 + 35 * i, 120, 200 - 30 * i, 255)))
        out("/battle/xuanxiangzi%d.png" % i, png(48, 14, (70 + 35 * i, 120, 200 - 30 * i, 200)))
    out("/battle/jiaxue.png", digit_strip(10, 11, (80, 255, 80, 255)))
    out("/battle/diaoxue.png", digit_strip(10, 11, (255, 80, 80, 255)))
    out("/battle/jialan.png", digit_strip(10, 11, (80, 160, 255, 255)))
    out("/battle/baoji.png", digit_strip(17, 20, (255, 220, 0, 255)))

    # map walkers: four facings, a three-frame walk; battle heroes nine states; monsters six; effects as BattleScreen steps them
    animation("aiwenx", 4, 3, 32, 48, (40, 60, 200, 255))
    animation("hero01", 4, 3, 32, 48, (200, 60, 200, 255))
    for i, name in enumerate(["shangren", "cunzhang", "shibing", "xiaohai", "laoren"]):
        animation(name, 4, 3, 32, 48, (230 - 40 * i, 120 + 20 * i, 40 * i, 255))
    for i in range(3):
        animation("zhandouhero%d" % i, 9, 2, 32, 48, (40 + 80 * i, 60, 200 - 60 * i, 255))
    for m in (0, 1, 51):
        animation("guaiwu%d" % m, 6, 2, 32, 48, (150, 40 + m, 40, 255))
        animation("guaiwutexiao%02d" % m, 1, 2, 48, 48, (150, 40 + m, 40, 255))
    for i in range(3):
        animation("texiao%02d" % i, 8, 2, 32, 32, (255, 200 - 60 * i, 0, 255))
    for i in range(4):
        animation("jineng%02d" % i, 3, 2, 24, 24, (255, 100 + 40 * i, 40 * i, 255))
    animation("beijing", 1, 1, 176, 100, (30, 30, 60, 255))
    animation("feibiao", 1, 2, 16, 16, (220, 220, 220, 255))

    # mission flags (ResourceData: short count, a byte each) and the mission log (ScriptTable)
    out("/script/mission.bin", struct.pack(">h", 32) + bytes(32))
    log = [("初到眺望小屋", ["向村长打听情况。"]), ("送信", ["把村长的书信交给贤者。", "把贤者的回信交给村长。"])]
    out("/script/missionexplanation.bin", struct.pack(">h", len(log))
        + b"".join(utf(n) + bytes([len(e)]) + b"".join(utf(x) for x in e) for n, e in log))

    border = lambda w, h: (lambda x, y: x in (0, w - 1) or y in (0, h - 1))
    # 99: where a new game starts. Tile 3 at (13,9) is solid in its top half; exits (wider than the hero) 26 to the tutorial, 27 to the path
    tile_map(99, 16, 14, border(16, 14), dict([((13, 9), 3)] + [((x, 13), 26) for x in range(6, 10)] + [((15, y), 27) for y in range(6, 10)]))
    scene(99, 1, [(4, 10, 0, 0, [(0, 0, 1)]), (14, 7, 2, 0, []), (8, 12, 0, 0, [])], [(98, 0), (5, 0)],
          [(3, 4, "shangren", 1, [(0, 1, 3)], []), (6, 4, "cunzhang", 2, [(2, 0, 4), (2, 1, 5)], []),
           (9, 4, "shibing", 1, [(3, 0, 6)], [(2, 0)]), (9, 2, "xiaohai", 1, [(0, 5, 7)], [])])
    # 98: the tutorial battle; its dialog ends in the fixed fight, which returns to level 1 entry 1
    tile_map(98, 11, 13, border(11, 13), {})
    scene(98, 1, [(5, 8, 0, 0, [(5, 0, 20)])], [], [])
    # 1: after the tutorial; no NPCs
    tile_map(1, 14, 14, border(14, 14), dict([((x, 0), 26) for x in range(5, 9)] + [((13, y), 27) for y in range(5, 9)]))
    scene(1, 1, [(7, 2, 1, 0, []), (6, 7, 1, 0, [(6, 0, 30)])], [(99, 2), (5, 0)], [])
    # 5: a long battle zone (wide enough for the minimap to scroll); entry 1 follows the scripted battle
    tile_map(5, 96, 14, border(96, 14), dict(((0, y), 26) for y in range(5, 9)))
    scene(5, 1, [(2, 7, 3, 0, []), (7, 7, 3, 0, [(4, 0, 11)])], [(99, 1)],
          [(10, 5, "laoren", 1, [(4, 0, 10), (4, 1, 12)], [])])

    for code in range(1, 6):
        out("/dialog/%d.png" % code, png(48, 48, (80 + 30 * code, 90, 160 - 20 * code, 255)))
    dialog(1, ["-5#眺望小屋", "-4#8", "-6#", "1#艾文：这里是哪里？", "-16#8,6,16", "-16#4,10,16",
               "-9#-1,1,1,8,2", "-8#0,1,0", "-17#1,6", "-3#2,0,4", "-4#8", "-21#2"])
    dialog(2, ["-1#0,1&-13#0,1", "-23#111.mid", "2#村长：setColor(255,0,0)艾文ColorEnd，到我这里来。"])
    dialog(3, ["3#商人：欢迎光临！", "-12#2"])
    dialog(4, ["2#村长：艾文，这封信很重要，请把它交给住在外面小路上的贤者。路上有怪物，一定要小心。", "-7#64,1", "-1#2,1&-13#1,1", "-28#1,1", "-24#2,152,96", "-18#2",
               "-9#2,1,1,8,4", "-26#2,0", "-25#2,0", "-19#3", "4#士兵：我陪你去！", "2#村长：路上小心。"])
    dialog(5, ["-22#2,2,0,3,1,0,3,1", "2#村长：谢谢你带回了回信。", "-21#9", "2#村长：贤者就在外面的小路上。"])
    dialog(6, ["4#士兵：这是贤者的回信。", "-2#64,1", "-7#65,1", "-1#3,1&-13#1,2", "4#士兵：交给村长吧。"])
    dialog(7, ["1#艾文：……"])
    dialog(9, ["-2#65,1", "-29#1", "-1#18,1", "2#村长：冒险结束了，谢谢你。", "-31#"])
    dialog(10, ["5#老人：小心，怪物来了！", "-30#3,0,51,0,5,1"])
    dialog(11, ["-1#4,1", "5#老人：你打败了怪物。回村子去吧。", "-10#99,1"])
    dialog(12, ["5#老人：这条路很长。"])
    dialog(20, ["-1#5,1", "1#艾文：这是教学关，按5键继续。"])
    tutorial = ["选择攻击，攻击最下面的怪物。", "很好，怪物会反击。", "这一回合攻击最上面的怪物。",
                "这一回合用魔法，对第一个怪物用火球。", "请选择魔法中的火球。", "这一回合用道具。",
                "请选择道具。", "怒气满了，用必杀技。", "请选择魔法里的必杀技。"]
    for i, text in enumerate(tutorial):
        dialog(21 + i, ["1#" + text])
    dialog(30, ["-1#6,1", "1#艾文：回到小屋了。"])


if __name__ == "__main__":
    main()
