import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Constants, Runnable {
   private static int[] mapData;
   private static int[] tileData;
   private static String currentName;
   private static byte[] bit_table;
   private static short[] shortTable;
   private static byte[] levelBytes;
   private static byte[] objectBytes;
   private static Sprite2[] sprite2s;
   private static Sprite2 activeSprite2;
   static boolean needsRedraw;
   public static boolean flyCheat;
   private short[] shortBuffer;
   public static int[] counters;
   private static String statusText;
   private static boolean afterLoadGame;
   private static byte gameMode;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   private static Image[] upImages;
   public static Sprite[] upArrow;
   private static Sprite spotDude;
   private static byte[] inputGetString;
   public static GameData gameData;
   public static boolean floating;
   public static boolean hudVisible;
   public static boolean menuVisible;
   public static Sprite2[] sprites2b;
   private static String playerName;
   private static String[] paths;
   static short[][] shortTables;
   static boolean loaded;
   public static Sprite2 sprite_fred;
   public static Graphics currentGraphics = null;
   private static Graphics backGraphics = null;
   static boolean paused;
   private static int frameState;
   private static long lastTime;
   private static boolean repaintRequested;
   private static boolean inPaint;
   static int frameDelta;
   private static long previousTime;
   private static int accumulatedTime;
   private static int frameCount;
   private static GameCanvas instance;
   private static int pressedThisFrame;
   private static int pendingReleased;
   private static int heldThisFrame;
   private static int heldKeys;
   private static int nextPressed;
   private static int prevHeldKeys;
   private static int repeatTimer;
   private static Hashtable keyMap;
   private static Hashtable defaultKeyMap;
   private static Random random;
   private static int[] sampleBuffer;
   private static int[] recordsB;
   private static int[] arcTable;
   /**
    * Angles use 256 units per turn: 90 -> 64, 180 -> 128, 270 -> 192, 360 -> 256.
    */
   private static int quarterTurn = degreesToAngle(90);
   private static int halfTurn = degreesToAngle(180);
   private static int threeQuarterTurn = degreesToAngle(270);
   private static int fullTurn = degreesToAngle(360);
   /**
    * This is the rounded 8.8 value of 256/360: (131072 / 360 + 1) >> 1 = 182.
    */
   private static final int radiusScale = divideFixed(256, 360);
   private static String resourceName;
   private static InputStream code;
   private static int amount_read;
   private static short total_size;
   private static int[] block_offsets;
   private static short num_chunks;
   private static short[] chunk_starts;
   private static int current_chunk;
   static int chunkType;
   private static boolean chunkCompressed;
   private static byte[] compressedInput;
   private static int inputLength;
   private static long rangeSize;
   private static long code_stream;
   private static byte[] outputBuffer;
   private static int inputPos;
   private static short[] second_array;

   public final void paint(Graphics graphics) {
      // The inPaint flag stops reentrant paints.
      if (!paused && !inPaint) {
         inPaint = true;
         // Key latches are snapshotted for this frame and cleared. Events that arrive during the
         // frame are counted in the next one.
         pressedThisFrame = nextPressed;
         pendingReleased = prevHeldKeys;
         heldThisFrame = heldKeys;
         nextPressed = 0;
         prevHeldKeys = 0;
         long lastFrameTime = lastTime;
         if (repeatTimer > 0) {
            if (repeatTimer != Integer.MAX_VALUE) {
               repeatTimer -= frameDelta;
            }

            resetKeyState();
         }

         // The frame time is clamped to 0..1000 ms, so clock jumps and long stalls cannot produce
         // a huge step.
         if ((frameDelta = (int)((lastTime = System.currentTimeMillis()) - previousTime)) < 0) {
            frameDelta = 0;
         }

         if (frameDelta > 1000) {
            frameDelta = 1000;
         }

         previousTime = lastTime;
         accumulatedTime += frameDelta;
         int frameIndex = frameCount;
         int elapsedTime = accumulatedTime;
         ++frameCount;

         try {
            backGraphics = graphics;
            currentGraphics = graphics;
            this.updateAndRender();
         } catch (Exception e) {
            frameState = -1;
         }

         repaintRequested = false;
         inPaint = false;
      }
   }

   protected final void keyPressed(int keyCode) {
      // Unmapped keys map to action 0, so they set bit 0.
      int bit = 1 << getKeyMapping(keyCode);
      nextPressed |= bit;
      heldKeys |= bit;
   }

   protected final void keyReleased(int keyCode) {
      int bit = 1 << getKeyMapping(keyCode);
      prevHeldKeys |= bit;
      heldKeys &= ~bit;
   }

   private static void setKeyMapping(boolean useStick, int keyCode, int action) {
      Integer key = new Integer(keyCode);
      Integer existing = (Integer)keyMap.get(key);
      if (existing != null) {
         keyMap.remove(key);
      }

      keyMap.put(key, new Integer(action));
   }

   private static byte getKeyMapping(int keyCode) {
      // Negative key codes are folded onto positive ones, so both signs share the same mapping.
      if (keyCode < 0) {
         keyCode = -keyCode;
      }

      Integer key = new Integer(keyCode);
      Integer mapped;
      if ((mapped = (Integer)keyMap.get(key)) != null) {
         return mapped.byteValue();
      } else {
         return (mapped = (Integer)defaultKeyMap.get(key)) != null ? mapped.byteValue() : 0;
      }
   }

   public static void resetKeyState() {
      pressedThisFrame = 0;
      pendingReleased = 0;
      heldThisFrame = 0;
      heldKeys = 0;
      nextPressed = 0;
      prevHeldKeys = 0;
   }

   public static int highestJustPressed() {
      byte bit = 20;

      // Only action bits 0..19 are scanned, from highest to lowest.
      while(--bit >= 0) {
         if ((heldThisFrame & 1 << bit) != 0) {
            return bit;
         }
      }

      return -1;
   }

   public static boolean isJustPressed(int bit) {
      return (heldThisFrame & 1 << bit) != 0;
   }

   private static int highestHeld() {
      if (pressedThisFrame == 0) {
         return -1;
      } else {
         byte bit = 20;

         while(--bit >= 0) {
            if ((pressedThisFrame & 1 << bit) != 0) {
               return bit;
            }
         }

         return -1;
      }
   }

   public static int highestReleased() {
      if (pendingReleased == 0) {
         return -1;
      } else {
         byte bit = 20;

         while(--bit >= 0) {
            if ((pendingReleased & 1 << bit) != 0) {
               return bit;
            }
         }

         return -1;
      }
   }

   public static boolean isHeld(int bit) {
      return (pressedThisFrame & 1 << bit) != 0;
   }

   static void processPointerInput() {
   }

   static final int toFixed(int value) {
      return value << 8;
   }

   static final int fromFixed(int value) {
      // This rounds half up: 384 (1.5) -> 2.
      return value + 128 >> 8;
   }

   private static void seedRandom(long seed) {
      if (random == null) {
         random = new Random(seed);
      } else {
         random.setSeed(seed);
      }
   }

   static int randomRange(int min, int max) {
      if (max != min) {
         int next;
         if ((next = random.nextInt()) < 0) {
            next = -next;
         }

         // When max > min, the result is in [min, max). When they are equal, max is returned.
         return min + next % (max - min);
      }

      return max;
   }

   static final int degreesToAngle(int degrees) {
      return (degrees << 8) / 360;
   }

   static final int cosine(int angle) {
      return sine(quarterTurn - angle);
   }

   static int sine(int angle) {
      if (angle < 0) {
         angle = -angle;
      }

      int index;
      // Masking with fullTurn - 1 works because a full turn is 256. sampleBuffer is read only at
      // indices 0..64, one quarter wave, and the other quadrants are mirrored from it.
      if ((index = angle & fullTurn - 1) <= quarterTurn) {
         return sampleBuffer[index];
      } else if (index < halfTurn) {
         index = halfTurn - index;
         return -sampleBuffer[index];
      } else if (index <= threeQuarterTurn) {
         index -= halfTurn;
         return -sampleBuffer[index];
      } else {
         index = fullTurn - index;
         return sampleBuffer[index];
      }
   }

   private static int tangentFixed(int angle) {
      int sin;
      // The result is (cos << 8) / sin. A zero sine returns Integer.MAX_VALUE instead of dividing.
      if ((sin = sine(angle)) == 0) {
         return Integer.MAX_VALUE;
      } else {
         int cos = cosine(angle);
         return (cos << 8) / sin;
      }
   }

   /**
    * This is a linear search for the first angle in [from, to) whose tangentFixed bracket holds
    * the value. If none matches, it falls back to a boundary angle.
    */
   private static int findAngleForTangent(int from, int to, int tangent) {
      int angle = from;

      while(true) {
         if (angle >= to) {
            if (from == quarterTurn || to == quarterTurn) {
               return quarterTurn;
            }

            if (from == threeQuarterTurn || to == threeQuarterTurn) {
               return threeQuarterTurn;
            }

            return 0;
         }

         if (tangentFixed(angle) <= tangent && tangent < tangentFixed(angle + 1)) {
            break;
         }

         ++angle;
      }

      return angle;
   }

   static int atan2Fixed(int x, int y) {
      if (arcTable == null) {
         arcTable = new int[257];

         for(int n = 0; n < 257; ++n) {
            int[] table = arcTable;
            int ratio = n;
            int scale = 256;
            // scale is fixed at 256 and n is never negative, so only the first branch applies.
            // Entry n is 0 for n = 0, otherwise findAngleForTangent(0, quarterTurn, n).
            table[n] = 256 > 0 ? ratio > 0 ? findAngleForTangent(0, quarterTurn, (ratio << 8) / scale) : ratio == 0 ? 0 : findAngleForTangent(threeQuarterTurn, fullTurn, (ratio << 8) / scale)
                  : scale == 0 ? ratio > 0 ? quarterTurn : ratio == 0 ? 0 : threeQuarterTurn
                  : ratio > 0 ? findAngleForTangent(quarterTurn, halfTurn, (ratio << 8) / scale) : ratio == 0 ? halfTurn : findAngleForTangent(halfTurn, threeQuarterTurn, (ratio << 8) / scale);
         }
      }

      if (x == 0) {
         if (y > 0) {
            return quarterTurn;
         } else {
            return y == 0 ? 0 : threeQuarterTurn;
         }
      } else if (x > 0) {
         if (y >= 0) {
            // Each octant divides the smaller coordinate by the larger one, so the index stays
            // within 0..256. Example: x = y = 10 gives index 256.
            if (x >= y) {
               return arcTable[(y << 8) / x];
            } else {
               return quarterTurn - arcTable[(x << 8) / y];
            }
         } else {
            y = -y;
            if (x >= y) {
               return fullTurn - arcTable[(y << 8) / x];
            } else {
               return threeQuarterTurn + arcTable[(x << 8) / y];
            }
         }
      } else {
         x = -x;
         if (y >= 0) {
            if (x >= y) {
               return halfTurn - arcTable[(y << 8) / x];
            } else {
               return quarterTurn + arcTable[(x << 8) / y];
            }
         } else {
            y = -y;
            if (x >= y) {
               return halfTurn + arcTable[(y << 8) / x];
            } else {
               return threeQuarterTurn - arcTable[(x << 8) / y];
            }
         }
      }
   }

   /**
    * Each branch shifts the value into table range and shifts the result back by half as many
    * bits. This matches entries of about 16 * sqrt(index); for example, value 1024 returns
    * recordsB[64] >> 2.
    */
   static int roughSqrt(int value) {
      if (value >= 65536) {
         if (value >= 16777216) {
            if (value >= 268435456) {
               return value >= 1073741824 ? recordsB[value >> 24] << 8 : recordsB[value >> 22] << 7;
            } else if (value >= 67108864) {
               return recordsB[value >> 20] << 6;
            } else {
               return recordsB[value >> 18] << 5;
            }
         } else if (value >= 1048576) {
            if (value >= 4194304) {
               return recordsB[value >> 16] << 4;
            } else {
               return recordsB[value >> 14] << 3;
            }
         } else if (value >= 262144) {
            return recordsB[value >> 12] << 2;
         } else {
            return recordsB[value >> 10] << 1;
         }
      } else if (value >= 256) {
         if (value >= 4096) {
            if (value >= 16384) {
               return recordsB[value >> 8];
            } else {
               return recordsB[value >> 6] >> 1;
            }
         } else if (value >= 1024) {
            return recordsB[value >> 4] >> 2;
         } else {
            return recordsB[value >> 2] >> 3;
         }
      } else {
         // Negative inputs return 0.
         return value >= 0 ? recordsB[value] >> 4 : 0;
      }
   }

   private static int difference(int a, int b) {
      // The subtraction is done in long and then truncated, so it wraps the same way as int
      // subtraction.
      return (int)((long)a - (long)b);
   }

   private static int divideFixed(int numerator, int denominator) {
      // The quotient is computed at twice the scale and then halved with +1, which rounds to
      // nearest. Example: 256/360 gives 182.
      return (int)(((long)numerator << 8 << 1) / (long)denominator + 1L) >> 1;
   }

   /**
    * The argument is not used. The result is always (90 * 182 + 128) >> 8 = 64.
    */
   static final int rightAngleScale(int value) {
      return (int)((long)90 * (long)radiusScale + 128L >> 8);
   }

   static final int absValue(int value) {
      return Math.abs(value);
   }

   static final int maxValue(int a, int b) {
      return Math.max(a, b);
   }

   static final int minValue(int a, int b) {
      return Math.min(a, b);
   }

   static void loadResource(String name) {
      // The header is read only when the name changes. Its layout is a u16 total block count, a
      // u16 chunk count, then one u16 first-block index per chunk.
      if (resourceName == null || name.compareTo(resourceName) != 0) {
         closeStream();
         resourceName = name;
         code = openResource(name);
         total_size = (short)readUnsignedShort();
         chunk_starts = new short[num_chunks = (short)readUnsignedShort()];

         for(int n = 0; n < num_chunks; ++n) {
            chunk_starts[n] = (short)readUnsignedShort();
         }

         current_chunk = 0;
         loadBlockOffsets();
      }
   }

   private static InputStream openResource(String path) {
      GameCanvas owner = instance;
      return "".getClass().getResourceAsStream(path);
   }

   private static void loadBlockOffsets() {
      int count;
      // The last chunk runs up to total_size. Every other chunk ends where the next one starts.
      if (current_chunk == num_chunks - 1) {
         count = total_size - chunk_starts[current_chunk];
      } else {
         count = chunk_starts[current_chunk + 1] - chunk_starts[current_chunk];
      }

      block_offsets = new int[count + 1];

      for(int n = 0; n < count + 1; ++n) {
         // Each offset is a little-endian 32-bit value.
         block_offsets[n] = readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | ((readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24);
      }

   }

   static void closeStream() {
      if (code != null) {
         try {
            code.close();
         } catch (Exception e) {
         }

         code = null;
      }

      // A new stream starts at position 0, so the read counter is reset even when no stream was
      // open.
      amount_read = 0;
      System.gc();
   }

   private static int seekToPosition(int index) {
      int chunk;
      // This finds the last chunk whose first block index is not greater than index.
      for(chunk = num_chunks - 1; chunk >= 0 && chunk_starts[chunk] > index; --chunk) {
      }

      if (current_chunk != chunk) {
         current_chunk = chunk;
         closeStream();
         if (current_chunk == 0) {
            String name = resourceName;
            // resourceName is cleared so that loadResource cannot skip the reload for the same
            // name and will reread the header.
            resourceName = null;
            loadResource(name);
         } else {
            // Chunks after the first are stored in a separate resource named with a "." and the
            // chunk number.
            code = openResource(resourceName + "." + current_chunk);
            loadBlockOffsets();
         }
      } else if (code == null) {
         if (current_chunk == 0) {
            String name = resourceName;
            resourceName = null;
            loadResource(name);
         } else {
            code = openResource(resourceName + "." + current_chunk);
         }
      }

      // Block offsets are per chunk and have one extra entry, so a block's length is the next
      // offset minus its own.
      int block = index - chunk_starts[current_chunk];
      int offset = block_offsets[block];
      int length = block_offsets[block + 1] - block_offsets[block];
      int toSkip = offset;
      if (amount_read != toSkip) {
         // A stream only moves forward. To reach an earlier offset, the stream is reopened and the
         // full offset is skipped.
         if (amount_read > toSkip) {
            closeStream();
            if (current_chunk == 0) {
               code = openResource(resourceName);
            } else {
               code = openResource(resourceName + "." + current_chunk);
            }
         } else {
            toSkip -= amount_read;
         }

         skip(toSkip);
      }

      chunkCompressed = false;
      // The first byte of a non-empty block is its type, and the returned length does not include
      // it. A zero-length block reads nothing, and chunkType keeps its previous value.
      if (length > 0) {
         // a leading type byte of 127 or more marks a compressed block
         if ((chunkType = readUnsignedByte() & 255) >= 127) {
            chunkType -= 127;
            chunkCompressed = true;
         }

         --length;
      }

      return length;
   }

   static byte[] readChunk(int index) {
      int length = seekToPosition(index);
      byte[] result = null;
      if (chunkCompressed) {
         try {
            InputStream stream = code;
            int packedLength = length;
            // A compressed block starts with a 13-byte header. Only byte 0 (properties) and bytes
            // 5..8 (little-endian unpacked size) are used; the packed data is the block length
            // minus 13.
            byte[] header = new byte[13];
            byte[] packed = new byte[packedLength - 13];
            readFullyFrom(stream, header, 0, 13);
            readFullyFrom(stream, packed, 0, packedLength - 13);
            int[] properties = new int[5];

            for(int n = 0; n < 5; ++n) {
               properties[n] = header[n] & 255;
            }

            int unpackedSize = 0;

            for(int n = 0; n < 4; ++n) {
               unpackedSize += (header[n + 5] & 255) << (n << 3);
            }

            // LZMA-style properties: posBits * 45 + literalPosBits * 9 + literalContextBits
            int propertyByte = properties[0];
            int posBits = propertyByte / 45;
            int remainder = propertyByte % 45;
            int literalPosBits = remainder / 9;
            int literalContextBits = remainder % 9;
            // The probability model has 1846 fixed slots plus 768 literal slots per literal
            // context; with literalContextBits 3, literalPosBits 0 and posBits 2 (property byte
            // 93), that is 1846 + 768 * 8 = 7990 entries.
            int probabilityCount = 1846 + (768 << literalContextBits + literalPosBits);
            outputBuffer = new byte[unpackedSize];
            second_array = new short[probabilityCount];
            int outputLimit = unpackedSize;
            byte[] input = packed;
            int posStateBits = posBits;
            int literalPositionBits = literalPosBits;
            int contextBits = literalContextBits;
            int bufferBytes = probabilityCount << 1;
            int inputSize = input.length;
            int requiredCount = 1846 + (768 << contextBits + literalPositionBits);
            short[] probabilities = second_array;
            int state = 0;
            int prevWasMatch = 0;
            int prevByte = 0;
            int rep0 = 1;
            int rep1 = 1;
            int rep2 = 1;
            int rep3 = 1;
            int outPos = 0;
            int posStateMask = (1 << posStateBits) - 1;
            int literalPosMask = (1 << literalPositionBits) - 1;
            int reserved = 0;
            if (bufferBytes >= requiredCount << 1) {
               // Every probability starts at 1024, an even split on the range coder's 11-bit
               // scale.
               for(int n = 0; n < requiredCount; ++n) {
                  probabilities[n] = 1024;
               }

               int compressedLength = inputSize;
               byte[] compressedData = input;
               compressedInput = input;
               inputLength = compressedLength;
               inputPos = 0;
               code_stream = 0L;
               // The range coder starts with a full 32-bit range, and its code value is primed
               // from the first five input bytes.
               rangeSize = 4294967295L;

               for(int n = 0; n < 5; ++n) {
                  code_stream = code_stream << 8 | (long)nextRangeByte();
               }

               while(outPos < outputLimit) {
                  int posState = outPos & posStateMask;
                  // Probability index 0 + state * 16 + posState chooses between a literal and a
                  // match.
                  if (decodeBit(0 + (state << 4) + posState) == 0) {
                     // The literal table is chosen by the low output-position bits and the top
                     // contextBits bits of the previous byte.
                     int literalBase = 1846 + 768 * (((outPos & literalPosMask) << contextBits) + ((prevByte & 255) >> 8 - contextBits));
                     // After a literal, states 0..3 go to 0, 4..9 drop by 3 and 10..11 drop by 6.
                     if (state < 4) {
                        state = 0;
                     } else if (state < 10) {
                        state -= 3;
                     } else {
                        state -= 6;
                     }

                     // After a match, the literal is decoded against the byte at distance rep0.
                     // Once a decoded bit differs from that byte, the remaining bits use plain
                     // literal decoding.
                     if (prevWasMatch != 0) {
                        byte matchByte = outputBuffer[outPos - rep0];
                        int probBase = literalBase;
                        int symbol = 1;

                        do {
                           int matchBit = matchByte >> 7 & 1;
                           matchByte <<= 1;
                           int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
                           symbol = symbol << 1 | bit;
                           if (matchBit != bit) {
                              for(; symbol < 256; symbol = symbol << 1 | decodeBit(probBase + symbol)) {
                              }

                              break;
                           }
                        } while(symbol < 256);

                        prevByte = symbol & 255;
                        prevWasMatch = 0;
                     } else {
                        int probBase = literalBase;
                        int symbol = 1;

                        while((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {
                        }

                        prevByte = symbol & 255;
                     }

                     outputBuffer[outPos++] = (byte)prevByte;
                     continue;
                  }

                  prevWasMatch = 1;
                  int matchLength;
                  // Slots 192, 204, 216 and 228 select a repeated distance. When slot 240 gives 0,
                  // a single byte is copied from rep0 and no length is decoded.
                  if (decodeBit(state + 192) == 1) {
                     if (decodeBit(state + 204) == 0) {
                        if (decodeBit(240 + (state << 4) + posState) == 0) {
                           state = state < 7 ? 9 : 11;
                           prevByte = outputBuffer[outPos - rep0] & 255;
                           outputBuffer[outPos++] = (byte)prevByte;
                           continue;
                        }
                     } else {
                        // The chosen repeat distance moves to rep0, and the ones ahead of it shift
                        // down one place.
                        int distance;
                        if (decodeBit(state + 216) == 0) {
                           distance = rep1;
                        } else {
                           if (decodeBit(state + 228) == 0) {
                              distance = rep2;
                           } else {
                              distance = rep3;
                              rep3 = rep2;
                           }

                           rep2 = rep1;
                        }

                        rep1 = rep0;
                        rep0 = distance;
                     }

                     matchLength = decodeLength(1332, posState);
                     state = state < 7 ? 8 : 11;
                  } else {
                     // A new distance pushes the repeat history down, and rep3 is dropped.
                     rep3 = rep2;
                     rep2 = rep1;
                     rep1 = rep0;
                     state = state < 7 ? 7 : 10;
                     matchLength = decodeLength(818, posState);
                     int posSlot;
                     // The pos slot is chosen by the match length, capped at 3. Slots below 4 are
                     // the distance itself.
                     if ((posSlot = decodeBitTree(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6)) >= 4) {
                        int directBits = (posSlot >> 1) - 1;
                        int base = (2 | posSlot & 1) << directBits;
                        if (posSlot < 14) {
                           // Slots 4..13 take their low bits from a reverse bit tree based on the
                           // slot.
                           rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, directBits);
                        } else {
                           // For slot 14 and above, all but the lowest 4 low bits are read
                           // directly from the range coder without probabilities. The last 4 bits
                           // come from the align tree at 802.
                           int count = directBits - 4;
                           long range = rangeSize;
                           long codeValue = code_stream;
                           int bits = 0;

                           for(int n = count; n > 0; --n) {
                              range >>= 1;
                              bits <<= 1;
                              if (codeValue >= range) {
                                 codeValue -= range;
                                 bits |= 1;
                              }

                              if (range < 16777216L) {
                                 range <<= 8;
                                 codeValue = codeValue << 8 | (long)nextRangeByte();
                              }
                           }

                           rangeSize = range;
                           code_stream = codeValue;
                           rep0 = base + (bits << 4) + decodeReverseBitTree(802, 4);
                        }
                     } else {
                        rep0 = posSlot;
                     }

                     // rep0 holds distance + 1, so a decoded 0 copies the immediately preceding
                     // byte.
                     ++rep0;
                  }

                  // The shortest match is 2 bytes. The copy stops at outputLimit, so a final match
                  // that runs past the end is cut short.
                  matchLength += 2;

                  do {
                     prevByte = outputBuffer[outPos - rep0] & 255;
                     outputBuffer[outPos++] = (byte)prevByte;
                  } while(--matchLength > 0 && outPos < outputLimit);
               }
            }

            // The decoder buffers are released before the result is returned. If any exception
            // occurs, result stays null.
            second_array = null;
            compressedInput = null;
            System.gc();
            amount_read += length;
            result = outputBuffer;
            outputBuffer = null;
         } catch (Exception e) {
         }
      } else {
         readFully(result = new byte[length], 0, result.length);
      }

      return result;
   }
}
