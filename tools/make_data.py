#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the packs, the /0 sections file, the
/1 math tables, silent sounds and the text tables. Art is blank (frames of the right count with
no image), sounds are silent and strings are short neutral placeholders.

Formats: the pack container, tagged values and string tables are the game's own (GameCanvas's
pack reader); the sprite entry is the one Sprite.java reads. Run it from the project's root."""
import lzma, math, os, struct, sys

OUT = 'src/main/resources'


def block(payload, typ=0):
    """One pack entry stored as is (a type byte under 127)."""
    return bytes([typ]) + payload


def compressed(payload, typ=0):
    """One pack entry stored LZMA-compressed (a type byte of 127 or more), the size filled in."""
    c = lzma.compress(payload, format=lzma.FORMAT_ALONE, filters=[{'id': lzma.FILTER_LZMA1, 'preset': 6}])
    return bytes([127 + typ]) + c[:5] + struct.pack('<Q', len(payload)) + c[13:]


def write_pack(path, chunks):
    """chunks = [[entry bytes, ...], ...]; chunk k > 0 goes to the file <path>.<k>."""
    total = sum(map(len, chunks))
    starts = [sum(map(len, chunks[:k])) for k in range(len(chunks))]
    for k, blocks in enumerate(chunks):
        head = struct.pack('<HH', total, len(chunks)) + b''.join(struct.pack('<H', s) for s in starts) if k == 0 else b''
        pos = len(head) + 4 * (len(blocks) + 1)
        offsets = []
        for b in blocks:
            offsets.append(pos)
            pos += len(b)
        offsets.append(pos)
        with open(path + ('' if k == 0 else '.%d' % k), 'wb') as f:
            f.write(head + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(blocks))


def sprite(frames, animations=0, palettes=8, size=(8, 8)):
    """A blank sprite: frames of one size, animations of one step each, palettes with no image."""
    w, h = size
    out = bytes([palettes]) + struct.pack('<H', frames)
    out += b''.join(struct.pack('<HHBBbb', 0, 0, w, h, 0, 0) for _ in range(frames))
    out += struct.pack('<H', animations) + b''.join(bytes([1]) + struct.pack('<HH', 0, 100) for _ in range(animations))
    return out + b''.join(struct.pack('<I', 0) for _ in range(palettes))


def font():
    """A blank font: one 5x8 glyph for each printable ASCII character."""
    return sprite(95, 0, 8, (5, 8))


def char_map():
    """Tagged short[] (u16 count): character code -> glyph frame, -1 where there is none."""
    values = [c - 32 if 32 <= c < 127 else -1 for c in range(128)]
    return bytes([0x19]) + struct.pack('<H', len(values)) + b''.join(struct.pack('<h', v) for v in values)


def int_table(values):
    """Tagged int[] of s32 elements with a u16 count."""
    return bytes([0x2A]) + struct.pack('<H', len(values)) + b''.join(struct.pack('<i', v) for v in values)


def string_table(strings):
    data = [s.encode('utf-8') for s in strings]
    out = struct.pack('<i', len(data))
    end = 0
    for d in data:
        end += len(d)
        out += struct.pack('<i', end)
    return out + b''.join(data)


def silent_wav(samples=800):
    """8-bit mono PCM at 8 kHz, all at the midpoint."""
    data = bytes([128]) * samples
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def placeholders(entry, count):
    return ['%d:%d' % (entry, i) for i in range(count)]


def main():
    os.makedirs(OUT, exist_ok=True)
    p = lambda name: os.path.join(OUT, name)
    # /4: splash, menu background (frames 0, 1), main-menu frame, soft keys and bar, logo
    write_pack(p('4'), [[block(sprite(1)), block(sprite(2)), block(sprite(1)), block(sprite(7)), block(sprite(1))]])
    # /2: the font's char map and the font
    write_pack(p('2'), [[block(char_map()), block(font())]])
    # /5: 0 portraits (animation 29), 1 transitions and dialogs (frames to 38, animations to 28),
    # 4 and 10 loading art and menu rows, 8 the record stream (empty); the rest are not read
    e5 = [block(sprite(1, 30)), block(sprite(39, 30)), b'', b'', block(sprite(1, 1)), b'', b'', b'',
          block(b''), b'', block(sprite(7))]
    write_pack(p('5'), [e5])
    # /6 opens and is closed again at once
    write_pack(p('6'), [[]])
    # /11: object sprites; the help screen draws entry 14 (animation 27)
    write_pack(p('11'), [[block(sprite(4, 28)) for _ in range(46)]])
    # /0: no sections
    with open(p('0'), 'wb') as f:
        f.write(bytes([0]))
    # /1: a sine quarter wave (256 = 1.0) and square roots in 16ths
    sine = [round(256 * math.sin(math.pi / 2 * i / 64)) for i in range(65)]
    roots = [round(16 * math.sqrt(i)) for i in range(256)]
    write_pack(p('1'), [[block(int_table(sine)), block(int_table(roots))]])
    # /3: 26 silent sounds
    write_pack(p('3'), [[block(silent_wav()) for _ in range(26)]])
    # /TEXT: entry 0 (menus), entry 1 (ids 0..100); the about text (entry 0, string 18) shows the
    # version through %s0
    e0 = placeholders(0, 21)
    e0[18] += ' %s0'
    # entries 2..8: the strings of levels 0..6 (dialog n is string n)
    levels = [block(string_table(placeholders(2 + level, 4))) for level in range(7)]
    write_pack(p('TEXT'), [[block(string_table(e0)), block(string_table(placeholders(1, 101)))] + levels])
    # tilesets /7 to /10: tile 0 empty, tile 1 solid (its flags are the level's entry 3)
    for name in ('7', '8', '9', '10'):
        write_pack(p(name), [[block(sprite(2))]])
    # levels /17 to /23: a 32 x 40 layer with a solid floor row (a pit at columns 1 and 2), no
    # flips, the tile flags as nibbles; then the objects and the cinematics (Sprite2's header
    # gives the object types, GameCanvas.loadCinematics the cinematics' layout)
    columns, rows = 32, 40
    floor = (rows - 1) * 8
    cells = bytes([255] * (columns * (rows - 1)) + [1] + [255] * 2 + [1] * (columns - 3))
    layer = struct.pack('<HH', columns, rows) + cells
    flags = bytes([0x02])

    def record(kind, ident, x, y, *params):
        return struct.pack('<%dH' % (5 + len(params)), kind, ident, x, y, len(params), *params)

    def event(opcode, *args):
        return bytes([opcode]) + struct.pack('<%dh' % len(args), *args)

    def track(kind, keyframes, actor=None, flags=1):
        out = bytes([kind, flags]) + (struct.pack('<H', actor) if actor is not None else b'')
        out += struct.pack('<H', len(keyframes))
        for frame, events in keyframes:
            out += struct.pack('<hB', frame, len(events)) + b''.join(events)
        return out

    def cinematics(entries):
        out = bytes([len(entries)]) + b''.join(struct.pack('<HB', ident, len(tracks)) for ident, tracks in entries)
        return out + b''.join(b''.join(tracks) for ident, tracks in entries)

    objects = (record(1, 1, 64, floor, 100, 100)           # the player: most hp and mp
               + record(19, 2, 0, floor)                    # a ground
               + record(3, 3, 32, floor - 80, 1, 1002, 64, 88)    # battlezone: opening cinematic 1
               + record(3, 4, 224, floor - 80, 3, 0, 32, 88)      # battlezone: level end cinematic 3
               + record(3, 9, 176, floor - 80, 4, 1, 32, 88)      # battlezone: bonus round cinematic 4
               + record(2, 5, 200, floor)                   # a character
               + record(6, 6, 150, floor, 20)               # an enemy with 20 hp
               + record(9, 7, 96, floor)                    # a save point
               + record(7, 8, 40, floor))                   # an item
    for level in range(7):
        # cinematic 1: the camera glides from the player to the right, a dialog (text 101) shows,
        # then character 5, who walked in meanwhile, gets text 102 and the view may scroll
        # (event 139), and a sprite track moves item 8 to 56 and back; cinematic 2, after a skip
        # of 1, leaves all as 1 ends; 3: the next level
        opening = [track(1, [(0, [event(12, 64, floor - 40)]), (10, [event(12, 160, floor - 40)]),
                             (11, [event(60, 0, 1, 0)]), (12, [event(65, 1, 5, 0), event(38, 139, 0)])]),
                   track(2, [(0, [event(21, 200, floor)]), (10, [event(21, 120, floor)])], actor=5),
                   track(3, [(0, [event(41, 40, floor)]), (10, [event(41, 56, floor)]), (20, [event(41, 40, floor)])], actor=8)]
        skipped = [track(1, [(0, [event(65, 1, 5, 0), event(38, 139, 0)])]),
                   track(2, [(0, [event(21, 120, floor)])], actor=5),
                   track(3, [(0, [event(41, 40, floor)])], actor=8)]
        ending = [track(1, [(0, [event(38, 150, level + 1)])])]
        # cinematic 4, in the background: a bonus round against character 5, over at frame 60 with
        # cinematic 5 if won, 6 if not (each plays a sound)
        bonus = [track(1, [(0, [event(39, 127, 0, 5)]), (60, [event(39, 128, 5, 6)])], flags=0)]
        sound = [track(1, [(0, [event(64, 1, 21)])])]
        write_pack(p(str(17 + level)), [[block(layer), block(b''), b'', block(flags), block(objects),
                                          block(cinematics([(1, opening), (2, skipped), (3, ending), (4, bonus), (5, sound), (6, sound)]))]])
    # character sprites: /12 character 0, /13 character 1 (entry 1), /14 character 3 (entry 3)
    write_pack(p('12'), [[block(sprite(1, 30))]])
    write_pack(p('13'), [[b'', block(sprite(1, 30))]])
    write_pack(p('14'), [[b'', b'', b'', block(sprite(1, 30))]])


def test_packs():
    """Packs for the pack reader's tests: src/test/resources/packs/p (chunk 0) and p.1 (chunk 1)."""
    out = 'src/test/resources/packs'
    os.makedirs(out, exist_ok=True)
    shorts = bytes([0x11, 3]) + struct.pack('<hhh', 7, -2, 300)
    nested = bytes([0x25, 2]) + shorts + bytes([0x01, 2, 5, 0xfb])
    write_pack(os.path.join(out, 'p'), [
        [block(b'stored'), compressed(string_table(['one', '', 'three'])), block(shorts), block(nested)],
        [block(int_table([1, -70000])), block(string_table(['four'])), compressed(b'packed ' * 40, 5)]])


if __name__ == '__main__':
    test_packs() if sys.argv[1:] == ['test'] else main()
