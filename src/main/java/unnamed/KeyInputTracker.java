/*
 * Keeps a shared bitmask of held inputs plus two press flags, updated by static key press and
 * release calls and by pointer gestures. keyToMask turns each key code into a mask value. Pointer
 * positions fill history, and the fifth sample sets one directional bit chosen from the angle
 * between the first and last points, then clears the buffer. All state is static, and what reset
 * clears depends on Game.gameState.
 */
package unnamed;

public final class KeyInputTracker {

   /**
    * Bitmask of currently held inputs; key presses OR bits in and releases clear them.
    */
   public static int keyMask = 0;
   public static boolean repeatPress;
   public static boolean newPress;
   public static int pendingCount = 0;
   /**
    * Up to five pointer samples, with x in column 0 and y in column 1.
    */
   public static int[][] history = new int[5][2];
   private static short historySize = 0;


   /**
    * Clears the sample history and flags; the held mask survives only when Game.gameState
    * is 3.
    */
   public static void reset() {
      for(int i = 0; i < history.length; ++i) {
         history[i][1] = history[i][0] = 0;
      }

      historySize = 0;
      pendingCount = 0;
      if(Game.gameState != 3) {
         keyMask = 0;
      }

      newPress = repeatPress = false;
   }

   // Collects five pointer samples; once full, the direction from the first to the last sample selects a directional mask.
   public static boolean recordSample(int mouseX, int mouseY) {
      if(historySize >= 5) {
         reset();
      }

      // True only on the call that stores the fifth sample and so finishes a gesture.
      boolean gestureComplete = historySize == 4;
      history[historySize][0] = mouseX;
      history[historySize][1] = mouseY;
      ++historySize;
      if(historySize > 4) {
         // The angle runs from the newest point back to the first sample. For example, an angle of
         // 100 gives (145 / 90) % 4 = 1 and mask 1, and 350 gives 395 / 90 = 4, then 4 % 4 = 0 and
         // mask 8.
         int angle = MathUtil.angle(mouseX, mouseY, history[0][0], history[0][1]);
         // Round the angle to the nearest quarter turn.
         switch((angle + 45) / 90 % 4) {
         case 0:
            repeatPress = true;
            // Gesture directions assign the mask instead of ORing it, so any held keys are
            // replaced.
            keyMask = 8;
            break;
         case 1:
            repeatPress = true;
            keyMask = 1;
            break;
         case 2:
            repeatPress = true;
            keyMask = 4;
            break;
         case 3:
            repeatPress = true;
            keyMask = 2;
         }

         // reset then sets repeatPress back to false and, unless Game.gameState is 3, also clears
         // the mask just chosen.
         reset();
      }

      return gestureComplete;
   }

   public static void pressKey(int keyCode) {
      // ORing lets several keys count as held at once.
      keyMask |= keyToMask(keyCode);
      newPress = true;
   }

   /**
    * Unlike pressKey, sets repeatPress and leaves newPress alone.
    */
   public static void pressKeyLatched(int keyCode) {
      keyMask |= keyToMask(keyCode);
      repeatPress = true;
   }

   public static void releaseKey(int keyCode) {
      // Only this key's bit is removed, but both flags drop even if other keys are still held.
      keyMask &= ~keyToMask(keyCode);
      repeatPress = false;
      newPress = false;
   }

   // Maps a key code to its bit in the mask; unmapped codes are returned unchanged.
   private static int keyToMask(int keyCode) {
      byte[][] keyCodeTable = new byte[][]{{-1, -2, -3, -4, -5, -6, -7}, {-1, -6, -2, -5, -20, -21, -22}, {-1, -2, -3, -4, -5, -21, -22}, {1, 6, 2, 5, 20, 21, 22}};
      int bit = -1;

      // Only the first row is searched, and the matching column index becomes the bit, so a match
      // in column 3 returns 8.
      for(int col = 0; col < keyCodeTable[0].length; ++col) {
         if(keyCode == keyCodeTable[0][col]) {
            bit = col;
            break;
         }
      }

      if(bit != -1) {
         return 1 << bit;
      } else {
         // Each pair of case labels maps to the same mask value. Codes with no match come back
         // unchanged; for example, 60 returns 60.
         if(keyCode > 57) {
            switch(keyCode) {
            case 69:
            case 101:
               keyCode = 1024;
               break;
            case 72:
            case 104:
               keyCode = 131072;
               break;
            case 73:
            case 105:
               keyCode = 32768;
               break;
            case 74:
            case 106:
               keyCode = 262144;
               break;
            case 79:
            case 111:
               keyCode = 65536;
               break;
            case 80:
            case 112:
               keyCode = 128;
               break;
            case 81:
            case 113:
               keyCode = 256;
               break;
            case 82:
            case 114:
               keyCode = 2048;
               break;
            case 84:
            case 116:
               keyCode = 4096;
               break;
            case 85:
            case 117:
               keyCode = 16384;
               break;
            case 87:
            case 119:
               keyCode = 512;
               break;
            case 89:
            case 121:
               keyCode = 8192;
            }
         } else if(keyCode > 47) {
            // Digit keys '0'..'9' map to bits 7..16.
            keyCode = 1 << keyCode - 41;
         } else if(keyCode == 35) {
            keyCode = 131072;
         } else if(keyCode == 42) {
            keyCode = 262144;
         }

         return keyCode;
      }
   }
}
