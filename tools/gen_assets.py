#!/usr/bin/python3
"""Writes the game data under src/main/assets: placeholder sprite sheets (.dat + one PNG atlas
each, plain solid shapes in distinct colours), glyph fonts rendered from DejaVu Sans, the
resampling kernels and the text table, in the formats SpriteSheet.open, GlyphFont.load,
ImagePack, ImageScaler.loadKernel and CommonUtils.loadProperties read.
Run from the project root: /usr/bin/python3 tools/gen_assets.py (needs python3-pil)."""
import colorsys
import math
import os
import struct
import zlib

from PIL import Image, ImageDraw, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'


def out(name):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    return path


def s16(v):
    return struct.pack('>h', v)


def sa(values):
    """Short array: s16 count then the shorts; an empty list is written as count 0 (read as null)."""
    return s16(len(values)) + b''.join(s16(v) for v in values)


_hue = [0.0]


def next_color(light=0.8):
    _hue[0] = (_hue[0] + 0.618034) % 1.0
    r, g, b = colorsys.hsv_to_rgb(_hue[0], 0.6, light)
    return int(r * 255), int(g * 255), int(b * 255)


class Sheet:
    """A sprite sheet: each sequence has frames, each frame one cell showing one image; equal images
    are stored once, and all go into one atlas PNG cut by clip rects."""

    def __init__(self, name):
        self.name = name
        self.seqs = []  # (frames: [(w, h, colour, shape)], (ox, oy) origin, extras rows or None)

    def add(self, w, h, frames=1, origin='tl', extras=None, shape='rect', color=None, shared=False, label=None):
        """A sequence of w x h frames (darker each frame unless shared: all frames one image).
        origin: 'tl', 'c', 'tc', 'bc' or an (x, y) cell offset; extras: its rows of shorts;
        label: a word written across the image."""
        color = color or next_color()
        fr = []
        for f in range(frames):
            k = 1.0 if shared else 1.0 - 0.5 * f / max(frames, 2)
            fr.append((w, h, tuple(int(c * k) for c in color), shape) + ((label,) if label else ()))
        self.seqs.append((fr, origin, extras))
        return len(self.seqs) - 1

    def ninepatch(self, t=16, color=None):
        color = color or next_color(0.55)
        for _ in range(9):
            self.add(t, t, color=color)

    def write(self):
        images = []
        ranges, layers, cells = [], [], []
        for frames, origin, _ in self.seqs:
            ranges += [len(layers), len(frames)]
            for image in frames:
                w, h = image[0], image[1]
                ox = {'tl': 0, 'c': -(w // 2), 'tc': -(w // 2), 'bc': -(w // 2)}[origin] if isinstance(origin, str) else origin[0]
                oy = {'tl': 0, 'c': -(h // 2), 'tc': 0, 'bc': -h}[origin] if isinstance(origin, str) else origin[1]
                layers += [1, len(cells), 1]
                if image not in images:
                    images.append(image)
                cells += [ox, oy, 0, images.index(image)]
        extra_index, extra_rows = [], []
        if any(e for _, _, e in self.seqs):
            for _, _, e in self.seqs:
                extra_index += [len(extra_rows), len(e or [])]
                extra_rows += e or []
        atlas, clips = pack(images)
        data = sa(ranges) + sa(layers) + sa(cells) + s16(len(images)) + sa(extra_index)
        data += s16(len(extra_rows)) + b''.join(sa(r) for r in extra_rows)
        data += sa([0] * len(images)) + sa(clips)
        with open(out(self.name + '.dat'), 'wb') as f:
            f.write(data)
        atlas.save(out(self.name + '0.png'), optimize=True, transparency=0)


def pack(images):
    """Shelf-packs the images into one palette atlas; returns it with clip quads per image."""
    area = sum((im[0] + 1) * (im[1] + 1) for im in images)
    width = max(64, max(im[0] for im in images) + 1, int(math.sqrt(area) * 1.15))
    x = y = shelf = 0
    places = []
    for w, h, *_ in images:
        if x + w > width:
            x, y, shelf = 0, y + shelf + 1, 0
        places.append((x, y))
        x += w + 1
        shelf = max(shelf, h)
    atlas = Image.new('P', (width, y + shelf), 0)
    palette = [(0, 0, 0)]
    draw = ImageDraw.Draw(atlas)
    clips = []
    for (w, h, color, shape, *label), (px, py) in zip(images, places):
        if color not in palette:
            palette.append(color)
        index = palette.index(color)
        box = [px, py, px + w - 1, py + h - 1]
        if shape == 'oval':
            draw.ellipse(box, fill=index)
        elif shape == 'inset':
            m = max(2, w // 20)
            draw.rectangle([box[0] + m, box[1] + m, box[2] - m, box[3] - m], fill=index)
        elif shape[0] == 'path':
            draw.line([(px + x * w // 120, py + y * h // 120) for x, y in shape[1]], fill=index, width=w // 5, joint='curve')
        else:
            draw.rectangle(box, fill=index)
        if label:
            if (255, 255, 255) not in palette:
                palette.append((255, 255, 255))
            size = max(10, w // 5)
            while True:
                font = ImageFont.truetype(FONT, size)
                left, top, right, bottom = draw.textbbox((0, 0), label[0], font=font)
                if right - left <= w - 8 or size <= 10:
                    break
                size -= 1
            draw.text((px + (w - right - left) // 2, py + (h - bottom - top) // 2), label[0], font=font,
                      fill=palette.index((255, 255, 255)))
        clips += [px, py, w, h]
    flat = [c for rgb in palette for c in rgb]
    atlas.putpalette(flat + [0] * (768 - len(flat)))
    return atlas, clips


def kernel(name, radius, func):
    """64 samples per source pixel (ImageScaler.kernelAt takes 16.16 distances >> 10), 16384 = 1.0."""
    n = radius * 128 + 1
    values = [int(round(16384 * func((i - (n >> 1)) / 64.0))) for i in range(n)]
    with open(out(name), 'wb') as f:
        f.write(s16(n) + b''.join(s16(v) for v in values))


def sinc(x):
    return 1.0 if x == 0 else math.sin(math.pi * x) / (math.pi * x)


def cubic(x, a=-0.5):
    x = abs(x)
    if x < 1:
        return (a + 2) * x ** 3 - (a + 3) * x ** 2 + 1
    if x < 2:
        return a * x ** 3 - 5 * a * x ** 2 + 8 * a * x - 4 * a
    return 0.0


def png_rows(pixels, w, h, bpp):
    raw = b''.join(b'\0' + bytes(pixels[y * w * bpp:(y + 1) * w * bpp]) for y in range(h))
    return zlib.compress(raw, 9)


def varint(v):
    b = b''
    while True:
        if v < 0x80:
            return b + bytes([v])
        b += bytes([0x80 | (v & 0x7f)])
        v >>= 7


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def glyph_font(path, size, chars, metrics_suffix, pack_suffix, key_suffix):
    """GlyphFont page 0: metrics (u8 count; char, xOff, yOff, advance; lineHeight) and an
    ImagePack ("HGIM", version x.x.x.6) of white glyphs with a dark outline on one shared palette
    of 16 grey levels x 15 alpha levels (index 0 transparent), so a ColorTint can recolour it."""
    font = ImageFont.truetype(FONT, size)
    ascent, descent = font.getmetrics()
    metrics = bytes([len(chars)])
    keys, sizes, blobs = [], [], []
    for i, ch in enumerate(chars):
        adv = int(round(font.getlength(ch))) + 1
        if ch == ' ':
            metrics += struct.pack('>Hbbb', ord(ch), 0, 0, adv)
            continue
        left, top, right, bottom = font.getbbox(ch)
        w, h = right - left + 3, bottom - top + 3
        mask = Image.new('L', (w, h), 0)
        ImageDraw.Draw(mask).text((1 - left, 1 - top), ch, font=font, fill=255)
        outline = Image.new('L', (w, h), 0)
        for dx in (-1, 0, 1):
            for dy in (-1, 0, 1):
                outline.paste(255, (dx, dy), mask)
        pix = []
        for a, o in zip(mask.getdata(), outline.getdata()):
            alpha = max(a, o * 3 // 4)
            level = min(15, (alpha + 8) // 17)
            pix.append(1 + (a * 15 + alpha // 2) // alpha * 15 + level - 1 if level else 0)
        metrics += struct.pack('>Hbbb', ord(ch), left - 1, top - 1, adv)
        keys.append(str(i) + key_suffix)
        sizes.append((w, h))
        blobs.append(png_rows(pix, w, h, 1))
    metrics += bytes([ascent + descent + 2])
    plte = b''.join(bytes([g * 17] * 3) for g in [0] + [g for g in range(16) for _ in range(15)])
    trns = bytes([0] + [a * 17 + 17 for _ in range(16) for a in range(15)])
    pal = chunk(b'PLTE', plte) + chunk(b'tRNS', trns)
    pack_data = b'HGIM' + bytes([1, 0, 0, 6]) + s16(len(keys))
    pack_data += b''.join(struct.pack('>H', len(k.encode())) + k.encode() for k in keys)
    pack_data += s16(1) + varint(len(keys)) + varint(0) + s16(len(pal)) + pal
    pack_data += b''.join(varint(w) + varint(h) for w, h in sizes)
    pack_data += b''.join(varint(len(b)) + b for b in blobs)
    with open(out(path + '0' + metrics_suffix), 'wb') as f:
        f.write(metrics)
    with open(out(path + '0' + pack_suffix), 'wb') as f:
        f.write(pack_data)


def text_table(name, sep, entries):
    """UTF records "key<sep>value" (CommonUtils.loadProperties); values must not be empty."""
    with open(out(name), 'wb') as f:
        for key, value in entries:
            rec = (key + sep + value).encode('utf-8')
            f.write(struct.pack('>H', len(rec)) + rec)


def menu_sheets():
    # /menu (MenuScreen, drawn for an 800-tall screen; every tile hangs from its top centre)
    s = Sheet('/menu')
    for seq in range(19):
        size = {1: 110, 6: 190, 7: 110}.get(seq, 150 if seq <= 5 or seq == 14 else 120)
        s.add(size, size, origin='tc', shape='oval' if seq == 6 else 'rect', label=MENU_WORDS[seq])
    s.write()
    # on-screen keyboard (NameEntryMenu, 800-tall design): box 0..8, title bar 9..11, keys 12..15
    s = Sheet(KEYBOARD)
    s.ninepatch(24)
    bar = next_color(0.5)
    s.add(40, 80, color=bar)
    s.add(40, 80, color=bar)
    s.add(40, 80, color=bar)
    s.add(90, 90, shape='inset')
    s.add(90, 90, shape='inset')
    s.add(90, 90)
    s.add(90, 90, shape='oval')
    s.write()
    # GameController.commonSprites: 0 backdrop tile, 1 overlay tile, 2..6 nav icons, 7 top bar, 8 box tile
    s = Sheet('/common')
    s.add(64, 64, color=(40, 70, 110))
    s.add(64, 64, color=(20, 20, 30))
    for shape in ('oval', 'oval', 'rect', 'rect', 'oval'):
        s.add(72, 72, shape=shape)
    s.add(32, 56, color=(30, 40, 60))
    s.add(32, 32, color=(60, 50, 90))
    s.write()
    # GameController.effectSprites: 0..4 effect animations, 5..7 progress bar caps and middle
    s = Sheet('/effects')
    for _ in range(5):
        s.add(48, 48, frames=4, origin='c', shape='oval')
    bar = next_color()
    s.add(12, 24, color=bar)
    s.add(8, 24, color=bar)
    s.add(12, 24, color=bar)
    s.write()


KEYBOARD = '/keyboard'
# the word on each /menu tile, by the command GameController.menuCommand gives it
MENU_WORDS = (None, 'Player', 'Awards', 'More', 'Options', 'Extras', 'Play', 'Exit', 'Minigames', 'Comic 1',
              'Comic 2', 'Comic 3', 'Sound on', 'Sound off', None, 'Like', 'Share', 'Web', 'Shop')
MATCH3_NAMES = ('/match3frame', '/match3fx', '/match3bonus')
RES_PREFIX = '/r'
RES_SCALES = (('100', 1.0), ('075', 0.75), ('050', 0.5), ('0375', 0.375))


def grid_panels(sheet, count, cols, page_w=1200, page_h=800):
    """Comic page panels laid out in a grid on the 1200x800 page, each with a speaker box row, and
    after them the whole page (never shown), by which ComicPlayer fits the page to the screen."""
    rows = (count + cols - 1) // cols
    cw, ch = page_w // cols, page_h // rows
    for n in range(count):
        x, y = n % cols * cw + 6, n // cols * ch + 6
        sheet.add(cw - 12, ch - 12, origin=(x, y), extras=[[x + 10, y + 10, x + cw - 30, y + ch // 3]])
    sheet.add(page_w, page_h, color=(250, 250, 250))


def minigame_sheets():
    # Match-3 (Match3Board, 1280 design): gems 0..4 helpers, 5..14 gem kinds (4 frames each)
    s = Sheet('/match3')
    for _ in range(5):
        s.add(110, 110, shape='oval', frames=2)
    for _ in range(10):
        s.add(100, 100, shape='oval', frames=4)
    s.write()
    frame, fx, bonus = MATCH3_NAMES
    s = Sheet(frame)  # board frame: borders around 120x120 cells (7, 8, 11..14)
    border = next_color(0.4)
    for seq in range(17):
        if seq in (7, 8, 11, 12, 13, 14):
            s.add(120, 120, origin='c', color=(70, 60, 110) if seq == 8 else None)
        elif seq in (0, 10):
            s.add(20, 20, origin='c', color=border)
        elif seq in (1, 2, 9):
            s.add(120, 20, origin='c', color=border)
        elif seq in (15, 16):
            s.add(40, 160, origin='c', color=border)
        else:
            s.add(20, 120, origin='c', color=border)
    s.write()
    for name in (fx, bonus):
        s = Sheet(name)
        s.add(110, 110, shape='oval', frames=6, color=(250, 250, 200))
        s.write()
    # Race (RaceScene: raceA at 1000 wide, raceB at 800) and Ping (1280x800)
    s = Sheet('/raceA')
    for seq in range(35):
        if seq == 11:
            s.add(200, 200, color=(90, 90, 100))
        elif seq in (19, 27):  # roadside strips: 19 left of its x (the road's first column), 27 right of it
            s.add(200, 200, color=(60, 130, 60), origin=(-200, 0) if seq == 19 else 'tl')
        elif 20 <= seq <= 26:
            s.add(100, 100, origin=(-100, 0))
        elif seq in (2, 3, 4, 5, 6, 7, 8):
            s.add(160, 240, origin='tc', frames=4)
        elif seq in (0, 1, 12, 13, 17, 18, 9, 10, 16):
            s.add(120, 120, origin='c', frames=4)
        else:
            s.add(100, 100, origin='c')
    s.write()
    s = Sheet('/raceB')
    for seq in range(8):
        size = {0: (80, 80), 1: (80, 300), 2: (60, 60), 3: (40, 40), 4: (40, 20), 5: (40, 20),
                6: (50, 50), 7: (80, 300)}[seq]
        s.add(*size, frames=6 if seq in (2, 7) else 1)
    s.write()
    # Ping: the ball centred on its field point, flat paddles standing on theirs; the score base sits on the bottom
    # edge, goals 0..3 as bars of growing length, the player's on the left, the rival's on the right
    s = Sheet('/ping05')
    s.add(90, 90, origin='c', shape='oval', frames=6)
    for _ in range(6):
        s.add(150, 40, origin='bc', frames=6)
    s.write()
    s = Sheet('/ping_points')
    s.add(260, 80, origin='bc')
    for side in (-124, 8):
        for goals in range(4):
            s.add(8 + 36 * goals, 30, origin=(side, -55), frames=4)
    s.write()
    # Inject (InjectMinigame, 800-tall view): lane sprites and the aiming picture with its polygon
    s = Sheet('/ukol')
    s.add(480, 120)
    s.add(120, 120, color=(150, 40, 40))
    s.add(200, 60)
    s.add(200, 60)
    for _ in range(6):
        s.add(90, 90, origin='c', shape='oval')
    s.add(40, 160, origin='c')
    s.add(40, 160, origin='c', frames=2)
    s.write()
    for name, w, h in (('/zhopa1', 480, 800), ('/zhopa', 900, 760)):
        s = Sheet(name)
        s.add(w, h, extras=[[w // 4, h // 4, w * 3 // 4, h // 4, w * 3 // 4, h * 3 // 4, w // 4, h * 3 // 4],
                            [w // 2, h // 3]])
        s.write()
    # Parts (PartsMinigame, 800 design): panel 0..8 (0 gives the panel width), 9 slot, 10 marker,
    # 11/13 column back and overlay, 12 floor tile, 14..16 label caps and middle, 17 highlight
    s = Sheet('/parts_interface')
    panel = next_color(0.5)
    s.add(200, 20, color=panel)
    for _ in range(8):
        s.add(20, 20, color=panel)
    for size in ((180, 180), (40, 40), (200, 520), (64, 64), (180, 500)):
        s.add(*size)
    for _ in range(3):
        s.add(16, 40, color=(245, 235, 205))
    s.add(120, 120, origin='c', shape='oval')
    s.write()
    # body parts: variant*12+part laid over the 180x480 body (36), part 0 lowest, part 4 centred
    # (each body's own variants in its own colour, named by partsNames)
    s = Sheet('/chastitela')
    for variant in range(3):
        for part in range(12):
            next_color(0.5 + 0.15 * variant)
            shade = 150 + part * 8
            s.add(56, 100, origin=(part % 3 * 62, (3 - part // 3) * 120 + 10),
                  color=((shade, 50, 50), (50, 70, shade), (50, shade, 60))[variant])
    s.add(180, 480, color=(230, 190, 170))
    s.write()
    # Quiz answer buttons (QuizDialog, 800 design): caps and tiled middles, 4 animation frames
    # (centred on the row; triples: plain, focused, wrong in red, right in green)
    s = Sheet('/quiz')
    for fixed in (None, None, (200, 60, 60), (60, 170, 80)):
        c = next_color()
        c = fixed or c
        s.add(30, 70, frames=4, color=c, origin=(0, -35))
        s.add(20, 70, frames=4, color=c, origin=(0, -35))
        s.add(30, 70, frames=4, color=c, origin=(0, -35))
    s.write()
    # Veins backdrop, code display and blood cells (VeinsBoard)
    s = Sheet('/veinsbg')
    s.add(1280, 800, color=(110, 30, 40))
    s.add(1280, 120, color=(80, 20, 30))
    s.write()
    s = Sheet('/veinscl')
    s.add(400, 100, extras=[[20, 10, 380, 90], [80, 50, 200, 50, 320, 50]])
    s.write()
    s = Sheet('/cells')
    s.add(32, 32, shape='oval', color=(220, 40, 40))
    s.add(32, 32, shape='oval', color=(240, 240, 240))
    s.write()
    # Comic pages and bubbles (ComicPlayer: pages of 1200x800, bubbles at 3x)
    for page, count, cols in ((1, 9, 3), (2, 17, 5), (3, 19, 5)):
        s = Sheet('/comics%d' % page)
        grid_panels(s, count, cols)
        s.write()
    s = Sheet('/oblako2')
    bubble = (70, 90, 140)
    s.ninepatch(60, color=bubble)
    for _ in range(6):
        s.add(90, 90, color=bubble)
    s.seqs[0] = (s.seqs[0][0], s.seqs[0][1], [[60, 45]])
    s.write()
    s = Sheet('/awards_misc')
    s.add(120, 120, shape='oval', color=(60, 60, 60))
    s.write()


# Veins tiles: VeinsBoard.tileTable quads (base code, mirrored, side mask, weight); every tile is one
# vein from one lane end to another (side bits: top 0,1; right 2,3; bottom 4,5; left 6,7).
VEIN_TABLE = ((0, 1, 5, 2), (8, 0, 9, 2), (12, 1, 17, 2), (20, 0, 33, 2), (24, 0, 129, 2))
LANE_ENDS = ((40, 0), (80, 0), (120, 40), (120, 80), (80, 120), (40, 120), (0, 80), (0, 40))


def rot_mask(m):
    return (m << 2 | m >> 6) & 255


def mirror_mask(m):
    pairs = ((0, 1), (2, 7), (3, 6), (4, 5))
    out = 0
    for a, b in pairs:
        out |= (m >> a & 1) << b | (m >> b & 1) << a
    return out


def vein_path(mask):
    a, b = [k for k in range(8) if mask >> k & 1]
    pa, pb = LANE_ENDS[a], LANE_ENDS[b]
    if (a // 2 - b // 2) % 2 == 0:
        mid = ((pa[0] + pb[0]) // 2, (pa[1] + pb[1]) // 2)
    else:
        vert = pa if a // 2 in (0, 2) else pb
        horiz = pb if vert is pa else pa
        mid = (vert[0], horiz[1])
    return (pa, mid, pb)


def veins_sheet():
    """/veins: codes of VEIN_TABLE (code base+k shows the base mask turned as VeinsBoard.loadTileTable
    stores it), 76..79 vein ends outside the board, 80..83 cursor corners; one path row per tile."""
    masks = {}
    for base, mirrored, sides, _ in VEIN_TABLE:
        turns = [sides, rot_mask(sides), rot_mask(rot_mask(sides)), rot_mask(rot_mask(rot_mask(sides)))]
        for k, m in enumerate(turns):
            masks[base + k] = m
        if mirrored:
            for k, m in enumerate(turns):
                masks[base + 4 + k] = mirror_mask(rot_mask(rot_mask(m)) if k % 2 else m)
    s = Sheet('/veins')
    vein = (200, 30, 40)
    for code in range(84):
        if code in masks:
            path = vein_path(masks[code])
            s.add(120, 120, color=vein, shape=('path', path), extras=[[v for p in path for v in p]])
        elif 76 <= code <= 79:
            y = 40 if code % 2 == 0 else 80
            s.add(120, 120, color=(120, 20, 30), shape=('path', ((0, y), (120, y))))
        elif code >= 80:
            s.add(24, 24, color=(250, 230, 60), origin='c')
        else:
            s.add(2, 2, color=(0, 0, 1))
    s.write()


def res_sheets():
    """Sheets kept per size folder (1280x800 design scaled to 100, 75, 50, 37.5 %)."""
    for code, k in RES_SCALES:
        def z(v):
            return max(2, int(v * k))
        folder = RES_PREFIX + code
        s = Sheet(folder + '/interface')
        for _ in range(12):
            s.add(z(80), z(80))
        s.ninepatch(z(24))
        s.add(z(80), z(80), frames=2)
        s.write()
        for name in ('/mini_back_hero', '/mini_back_sel'):
            s = Sheet(folder + name)
            s.ninepatch(z(32))
            s.add(z(300), z(60))
            s.write()
        s = Sheet(folder + '/mini_games')
        for seq in range(15):
            size = {6: (z(120), z(120)), 7: (z(60), z(80)), 8: (z(400), z(80)), 9: (z(60), z(80)),
                    10: (z(30), z(50)), 11: (z(600), z(50)), 12: (z(30), z(50)), 13: (z(40), z(70)),
                    14: (z(120), z(120))}.get(seq, (z(90), z(90)))
            s.add(*size, origin='c' if seq in (13, 14) else 'tl', shape='oval' if seq in (6, 13, 14) else 'rect')
        s.write()
        s = Sheet('/emo' + code + '/emo')
        for _ in range(8):
            s.add(z(200), z(240), frames=6, origin='bc', shape='oval', shared=True)
        s.write()
        s = Sheet(folder + '/oblako')
        bubble = (70, 90, 140)
        s.ninepatch(z(30), color=bubble)
        for _ in range(4):
            s.add(z(50), z(60), color=bubble)
        s.add(z(60), z(30), origin='tc', color=(120, 120, 120))
        s.add(z(60), z(30), origin='tc', color=(120, 120, 120))
        s.seqs[0] = (s.seqs[0][0], s.seqs[0][1], [[z(30), z(24)]])
        s.write()
        s = Sheet(folder + '/awards')
        hall = []  # seq 0 the hall, seqs 1..39 the awards (GameController.AWARD_COUNT 40)
        for n in range(39):
            hall.append((n % 10 * 220 + 20, n // 10 * 180 + 20))
        s.add(z(2220), z(740), color=(40, 40, 70))
        for x, y in hall:
            s.add(z(200), z(160), origin=(z(x), z(y)))
        s.write()


TEXT_TABLE, TEXT_SEP = '/text_en.dat', '='
FONT_SUFFIXES = ('.fnt', '.pak', '')  # metrics file, image pack, glyph key (GlyphFont)
FONTS = (('/fonts/font0', 22), ('/fonts/font1', 32), ('/fonts/font2', 24), ('/fonts/font3', 18),
         ('/fonts/font4', 28))
CHARS = ' ' + ''.join(chr(c) for c in range(33, 127))

TEXTS = [
    ('PRESS_ON_SCREEN_TO_CONTINUE', 'Tap the screen to continue'),
    ('Enter_Name', 'Enter your name'),
    ('loading', 'Loading...'),
    ('menuPlay', 'Play'),
    ('menuMinigames', 'Minigames'),
    ('menuAwards', 'Awards'),
    ('menuShop', 'Shop'),
    ('menuOptions', 'Options'),
    ('menuExit', 'Exit'),
    ('yes', 'Yes'),
    ('no', 'No'),
    ('ok', 'OK'),
    ('SOC_ENABLE', '0'),
    ('tapToStart', 'Tap to start'),
    ('toMenu', 'Leave the game for the menu?'),
    ('timeOver', 'Time is over!'),
    ('levelComplete', 'Level complete!'),
    ('solved', 'Solved!'),
    ('noMoves', 'No more moves'),
    ('minigamesMenu', 'Match-3\nRace\nPing\nVeins\nInject\nParts\nQuiz'),
    ('buyMinigames', 'Unlock all minigames?'),
    ('sms_cost', 'Price: [p]'),
    ('csh_error_storage', 'The game could not be saved: storage error.'),
    ('pingPlayerGoal', 'You score!'),
    ('pingEnemyGoal', 'The rival scores!'),
    ('pingPlayerWin', 'You win the match!'),
    ('pingEnemyWin', 'The rival wins the match.'),
    ('injWin', 'Good shot!'),
    ('mini6a', 'Catch the syringes that come down the lanes.'),
    ('mini6b', 'Avoid the wrong items.'),
    ('mini6c', 'Then aim the needle and tap to inject.'),
    ('raceStart', 'Ready... Go!'),
    ('raceWin', 'You made it in time!'),
    ('qKelsoTime', 'Too slow!'),
    ('qKelsoRight', 'Right!\nCorrect, well done.\nExactly.'),
    ('qKelsoWrong', 'Wrong!\nNo, that is not it.\nNot quite.'),
    ('partsNames', 'Red\nBlue\nGreen'),
    ('PartsWrong', 'Right parts: (%good%) of (%all%)'),
    ('noOffer', 'No offer is available now.'),
    ('vitaminsName', '10'),
    ('vitaminPacks', '10\n30\n100'),
    ('vitamins', 'Vitamins: '),
    ('packName', 'Buy [n] vitamins'),
    ('freeVitamins', 'Free vitamins'),
    ('paid', 'Paid: the vitamins are credited.'),
    ('notPaid', 'Not paid: nothing was credited.'),
    ('quizQuestions', '\n'.join((
        '{A11}Which organ pumps the blood?',
        '{A12}How many bones has an adult human?',
        '{A21}What does a stethoscope help to hear?',
        '{A22}Which vitamin does sunlight help the skin make?',
        '{A13}Where is the femur?',
        '{A31}What is the normal body temperature?',
        '{A32}Which blood cells carry oxygen?',
        '{A23}What do the lungs take in?',
        '{A33}Which organ filters the blood?',
        '{A11}What is a fracture?'))),
    ('quizAnswers', '\n'.join((
        '+The heart', 'The liver', 'The lungs', 'The stomach',
        '+206', '106', '306', '186',
        '+The heartbeat', 'The eyesight', 'The reflexes', 'The temperature',
        '+Vitamin D', 'Vitamin C', 'Vitamin A', 'Vitamin B12',
        '+In the thigh', 'In the arm', 'In the skull', 'In the chest',
        '+About 37 C', 'About 33 C', 'About 40 C', 'About 35 C',
        '+Red cells', 'White cells', 'Platelets', 'Plasma cells',
        '+Oxygen', 'Sugar', 'Salt', 'Water',
        '+The kidney', 'The heart', 'The brain', 'The spleen',
        '+A broken bone', 'A burn', 'A cold', 'A bruise'))),
    ('aElliot1', 'Elliot'), ('aElliot2', 'Elliot'), ('aElliot3', 'Elliot'), ('aElliot4', 'Elliot'),
    ('aIntern1', 'Intern'), ('aIntern2', 'Intern'), ('aIntern3', 'Intern'),
    ('bTurk1', 'Turk'), ('bTurk2', 'Turk'), ('bTurk3', 'Turk'),
    ('bBoom1', 'Boom!'), ('bBoom2', 'Boom!'), ('bBoom3', 'Boom!'),
    ('bintern1', 'Intern'), ('bintern2', 'Intern'),
    ('cJD1', 'J.D.'), ('cJD2', 'J.D.'), ('cJD3', 'J.D.'), ('cCarla1', 'Carla'),
    ('cElliot1', 'Elliot'), ('cElliot2', 'Elliot'), ('cElliot3', 'Elliot'), ('cElliot4', 'Elliot'),
    ('cElliot5', 'Elliot'),
] + [('aw%d' % n, 'Award %d\nplaceholder' % (n + 1)) for n in range(40)] \
  + [('d%d' % n, 'Earned by playing the game.') for n in range(40)]


# The story (GameController, state 27): one step a line, "kind [argument [level]]"; comic <page>,
# dialog <text key>, game <state> <level 0..9>, parts, awards. Step n is captioned by the text "story<n>".
STORY = ('comic 1', 'dialog storyTalk1', 'game 6 0', 'dialog storyTalk2', 'parts', 'game 3 0', 'comic 2',
         'game 4 0', 'game 5 0', 'game 7 0', 'comic 3', 'awards')
STORY_TEXTS = [
    ('storyTalk1', '{A11}Welcome to the hospital, intern.\n{B21}Thank you! Where do I start?\n'
                   '{A12}With the veins of our first patient.'),
    ('storyTalk2', '{C11}Good work. Now sort out these parts.\n{B22}All of them?\n{C12}All of them.'),
    ('storyEnd', 'The story is over. Well done!'),
    ('storyTitle', 'Story'),
] + [('story%d' % n, text) for n, text in enumerate((
    'The first day', 'Meet the chief', 'Veins', 'The next task', 'Parts', 'Match-3', 'The second day',
    'Race', 'Ping', 'Inject', 'The third day', 'Your awards'))]


def texts():
    text_table(TEXT_TABLE, TEXT_SEP, TEXTS + STORY_TEXTS)
    with open(out('/story.txt'), 'w') as f:
        f.write('\n'.join(STORY) + '\n')
    for path, size in FONTS:
        glyph_font(path, size, CHARS, *FONT_SUFFIXES)


def main():
    kernel('/lanczos3', 3, lambda x: sinc(x) * sinc(x / 3) if abs(x) < 3 else 0.0)
    kernel('/cubic', 2, cubic)
    menu_sheets()
    minigame_sheets()
    veins_sheet()
    res_sheets()
    texts()


if __name__ == '__main__':
    main()
