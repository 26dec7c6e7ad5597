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
    """A sprite sheet: each sequence has frames, each frame one cell showing its own image."""

    def __init__(self, name):
        self.name = name
        self.seqs = []  # (frames: [(w, h, colour, shape)], (ox, oy) origin, extras rows or None)

    def add(self, w, h, frames=1, origin='tl', extras=None, shape='rect', color=None, sizes=None):
        color = color or next_color()
        fr = []
        for f in range(frames):
            k = 1.0 - 0.5 * f / max(frames, 2)
            fw, fh = sizes[f] if sizes else (w, h)
            fr.append((fw, fh, tuple(int(c * k) for c in color), shape))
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
            for w, h, color, shape in frames:
                ox = {'tl': 0, 'c': -(w // 2), 'tc': -(w // 2), 'bc': -(w // 2)}[origin] if isinstance(origin, str) else origin[0]
                oy = {'tl': 0, 'c': -(h // 2), 'tc': 0, 'bc': -h}[origin] if isinstance(origin, str) else origin[1]
                layers += [1, len(cells), 1]
                cells += [ox, oy, 0, len(images)]
                images.append((w, h, color, shape))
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
    width = max(512, max(w for w, _, _, _ in images) + 2)
    x = y = shelf = 0
    places = []
    for w, h, _, _ in images:
        if x + w > width:
            x, y, shelf = 0, y + shelf + 1, 0
        places.append((x, y))
        x += w + 1
        shelf = max(shelf, h)
    atlas = Image.new('P', (width, y + shelf), 0)
    palette = [(0, 0, 0)]
    draw = ImageDraw.Draw(atlas)
    clips = []
    for (w, h, color, shape), (px, py) in zip(images, places):
        if color not in palette:
            palette.append(color)
        index = palette.index(color)
        box = [px, py, px + w - 1, py + h - 1]
        if shape == 'oval':
            draw.ellipse(box, fill=index)
        else:
            draw.rectangle(box, fill=index)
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
        s.add(size, size, origin='tc', shape='oval' if seq == 6 else 'rect')
    s.write()
    # on-screen keyboard (NameEntryMenu, 800-tall design): box 0..8, title bar 9..11, keys 12..15
    s = Sheet(KEYBOARD)
    s.ninepatch(24)
    bar = next_color(0.5)
    s.add(40, 80, color=bar)
    s.add(40, 80, color=bar)
    s.add(40, 80, color=bar)
    s.add(90, 90)
    s.add(90, 90)
    s.add(90, 90)
    s.add(90, 90, shape='oval')
    s.write()


KEYBOARD = '/keyboard'


def main():
    kernel('/lanczos3', 3, lambda x: sinc(x) * sinc(x / 3) if abs(x) < 3 else 0.0)
    kernel('/cubic', 2, cubic)
    menu_sheets()


if __name__ == '__main__':
    main()
