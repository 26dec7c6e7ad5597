/*
 * Reads an animation description from a ".dat" resource and draws its frames. The description
 * holds sequence ranges, layer records (duration, first cell, cell count), cell records (x, y,
 * transform, image id) and optional extra data, image-to-sheet indexes and clip rectangles. Images
 * are marked as wanted through the loaded flags, then loadPending fetches them either one file per
 * image id or as shared sheets cut by clip rectangles. Per-sequence bounds are built from the
 * cells and drive anchoring and a hit test against the last input point. Calls must run in order:
 * open first, then markUsed or markAll, then loadPending, with refreshBounds after image sizes
 * change.
 */
import com.herocraft.sdk.android.fa;
import com.herocraft.sdk.android.fq;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class SpriteSheet {
   /**
    * Passed as cutNow by loadFull and loadAll; when false, loaded sheets stay in cutImages and
    * frames are drawn from them by clip rectangle.
    */
   static boolean cacheEnabled;
   /**
    * Number of sub-pixel shifted image sets across x, set by loadSubpixel and used by drawTileAt;
    * tileRows is the same for y.
    */
   private int tileCols;
   private int tileRows;
   /**
    * Filter handed to decodeChunks each time an image file is read for this sheet; null leaves the
    * file bytes untouched.
    */
   private ColorFilter source;
   /**
    * One slot per image id, sized by the count read in open; null until that id is loaded or cut.
    */
   private fa[] images;
   /**
    * Indexed [col][row][image id]; each [col][row] entry is a full replacement for images.
    */
   private fa[][][] tiles;
   /**
    * One entry per sheet number; while this array is non-null, drawSequence draws from it using
    * clipRects instead of from images.
    */
   private fa[] cutImages;
   /**
    * Two shorts per sequence: the offset of its first layer record and its frame count.
    */
   private short[] sequenceRanges;
   /**
    * Triples of duration, first cell offset and cell count, walked in order to find which layer
    * covers a frame.
    */
   private short[] layerRecords;
   /**
    * Groups of four shorts per cell: x offset, y offset, transform bits and image id.
    */
   private short[] cellRecords;
   /**
    * Per sequence: left, top, right, bottom, relative to the sequence origin.
    */
   private short[][] bounds;
   /**
    * Two shorts per sequence: start index into extraData and number of entries.
    */
   private short[] extraIndex;
   private short[][] extraData;
   /**
    * Sheet number for each image id; only read when clipRects is present.
    */
   private short[] imageIndex;
   /**
    * Four shorts per image id: x, y, width, height inside its sheet; null selects one image file
    * per id.
    */
   private short[] clipRects;
   /**
    * True marks an image id as wanted. The per-file path of loadPending clears each flag it
    * handles, while the sheet path uses the flags to pick sheets and cutSprite uses them to pick
    * which ids to cut.
    */
   private boolean[] loaded;
   /**
    * Incremented once per draw call issued, so a cell drawn to both a graphics target and a
    * scroller counts twice.
    */
   static int drawnCount;
   private String name;
   /**
    * Margin added on every side of a sequence's bounds in the inBounds hit test.
    */
   static int padding;
   /**
    * When set, drawSequence XORs transform bit 2 and mirrors cell x offsets on the whole-image
    * path.
    */
   static boolean flipped;
   /**
    * When set, decodeImage reads the file bytes itself and tries ImageDecoder before falling back
    * to fa.a.
    */
   static boolean pngEnabled;

   /**
    * resetBounds leaves rect[0] at 32767; if no cell grew the rectangle, all four sides become 0,
    * so an empty sequence reports zero width and height.
    */
   private static void clearBoundsIfEmpty(short[] rect) {
      if(rect[0] == 32767) {
         rect[0] = rect[1] = rect[2] = rect[3] = 0;
      }

   }

   /**
    * Reverses each row in place by swapping from both ends; width >> 1 swaps per row, so for width
    * 5 the pairs 0-4 and 1-3 swap and the middle pixel stays.
    */
   static void mirrorRows(int[] pixels, int width, int height) {
      for(int row = 0; row < height; ++row) {
         int left = row * width;
         int right = left + width - 1;

         for(int remaining = width >> 1; remaining > 0; --remaining) {
            int swap = pixels[left];
            pixels[left++] = pixels[right];
            pixels[right--] = swap;
         }
      }

   }

   /**
    * Does nothing unless the sheet is currently held; only image ids on this sheet that are still
    * marked in loaded get an image, the others keep their old value.
    */
   void cutSprite(int sheet) {
      if(this.cutImages != null && this.cutImages[sheet] != null) {
         GameController.traceSave(this.name + " " + sheet + " cut");
         int width = this.cutImages[sheet].c();
         int height = this.cutImages[sheet].b();

         for(int index = 0; index < this.images.length; ++index) {
            if(this.imageIndex[index] == sheet && this.loaded[index]) {
               int clip = index << 2;
               // When the clip covers the whole sheet, from 0,0 to the sheet's c() and b() values,
               // the sheet object itself is stored instead of calling fa.a.
               if(this.clipRects[clip] == 0 && this.clipRects[clip + 1] == 0 && this.clipRects[clip + 2] == width && this.clipRects[clip + 3] == height) {
                  GameController.traceSave(this.name + " full clip " + index);
                  this.images[index] = this.cutImages[sheet];
               } else {
                  this.images[index] = fa.a(this.cutImages[sheet], this.clipRects[clip], this.clipRects[clip + 1], this.clipRects[clip + 2], this.clipRects[clip + 3], 0);
                  GameController.tickLoading();
               }
            }
         }

         // Releasing the sheet makes later calls for the same sheet no-ops, so no sheet is cut
         // twice.
         this.cutImages[sheet] = null;
      }

   }

   /**
    * Big-endian; masking each byte with 255 stops sign extension from spilling into the higher
    * bytes.
    */
   private static int readInt(byte[] data, int offset) {
      return (data[offset + 0] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255) << 0;
   }

   /**
    * Replaces oldLength bytes at offset with a gap of newLength bytes and shifts the tail. For
    * length 20, offset 8, old 4 and new 6, the result has 22 bytes and the tail moves from 12 to
    * 14. A new gap is zero-filled, but equal lengths return the same array with its old bytes.
    */
   private static byte[] resizeChunk(byte[] data, int offset, int oldLength, int newLength) {
      if(oldLength == newLength) {
         return data;
      } else {
         byte[] result = new byte[data.length + newLength - oldLength];
         System.arraycopy(data, 0, result, 0, offset);
         System.arraycopy(data, offset + oldLength, result, offset + newLength, data.length - (offset + oldLength));
         return result;
      }
   }

   int getFrameCount(int sequence) {
      return this.sequenceRanges[sequence + sequence + 1];
   }

   /**
    * Allocates a buffer with a zero border of the given width on every side and fills it one row
    * at a time through image.a. For c() 10 and border 2 the stride is 14 and the first row starts
    * at 2*14+2 = 30.
    */
   static int[] toPixelBuffer(fa image, int border) {
      int width = image.c();
      int height = image.b();
      int[] pixels = new int[(width + border + border) * (height + border + border)];
      int row = 0;

      int offset;
      for(offset = border * (width + border + border) + border; row < height; offset += width + border + border) {
         image.a(pixels, offset, width, 0, row, width, 1);
         ++row;
      }

      return pixels;
   }

   /**
    * Steps are the sequence's bounds width and height, and a non-positive size skips drawing
    * entirely, which keeps the loops from never advancing. Anchor 20 sets bits 4 and 16, which
    * getAnchorX and getAnchorY turn into offsets that put the bounds' left and top at each step's
    * point.
    */
   void drawTiled(fq g, int sequence, int x, int y, int width, int height, int frame) {
      int tileWidth = this.getWidth(sequence);
      int tileHeight = this.getHeight(sequence);
      if(tileWidth > 0 && tileHeight > 0) {
         // The saved clip values live in static fields, so this pair cannot nest with another
         // saveClip and restoreClip pair.
         saveClip(g);
         g.b(x, y, width, height);

         for(int dx = 0; dx < width; dx += tileWidth) {
            for(int dy = 0; dy < height; dy += tileHeight) {
               this.drawFrame(g, sequence, x + dx, y + dy, frame, 20);
            }
         }

         restoreClip(g);
      }

   }

   /**
    * Multiplies each alpha by 2^shift and clamps it to 255, keeping the colour bits. Alpha 100
    * with shift 1 becomes 200, while 200 becomes 400 and is clamped.
    */
   static void fadeAlpha(int[] pixels, int shift) {
      for(int index = 0; index < pixels.length; ++index) {
         int pixel = pixels[index];
         int alpha = pixel >>> 24 << shift;
         if(alpha < 0) {
            alpha = 0;
         } else if(alpha > 255) {
            alpha = 255;
         }

         pixels[index] = pixel & 16777215 | alpha << 24;
      }

   }

   // Draws each pixel of the overlay over the matching pixel of the base, alpha included.
   static void blendPixels(int[] base, int[] overlay) {
      // Result alpha is under*(256-over)/256 + over. overWeight is the overlay's share of that
      // alpha in 1/256 units. An overlay at 128 on an opaque pixel gives alpha 127+128 = 255 and
      // weight 32768/255 = 128, an even mix. The zero check avoids dividing by zero when both
      // pixels are fully transparent.
      for(int index = 0; index < base.length; ++index) {
         int under = base[index];
         int over = overlay[index];
         int overAlpha = over >>> 24;
         int overRed = over >> 16 & 255;
         int overGreen = over >> 8 & 255;
         int overBlue = over & 255;
         int underRed = under >> 16 & 255;
         int underGreen = under >> 8 & 255;
         int underBlue = under & 255;
         int alpha = ((under >>> 24) * (256 - overAlpha) >> 8) + overAlpha;
         int overWeight;
         if(alpha == 0) {
            overWeight = 0;
         } else {
            overWeight = (overAlpha << 8) / alpha;
         }

         int underWeight = 256 - overWeight;
         base[index] = underBlue * underWeight + overBlue * overWeight >> 8 | (alpha << 24 | overRed * overWeight + underRed * underWeight >> 8 << 16 | overGreen * overWeight + underGreen * underWeight >> 8 << 8);
      }

   }

   /**
    * Reads a short length and then that many shorts; a length of zero or less yields null, which
    * callers treat as an absent section (a null clipRects selects the per-file loading path).
    */
   private short[] readShortArray(DataInputStream input) throws IOException {
      GameController.tickLoading();
      short length = input.readShort();
      short[] values;
      if(length <= 0) {
         values = null;
      } else {
         values = new short[length];

         for(int index = 0; index < values.length; ++index) {
            values[index] = input.readShort();
         }
      }

      return values;
   }

   /**
    * Preloads every image with no scaling; equal scale arguments of 0 and 0 mean no scaler is
    * created.
    */
   static SpriteSheet load(String path) {
      return loadFull(path, null, true, 0, 0, false);
   }

   /**
    * Only forwards location, which picks the external resource opener when it is above zero; the
    * scale arguments stay 0 and 0.
    */
   static SpriteSheet loadScaled(String path, int location) {
      return loadFullScaled(path, null, true, 0, 0, false, location);
   }

   static SpriteSheet loadSized(String path, int scaleNum, int scaleDen, boolean fastScaling) {
      return loadFull(path, null, true, scaleNum, scaleDen, fastScaling);
   }

   static SpriteSheet loadFrom(String path, ColorFilter filter) {
      return loadFull(path, filter, true, 0, 0, false);
   }

   static SpriteSheet loadFromScaled(String path, ColorFilter filter, int location) {
      return loadFullScaled(path, filter, true, 0, 0, false, location);
   }

   /**
    * Returns null when open throws, such as when the ".dat" resource is missing. With preload
    * false, every image slot stays null until the caller marks and loads.
    */
   static SpriteSheet loadFull(String path, ColorFilter filter, boolean preload, int scaleNum, int scaleDen, boolean fastScaling) {
      GameController.traceSave("load: " + path + " " + filter + " " + preload);

      try {
         SpriteSheet sheet = new SpriteSheet();
         sheet.open(path, filter, 0);
         if(preload) {
            sheet.markAll(true);
            sheet.loadPending(cacheEnabled, scaleNum, scaleDen, fastScaling, 0);
         }

         return sheet;
      } catch (IOException e) {
         GameController.traceSave(e.toString());
         return null;
      }
   }

   /**
    * Same steps as loadFull, but location reaches both open and loadPending, so the ".dat" and
    * image files come from the same source.
    */
   static SpriteSheet loadFullScaled(String path, ColorFilter filter, boolean preload, int scaleNum, int scaleDen, boolean fastScaling, int location) {
      GameController.traceSave("load: " + path + " " + filter + " " + preload);

      try {
         SpriteSheet sheet = new SpriteSheet();
         sheet.open(path, filter, location);
         if(preload) {
            sheet.markAll(true);
            sheet.loadPending(cacheEnabled, scaleNum, scaleDen, fastScaling, location);
         }

         return sheet;
      } catch (IOException e) {
         GameController.traceSave(e.toString());
         return null;
      }
   }

   /**
    * With preload false the caller must call markUsed or markAll and then loadPending before
    * anything draws.
    */
   static SpriteSheet loadPreloaded(String path, boolean preload) {
      return loadFull(path, null, preload, 0, 0, false);
   }

   static SpriteSheet loadPreloadedScaled(String path, boolean preload, int location) {
      return loadFullScaled(path, null, preload, 0, 0, false, location);
   }

   /**
    * Location above zero reads through an external stream closed by try-with-resources; otherwise
    * the path goes straight to fa.a. An IOException yields null.
    */
   static fa loadImage(String path, int location) {
      fa image = null;

      try {
         if(location > 0) {
            try (InputStream input = Main.openExternalResource(path)) {
               image = fa.a(input);
            }
         } else {
            image = fa.a(path);
         }
      } catch (IOException e) {
      }

      return image;
   }

   /**
    * Recomputes every sequence over all frames; needed after images are loaded, cut or scaled
    * because computeBounds prefers real image sizes over clip sizes.
    */
   void refreshBounds() {
      for(int sequence = 0; sequence < this.bounds.length; ++sequence) {
         this.bounds[sequence] = this.computeBounds(sequence, 0, Integer.MAX_VALUE, (short[])null);
      }

      GameController.tickLoading();
   }

   static void saveClip(fq g) {
      savedClipX = g.c();
      savedClipY = g.a();
      savedClipW = g.d();
      savedClipH = g.b();
   }

   /**
    * Same layout as toPixelBuffer but copies from a packed int array; rows are copied with
    * System.arraycopy at stride width + 2*border.
    */
   static int[] padPixels(int[] pixels, int width, int height, int border) {
      int paddedWidth = width + border + border;
      int[] result = new int[(height + border + border) * paddedWidth];
      int row = 0;

      int offset;
      for(offset = border * paddedWidth + border; row < height; offset += paddedWidth) {
         System.arraycopy(pixels, row * width, result, offset, width);
         ++row;
      }

      return result;
   }

   // Lets the filter rewrite the PNG palette and transparency, then fixes the chunk CRCs.
   private static byte[] decodeChunks(byte[] data, ColorFilter filter) {
      if(filter == null) {
         return data;
      } else if(readInt(data, 0) != -1991225785) {
         return null;
      } else if(readInt(data, 4) != 218765834) {
         return null;
      } else {
         int transparencyPos = 0;
         int palettePos = 0;
         int chunkLength;

         // find the PLTE and tRNS chunks
         for(int pos = 8; pos < data.length; pos += chunkLength) {
            chunkLength = readInt(data, pos + 0);
            int chunkType = readInt(data, pos + 4);
            palettePos = chunkType == 1347179589?pos:palettePos;
            transparencyPos = chunkType == 1951551059?pos:transparencyPos;
            // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so the next
            // chunk starts length + 12 bytes later.
            chunkLength += 12;
         }

         if(palettePos == 0) {
            return data;
         } else {
            int paletteLength = readInt(data, palettePos);
            // Three bytes per palette entry, so 48 data bytes give 16 colours.
            int colorCount = paletteLength / 3;
            int transparencyLength;
            if(transparencyPos == 0) {
               transparencyLength = 0;
            } else {
               transparencyLength = readInt(data, transparencyPos);
            }

            // The filter edits the palette data in place. Without a transparency chunk it receives
            // position 8 and length 0 for it and may return alpha values to add.
            byte[] alphas = filter.filter(data, palettePos + 8, colorCount, transparencyPos + 8, transparencyLength);
            // The CRC covers the type and data (paletteLength + 4 bytes from palettePos + 4) and
            // is written right after the data.
            writeInt(data, palettePos + 8 + paletteLength, ImagePack.crc32(data, palettePos + 4, paletteLength + 4));
            if(alphas != null) {
               if(transparencyPos == 0) {
                  // no tRNS chunk yet: insert one right after PLTE
                  transparencyPos = palettePos + paletteLength + 12;
                  // With -12, oldChunkSize becomes 0, so resizeChunk opens a gap after the palette
                  // chunk without removing bytes.
                  transparencyLength = -12;
               }

               // A 16-byte transparency chunk spans 28 bytes; with 20 new alphas it is resized to
               // 32 before the length, type, data and CRC are rewritten.
               int oldChunkSize = transparencyLength + 12;
               data = resizeChunk(data, transparencyPos, oldChunkSize, alphas.length + 12);
               System.arraycopy(alphas, 0, data, transparencyPos + 8, alphas.length);
               int length = alphas.length;
               writeInt(data, transparencyPos, length);
               writeInt(data, transparencyPos + 4, 1951551059);
               writeInt(data, length + transparencyPos + 8, ImagePack.crc32(data, transparencyPos + 4, length + 4));
            }

            return data;
         }
      }
   }

   /**
    * A non-positive count gives null, and each row is read by readShortArray, so single rows may
    * also be null.
    */
   private short[][] readShortMatrix(DataInputStream input) throws IOException {
      short length = input.readShort();
      short[][] values;
      if(length <= 0) {
         values = null;
      } else {
         values = new short[length][];

         for(int index = 0; index < values.length; ++index) {
            values[index] = this.readShortArray(input);
         }
      }

      return values;
   }

   /**
    * Marks every image used by the frames in [fromFrame, toFrame); nothing loads until loadPending
    * runs.
    */
   void markUsed(int sequence, int fromFrame, int toFrame) {
      GameController.traceSave(this.name + " markUsed id " + sequence + " " + fromFrame + " " + toFrame);
      this.walkCells(sequence, fromFrame, toFrame, (short[])null, true);
   }

   /**
    * Tries the ".png" file through decodeImage with the filter; if that yields null, loads the
    * ".jpg" file, to which the filter is not applied.
    */
   static fa loadImageWithFallback(String path, ColorFilter filter, int location) {
      GameController.traceSave("loadImage " + path + " " + filter);
      GameController.tickLoading();
      fa image = decodeImage(path + ".png", filter, location);
      return image == null?loadImage(path + ".jpg", location):image;
   }

   /**
    * An index at or past the sequence's extra count is ignored without error.
    */
   void setExtra(int sequence, int index, short[] extra) {
      if(index < this.extraIndex[sequence + sequence + 1]) {
         this.extraData[this.extraIndex[sequence + sequence] + index] = extra;
      }

   }

   /**
    * Each value is multiplied then divided, truncating toward zero; equal scale arguments skip the
    * work.
    */
   void rescaleAll(int scaleNum, int scaleDen) {
      if(scaleNum != scaleDen && this.extraData != null) {
         for(int index = 0; index < this.extraData.length; ++index) {
            this.scaleBounds(this.extraData[index], scaleNum, scaleDen);
         }
      }

   }

   fa getFrame(int sequence, int frame) {
      return this.getFrameOverride(sequence, frame, (fa)null, 0, 0);
   }

   /**
    * Allocates the flags on first use; false unmarks everything so the next loadPending loads
    * nothing.
    */
   void markAll(boolean used) {
      if(this.loaded == null) {
         this.loaded = new boolean[this.images.length];
      }

      for(int index = 0; index < this.images.length; ++index) {
         this.loaded[index] = used;
      }

   }

   /**
    * Returns at once when nothing is marked, without refreshing bounds. Unequal scale arguments
    * create a scaler, using mode 0 when fastScaling is set and 1 otherwise; loadAll and load pass
    * 0 and 0 and so never scale.
    */
   void loadPending(boolean cutNow, int scaleNum, int scaleDen, boolean fastScaling, int location) {
      int pending = this.countPending();
      if(pending != 0) {
         GameController.traceSave(this.name + " " + pending + " to load");
         ImageScaler scaler = null;
         if(scaleNum != scaleDen) {
            scaler = new ImageScaler(fastScaling?0:1);
         }

         GameController.tickLoading();
         // Without clip rectangles each image id has its own file, named after the sheet with the
         // id appended.
         if(this.clipRects == null) {
            for(int index = 0; index < this.images.length; ++index) {
               if(this.loaded[index]) {
                  // The flag is cleared before the attempt, so a missing file is logged once and
                  // not retried by later calls.
                  this.loaded[index] = false;
                  fa image = loadImageWithFallback(this.name + index, this.source, location);
                  if(image == null) {
                     GameController.traceSave(this.name + " sprite " + index + " not found");
                  } else {
                     if(scaler != null) {
                        // The target size is size*scaleNum/scaleDen, so a 30-pixel side at 2/3
                        // becomes 20.
                        image = scaler.scaleImage(image, image.c() * scaleNum / scaleDen, image.b() * scaleNum / scaleDen, 0, 0);
                     }

                     this.images[index] = image;
                     GameController.tickLoading();
                  }
               }
            }

            if(scaleNum != scaleDen) {
               // Cell offsets are scaled with rounding so they match the scaled images.
               this.rescaleHeights(scaleNum, scaleDen);
            }

            this.refreshBounds();
         } else {
            int sheetCount = this.countSprites();
            if(this.cutImages == null) {
               this.cutImages = new fa[sheetCount];
            }

            boolean[] needed = new boolean[sheetCount];

            // A sheet is fetched when any marked image id lives on it.
            for(int index = 0; index < this.loaded.length; ++index) {
               if(this.loaded[index]) {
                  needed[this.imageIndex[index]] = true;
               }
            }

            if(scaler != null) {
               // Scaling works on the per-id images, so they must be cut from the sheet first.
               cutNow = true;
            }

            for(int sheet = 0; sheet < sheetCount; ++sheet) {
               if(needed[sheet]) {
                  // The sheet file is named after the sheet with its number appended; a sheet
                  // already held is replaced.
                  this.cutImages[sheet] = loadImageWithFallback(this.name + sheet, this.source, location);
                  if(cutNow) {
                     this.cutSprite(sheet);
                  }

                  if(scaler != null) {
                     for(int index = 0; index < this.images.length; ++index) {
                        if(this.imageIndex[index] == sheet && this.images[index] != null) {
                           int width = this.images[index].c() * scaleNum / scaleDen;
                           int height = this.images[index].b() * scaleNum / scaleDen;
                           // Each side is kept at 2 or more, so 3 pixels at 1/2 becomes 1 and then
                           // 2.
                           int scaledWidth = width < 2?2:width;
                           if(height < 2) {
                              height = 2;
                           }

                           this.images[index] = scaler.scaleImage(this.images[index], scaledWidth, height, 0, 0);
                           GameController.tickLoading();
                        }
                     }

                     System.gc();
                  }
               }
            }

            if(cutNow) {
               // Dropping the sheets makes drawSequence switch to the per-id images.
               this.cutImages = null;
            }

            if(scaleNum != scaleDen) {
               this.rescaleHeights(scaleNum, scaleDen);
            }

            this.refreshBounds();
         }
      }
   }

   /**
    * Cuts every sheet number from 0 to the highest in imageIndex, then drops the sheet array so
    * drawing uses the per-id images.
    */
   void cutAll() {
      int sheetCount = this.countSprites();

      for(int sheet = 0; sheet < sheetCount; ++sheet) {
         this.cutSprite(sheet);
      }

      this.cutImages = null;
   }

   // Loads the sheet and prepares copies of every image shifted by sub-pixel offsets.
   void loadSubpixel(String path, ColorFilter filter, int tileCols, int tileRows, int divisor) {
      try {
         this.open(path, filter, 0);
         this.markAll(true);
         this.loadAll(0);
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.cutAll();
      this.refreshBounds();
      this.tileCols = tileCols;
      this.tileRows = tileRows;
      fa[] sourceImages = this.images;
      ImageScaler scaler = new ImageScaler(1);
      this.tiles = new fa[this.tileCols][][];

      for(int col = 0; col < this.tileCols; ++col) {
         this.tiles[col] = new fa[this.tileRows][];

         for(int row = 0; row < this.tileRows; ++row) {
            this.tiles[col][row] = new fa[sourceImages.length];

            for(int index = 0; index < sourceImages.length; ++index) {
               fa image = sourceImages[index];
               int width = image.c() / divisor;
               int height = image.b() / divisor;
               this.tiles[col][row][index] = scaler.scaleImage(image, width, height, (col << 8) / tileCols, (row << 8) / tileRows);
            }
         }
      }

      // Selects the unshifted set and recomputes bounds for the reduced image sizes.
      this.images = this.tiles[0][0];
      this.refreshBounds();
   }

   /**
    * Highest sheet number plus one, so sheets are taken as numbered from 0; imageIndex {0, 2, 1}
    * gives 3, and an empty array gives 1.
    */
   private int countSprites() {
      short max = 0;

      for(int index = 0; index < this.imageIndex.length; ++index) {
         if(this.imageIndex[index] > max) {
            max = this.imageIndex[index];
         }
      }

      return max + 1;
   }

   /**
    * Replaces each pixel along the line with the mean of its original value and the next one, step
    * elements away; the final pixel is left alone. Halving each channel first with the 0x7f7f7f7f
    * mask keeps bits from crossing into a neighbouring channel, so 100 and 201 give 50 + 100 =
    * 150.
    */
   private static void halfBlendLine(int[] pixels, int offset, int step, int count) {
      int current = pixels[offset];
      --count;

      while(count > 0) {
         --count;
         int next = pixels[offset + step];
         pixels[offset] = (current >> 1 & 0x7f7f7f7f) + (next >> 1 & 0x7f7f7f7f);
         offset += step;
         current = next;
      }

   }

   /**
    * Big-endian write, the inverse of readInt.
    */
   private static void writeInt(byte[] data, int offset, int value) {
      data[offset + 0] = (byte)(value >>> 24);
      data[offset + 1] = (byte)(value >>> 16);
      data[offset + 2] = (byte)(value >>> 8);
      data[offset + 3] = (byte)(value & 255);
   }

   /**
    * Sections must be read in exactly this order, with the image count read as a bare short
    * between the cell records and the extra index. A null stream throws IOException, which the
    * loaders turn into a null result.
    */
   void open(String path, ColorFilter filter, int location) throws IOException {
      this.name = path;
      this.source = filter;
      InputStream input;
      if(location > 0) {
         input = Main.openExternalResource(path + ".dat");
      } else {
         input = Main.openResource(path + ".dat");
      }

      if(input == null) {
         GameController.traceSave(path + " not found !");
         throw new IOException(path + " not found !");
      } else {
         DataInputStream data = new DataInputStream(input);
         this.sequenceRanges = this.readShortArray(data);
         this.layerRecords = this.readShortArray(data);
         this.cellRecords = this.readShortArray(data);
         short imageCount = data.readShort();
         this.extraIndex = this.readShortArray(data);
         this.extraData = this.readShortMatrix(data);
         this.imageIndex = this.readShortArray(data);
         this.clipRects = this.readShortArray(data);
         data.close();
         this.images = new fa[imageCount];
         // Bounds are built before any image loads, so sizes come from the clip rectangles;
         // without them, each sequence's cells add only their offsets.
         this.bounds = new short[this.getSequenceCount()][];
         this.refreshBounds();
         GameController.tickLoading();
      }
   }

   /**
    * Returns 0 when no flags were ever allocated.
    */
   int countPending() {
      if(this.loaded == null) {
         return 0;
      } else {
         int count = 0;

         for(int index = 0; index < this.images.length; ++index) {
            if(this.loaded[index]) {
               ++count;
            }
         }

         return count;
      }
   }

   boolean drawTileAt(fq g, int sequence, int x, int y, int frame, int anchor) {
      // the low 4 bits of x and y pick the sub-pixel shifted image set
      int col = (x & 15) * this.tileCols >> 4;
      int row = (y & 15) * this.tileRows >> 4;
      this.images = this.tiles[col][row];
      return this.drawSequence(g, null, sequence, x >> 4, y >> 4, frame, anchor);
   }

   short[] getExtra(int sequence, int index) {
      // Entries past the sequence's count give null; the pair in extraIndex gives the start and
      // count.
      return index >= this.extraIndex[sequence + sequence + 1]?null:this.extraData[this.extraIndex[sequence + sequence] + index];
   }

   /**
    * A caller-supplied rect keeps growing from its current values; a new one starts from
    * resetBounds and ends as all zeros if no cell contributed.
    */
   short[] computeBounds(int sequence, int fromFrame, int toFrame, short[] rect) {
      if(rect == null) {
         rect = new short[4];
         resetBounds(rect);
      }

      this.walkCells(sequence, fromFrame, toFrame, rect, false);
      clearBoundsIfEmpty(rect);
      return rect;
   }

   /**
    * Only the first cell of the matching layer is used, and a layer count other than 1 is logged.
    * Frame is not wrapped here, so it must be below the sum of the durations.
    */
   fa getFrameOverride(int sequence, int frame, fa replacement, int dx, int dy) {
      short layerStart = this.sequenceRanges[sequence + sequence];
      if(this.sequenceRanges[sequence + sequence + 1] <= 0) {
         return null;
      } else {
         int cell = 0;
         int layer = layerStart;
         short cellCount = 0;

         // Subtracts durations until frame goes negative; with durations 2 and 3, frame 3 becomes
         // 1 and then -2, so the second layer is used.
         while(frame >= 0) {
            short duration = this.layerRecords[layer];
            cell = this.layerRecords[layer + 1];
            cellCount = this.layerRecords[layer + 2];
            frame -= duration;
            layer += 3;
         }

         if(cellCount == 0) {
            return null;
         } else {
            if(cellCount != 1) {
               GameController.traceSave("layersLen != 1");
            }

            short imageId = this.cellRecords[cell + 3];
            if(replacement != null) {
               // The replacement applies to every cell that shows this image id, and each call
               // shifts this cell's offsets by dx and dy again.
               this.images[imageId] = replacement;
               this.cellRecords[cell + 0] += dx;
               this.cellRecords[cell + 1] += dy;
               return null;
            } else if(this.images[imageId] != null) {
               return this.images[imageId];
            } else {
               // With no image for the id, fa.a is called with the held sheet and the id's clip
               // values each time.
               int clip = imageId << 2;
               return fa.a(this.cutImages[this.imageIndex[imageId]], this.clipRects[clip + 0], this.clipRects[clip + 1], this.clipRects[clip + 2], this.clipRects[clip + 3], 0);
            }
         }
      }
   }

   int getSequenceCount() {
      // Two shorts per sequence in sequenceRanges.
      return this.sequenceRanges.length >> 1;
   }

   void loadAll(int location) {
      this.loadPending(cacheEnabled, 0, 0, false, location);
   }

   /**
    * Scales the x and y offsets of every cell, adding half the denominator to round: 15 at 2/3
    * gives (30+1)/3 = 10.
    */
   void rescaleHeights(int scaleNum, int scaleDen) {
      int half = scaleDen >> 1;

      for(int cell = 0; cell < this.cellRecords.length; cell += 4) {
         this.cellRecords[cell] = (short)((this.cellRecords[cell] * scaleNum + half) / scaleDen);
         this.cellRecords[cell + 1] = (short)((this.cellRecords[cell + 1] * scaleNum + half) / scaleDen);
      }

      GameController.tickLoading();
   }

   int getExtraCount(int sequence) {
      return this.extraIndex[sequence + sequence + 1];
   }

   // True if any pixel but the last has an alpha below 224.
   static boolean hasOpaqueEdge(int[] pixels) {
      // Scans from the end and returns on the first hit; arrays of zero or one pixel give false.
      for(int index = pixels.length - 1; index > 0; --index) {
         if(pixels[index - 1] >>> 24 < 224) {
            return true;
         }
      }

      return false;
   }

   boolean drawFrame(fq g, int sequence, int x, int y, int frame, int anchor) {
      return this.drawSequence(g, null, sequence, x, y, frame, anchor);
   }

   int getBottom(int sequence) {
      return this.bounds[sequence][3];
   }

   int getLeft(int sequence) {
      return this.bounds[sequence][0];
   }

   /**
    * Without the PNG reader and without a filter, fa.a gets an external stream when one opens,
    * otherwise the path itself. Otherwise the whole file is read, passed through decodeChunks,
    * tried with ImageDecoder when enabled and then with fa.a. A missing file gives null, which
    * makes loadImageWithFallback try ".jpg".
    */
   private static fa decodeImage(String path, ColorFilter filter, int location) {
      DataInputStream data = null;
      InputStream input = null;

      try {
         fa image;
         if(!pngEnabled && filter == null) {
            if(location > 0) {
               input = Main.openExternalResource(path);
               if(input != null) {
                  return fa.a(input);
               }
            }

            return fa.a(path);
         }

         if(location > 0) {
            input = Main.openExternalResource(path);
         } else {
            input = Main.openResource(path);
         }

         if(input == null) {
            return null;
         }

         data = new DataInputStream(input);
         byte[] bytes = decodeChunks(CommonUtils.readAll(data), filter);
         if(pngEnabled) {
            image = ImageDecoder.decodeImage(bytes);
            GameController.traceSave(new StringBuilder().append("pngreader ").append(path).append(image != null?" ok":" FAIL").toString());
         } else {
            image = null;
         }

         if(image == null) {
            image = fa.a(bytes, 0, bytes.length);
         }

         return image;
      } catch (IOException e) {
         return null;
      } finally {
         // Errors while closing are ignored so they cannot replace the result.
         try {
            if(data != null) {
               data.close();
            }

            if(input != null) {
               input.close();
            }
         } catch (Exception e) {
         }
      }
   }

   static void restoreClip(fq g) {
      g.a(savedClipX, savedClipY, savedClipW, savedClipH);
   }

   /**
    * Each pass sweeps every row forward and backward, then every column downward and upward, so
    * each pixel mixes with neighbours on both sides; more passes spread the blur further.
    */
   static void blurPixels(int[] pixels, int width, int height, int passes) {
      while(passes > 0) {
         --passes;
         int offset = 0;

         for(int row = 0; row < height; ++row) {
            halfBlendLine(pixels, offset, 1, width);
            halfBlendLine(pixels, offset + (width - 1), -1, width);
            offset += width;
         }

         offset = 0;

         for(int col = 0; col < width; ++col) {
            halfBlendLine(pixels, offset, width, height);
            // The upward sweep starts at this column's pixel in the last row, width*(height-1) +
            // offset.
            halfBlendLine(pixels, width * height + offset - width, -width, height);
            ++offset;
         }
      }

   }

   /**
    * Truncates toward zero, so 7 at 2/3 becomes 4; null rows are skipped.
    */
   private void scaleBounds(short[] values, int scaleNum, int scaleDen) {
      if(values != null) {
         for(int index = 0; index < values.length; ++index) {
            values[index] = (short)(values[index] * scaleNum / scaleDen);
         }
      }

   }

   // Visits the cells of the frames in [fromFrame, toFrame), growing rect and/or marking images as needed.
   private void walkCells(int sequence, int fromFrame, int toFrame, short[] rect, boolean mark) {
      short layerStart = this.sequenceRanges[sequence + sequence];
      int frameCount = this.sequenceRanges[sequence + sequence + 1];
      if(frameCount > 0) {
         // toFrame caps the walk; passing Integer.MAX_VALUE covers the whole sequence.
         if(toFrame <= frameCount) {
            frameCount = toFrame;
         }

         int layer = layerStart;
         int frame = 0;

         while(frame < frameCount) {
            short duration = this.layerRecords[layer];
            int cell = this.layerRecords[layer + 1];
            short cellCount = this.layerRecords[layer + 2];
            layer += 3;
            // Uses the frame a layer starts on, so a layer that begins before fromFrame is skipped
            // even if it covers it: with durations 2, 2, 2 and fromFrame 3, only the layer
            // starting at 4 is visited.
            boolean inRange = frame >= fromFrame && frame < frameCount;
            frame += duration;
            if(inRange) {
               while(cellCount-- > 0) {
                  short cellX = this.cellRecords[cell];
                  short cellY = this.cellRecords[cell + 1];
                  short transform = this.cellRecords[cell + 2];
                  short imageId = this.cellRecords[cell + 3];
                  cell += 4;
                  if(rect != null) {
                     int width;
                     int height;
                     // Size comes from a loaded image, else from the clip rectangle, else 0, in
                     // which case the cell adds only its offset point.
                     if(this.images[imageId] != null) {
                        width = this.images[imageId].c();
                        height = this.images[imageId].b();
                     } else if(this.clipRects != null) {
                        int clip = imageId << 2;
                        width = this.clipRects[clip + 2];
                        height = this.clipRects[clip + 3];
                     } else {
                        width = 0;
                        height = 0;
                     }

                     // Transform bit 4 swaps the width and height used for the rectangle.
                     if((transform & 4) != 0) {
                        int swap = width;
                        width = height;
                        height = swap;
                     }

                     // The growing rectangle is stored as shorts, so coordinates outside the short
                     // range wrap.
                     rect[0] = (short)Math.min(rect[0], cellX);
                     rect[1] = (short)Math.min(rect[1], cellY);
                     rect[2] = (short)Math.max(rect[2], cellX + width);
                     rect[3] = (short)Math.max(rect[3], cellY + height);
                  }

                  if(mark) {
                     if(this.loaded == null) {
                        this.loaded = new boolean[this.images.length];
                     }

                     this.loaded[imageId] = true;
                  }
               }
            }
         }
      }

   }

   int getWidth(int sequence) {
      return this.bounds[sequence][2] - this.bounds[sequence][0];
   }

   /**
    * Bit 4 puts the left edge at x, bit 8 the right edge and bit 1 the centre, tested in that
    * order; no bit leaves the sequence origin at x. With left -10 and right 31 and bit 1, -(21) >>
    * 1 gives -11, since the shift rounds down.
    */
   int getAnchorX(int sequence, int anchor) {
      return (anchor & 4) != 0?-this.bounds[sequence][0]:((anchor & 8) != 0?-this.bounds[sequence][2]:((anchor & 1) != 0?-(this.bounds[sequence][0] + this.bounds[sequence][2]) >> 1:0));
   }

   int getTop(int sequence) {
      return this.bounds[sequence][1];
   }

   boolean drawTo(TileScroller scroller, int sequence, int x, int y, int frame, int anchor) {
      return this.drawSequence(null, scroller, sequence, x, y, frame, anchor);
   }

   /**
    * A frame past the count wraps by modulo; a negative frame stays negative, the layer walk never
    * runs and no cell is drawn, yet the hit test result is still returned. Both g and scroller may
    * be given, and each receives every cell.
    */
   boolean drawSequence(fq g, TileScroller scroller, int sequence, int x, int y, int frame, int anchor) {
      x = x + this.getAnchorX(sequence, anchor);
      y = y + this.getAnchorY(sequence, anchor);
      short layerStart = this.sequenceRanges[sequence + sequence];
      short frameCount = this.sequenceRanges[sequence + sequence + 1];
      if(frameCount > 0) {
         if(frameCount == 1) {
            frame = 0;
         } else {
            frame %= frameCount;
         }

         int cell = 0;
         int layer = layerStart;
         int cellCount = 0;

         while(frame >= 0) {
            short duration = this.layerRecords[layer];
            cell = this.layerRecords[layer + 1];
            cellCount = this.layerRecords[layer + 2];
            frame -= duration;
            layer += 3;
         }

         while(cellCount-- > 0) {
            int cellX = this.cellRecords[cell];
            short cellY = this.cellRecords[cell + 1];
            short transform = this.cellRecords[cell + 2];
            short imageId = this.cellRecords[cell + 3];
            cell += 4;
            int drawTransform;
            if(flipped) {
               // Flipping XORs transform bit 2 on both paths.
               drawTransform = transform ^ 2;
            } else {
               drawTransform = transform;
            }

            // While sheets are held, each cell is drawn from its sheet with the id's clip values,
            // and the cell x offset is not mirrored on this path.
            if(this.cutImages != null) {
               int clip = imageId << 2;
               if(scroller != null) {
                  scroller.drawTileScaled(this.cutImages[this.imageIndex[imageId]], this.clipRects[clip + 0], this.clipRects[clip + 1], this.clipRects[clip + 2], this.clipRects[clip + 3], drawTransform, x + cellX, y + cellY, 20);
                  ++drawnCount;
               }

               if(g != null) {
                  g.a(this.cutImages[this.imageIndex[imageId]], this.clipRects[clip + 0], this.clipRects[clip + 1], this.clipRects[clip + 2], this.clipRects[clip + 3], drawTransform, x + cellX, y + cellY, 20);
                  ++drawnCount;
               }
            } else if(this.images[imageId] != null) {
               if(flipped) {
                  // Mirrors the offset about the origin using the image's c() value, so x 5 with
                  // c() 20 becomes -25.
                  cellX = -cellX - this.images[imageId].c();
               }

               if(scroller != null) {
                  // Transform 0 uses the shorter call with anchor 0; others pass the full image
                  // rectangle with the transform and anchor 20.
                  if(drawTransform == 0) {
                     scroller.drawTile(this.images[imageId], x + cellX, y + cellY, 0);
                  } else {
                     scroller.drawTileScaled(this.images[imageId], 0, 0, this.images[imageId].c(), this.images[imageId].b(), drawTransform, x + cellX, y + cellY, 20);
                  }

                  ++drawnCount;
               }

               if(g != null) {
                  if(drawTransform == 0) {
                     g.a(this.images[imageId], x + cellX, y + cellY, 0);
                  } else {
                     g.a(this.images[imageId], 0, 0, this.images[imageId].c(), this.images[imageId].b(), drawTransform, x + cellX, y + cellY, 20);
                  }

                  ++drawnCount;
               }
            }
         }

         // Returns whether the last input point falls inside the sequence's bounds at the anchored
         // position, widened by padding.
         return inBounds(this.getLeft(sequence) + x, this.getTop(sequence) + y, this.getWidth(sequence), this.getHeight(sequence));
      } else {
         return false;
      }
   }

   int getHeight(int sequence) {
      return this.bounds[sequence][3] - this.bounds[sequence][1];
   }

   int getAnchorY(int sequence, int anchor) {
      // Bit 16 puts the top at y, bit 32 the bottom and bit 2 the centre, mirroring getAnchorX.
      return (anchor & 16) != 0?-this.bounds[sequence][1]:((anchor & 32) != 0?-this.bounds[sequence][3]:((anchor & 2) != 0?-(this.bounds[sequence][1] + this.bounds[sequence][3]) >> 1:0));
   }

   /**
    * Min sides start at the largest short and max sides at the smallest, so the first cell sets
    * all four.
    */
   static void resetBounds(short[] rect) {
      rect[1] = rect[0] = '\u7fff';
      rect[3] = rect[2] = -32768;
   }

   static boolean inBounds(int x, int y, int width, int height) {
      return inRect(InputHandler.lastX, InputHandler.lastY, x, y, width, height, padding);
   }

   /**
    * The rectangle grows by margin on every side, and its right and bottom edges are exclusive: x
    * 10, width 20 and margin 2 accept 8 through 31.
    */
   static boolean inRect(int pointX, int pointY, int x, int y, int width, int height, int margin) {
      x -= margin;
      y -= margin;
      return pointX >= x && pointY >= y && pointX < x + (margin + margin + width) && pointY < y + (margin + margin + height);
   }

   /**
    * Shared by every instance through the static saveClip and restoreClip.
    */
   private static int savedClipX;
   private static int savedClipY;
   private static int savedClipW;
   private static int savedClipH;
}
