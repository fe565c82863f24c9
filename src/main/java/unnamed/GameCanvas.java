/*
 * Runs the game as a MIDP canvas whose own thread calls updateFrame about every 75 ms, adding 50
 * to gameTime per tick, then repaints. Nearly all state is static and shared with Actor,
 * MenuWindow and GameScreen. gameState picks title or stage handling, pendingAction carries
 * multi-tick steps (10 map change, 11 after the player dies, 12 network wait, 13 download list),
 * and any open window suspends the world. Data comes through readResource, from a downloaded
 * record-store package or from a bundled pack file. Saves, settings and version markers live in
 * their own record stores, and scripts, combat and inventory are handled here too.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.MidletHolder;

public class GameCanvas extends GameScreen implements Runnable, CommandListener {
   /**
    * 24-bit RGB colors picked by the leading digit of style-4 text in drawText; only the digits 0
    * to 4 select one.
    */
   public static final int[] textColors;
   public static final short[] baseValues;
   /**
    * Three slots, as useItem fills them: 0 weapon (types below 21), 1 body (21 to 29), 2 feet (30
    * and up). Each holds a createItem array, or null when empty.
    */
   public static byte[][] equipment;
   /**
    * Resource names of the downloaded package; name i is stored in record i + 3 of "PIP_XYJ". Null
    * makes loadPackageIndex reread the list and makes readResource use only the bundled pack.
    */
   public static String[] packageEntries;
   public static final Random random;
   /**
    * Index 0 level, 1 max life, 2 max stamina, 3 attack, 4 defense, 5 agility, 6 experience, as
    * levelUp, usePotion and applyStatsToPlayer read them. Index 7 is set by initPlayer, and
    * savePlayerState saves all eight in order.
    */
   public static short[] playerStats;
   /**
    * Eighteen slots filled from index 0. removeItem and useItem close gaps by shifting later items
    * down, so the non-null entries stay contiguous and savePlayerState can write slots 0 to
    * countItems - 1.
    */
   public static byte[][] inventory;
   /**
    * Per-tile-id walk value read from "stage.r". tileCost returns it for free cells, and script op
    * -24 overwrites entries.
    */
   public static byte[] stageFlags;
   /**
    * Frames of the "stage" sprite indexed by tile id; enterMap nulls every frame the loaded map
    * never references.
    */
   public static Actor[] tileFrames;
   /**
    * Position in animatedTileFrames, advanced every 300 of game time.
    */
   public static int animatedTileIndex;
   public static Actor[] animatedTileFrames;
   /**
    * Map size in tiles; mapTiles is indexed [x][y].
    */
   public static short mapHeight;
   public static short mapWidth;
   public static String[] scriptStrings;
   public static String inputText;
   public static final byte[] armorRandom;
   public static final byte[] armorBase;
   public static int skillDamageBonus;
   public static boolean noClip;
   public static boolean exiting;
   public static boolean triggerLatched;
   public static boolean triggerTouched;
   public static final byte[] shoesRandom;
   public static final byte[] shoesBase;
   /**
    * Script being run. Bytes 0-1 hold the big-endian position where the next pass resumes, byte 2
    * the op-120 mark, byte 3 the counter for ops -6 and 122, and code starts at byte 4.
    */
   public static byte[] script;
   /**
    * Every script from "GCFC". saveGameState and loadGameState save and restore their 4-byte
    * headers in list order.
    */
   public static Vector scripts;
   private static Actor[] digitSprites;
   public static int splashFadeStep;
   public static int critBonus;
   /**
    * Dialog shown while pendingAction is 12; updateFrame closes it once a server message arrives.
    */
   public static MenuWindow pendingDialog;
   public static short[] downloadIds;
   public static boolean running;
   /**
    * 128 bit flags in four ints, addressed by setFlag, clearFlag and isFlagSet. Word 0 goes into
    * the game save and words 1 to 3 into the player save.
    */
   public static int[] flags;
   /**
    * Cleared by script op -28 and returned by op 18.
    */
   public static boolean scriptSignal = false;
   /**
    * Actor that script ops act on. runAllScripts resets it to the player before each script, and
    * op 6 replaces it.
    */
   public static Actor scriptActor;
   /**
    * Game time of the last attack or skill; 10000 later updateFrame marks the player idle.
    */
   public static long lastActionTime;
   public static Display display;
   /**
    * Open MenuWindows, painted in order so the last is on top. While any is open the world neither
    * advances nor repaints.
    */
   public static Vector windows;
   /**
    * 0 shows the splash and title, 1 runs a stage, and 2 makes both updateFrame and paintGame
    * return at once.
    */
   public static byte gameState;
   /**
    * Advances exactly 50 per tick rather than by wall time, so every duration measured against it
    * counts ticks: 1000 is 20 ticks.
    */
   public static long gameTime;
   public static Vector effects;
   public static int difficulty;
   public static int gameOverShown;
   public static Actor[] waveSprites;
   public static Actor itemSprite;
   public static Actor magicSprite;
   public static Actor npcSprite;
   public static Actor skillSprite;
   public static Actor arrowSprite;
   public static Actor buttonsSprite;
   public static Actor menuSprite;
   public static Actor logoImage;
   public static Actor[] redSparkSprites;
   public static Actor soulSprite;
   public static Actor sparkSprite;
   public static Actor splashImage;
   private static short[] resourceSizes;
   private static String[] resourceNames;
   /**
    * Pack index from openResourcePack: parallel arrays of entry name, byte offset and byte size.
    */
   private static int[] resourceOffsets;
   public static byte entryPoint;
   public static boolean blinkOn;
   public static boolean splashDone;
   public static boolean fading;
   public static final String[] itemNames;
   /**
    * Bitmask of held keys built from getGameAction values. Code that acts on a press clears its
    * bit so the press acts once.
    */
   public static int keyState;
   public static final byte[][] skillUnlockLevels;
   public static int splashStage;
   /**
    * Four levels that applyTrainingBonus turns into the bonus fields.
    */
   public static byte[] trainingLevels;
   public static final String[] trainingNames;
   public static final String[] trainingDescriptions;
   public static final String[] manualNames;
   public static short mapPixelHeight;
   public static short mapPixelWidth;
   /**
    * Tile ids indexed [x][y]; each must be a valid index into tileFrames and stageFlags.
    */
   public static byte[][] mapTiles;
   /**
    * Alternating entries: a byte array of (x, y, hits) triples, then the attacking Actor.
    * updateFrame resolves and removes each pair.
    */
   public static Vector pendingAttacks;
   /**
    * Rows of (cell x, cell y, target map, target entry point); standing on such a cell calls
    * requestMapChange.
    */
   public static byte[][] mapExits;
   /**
    * Cell coordinates where the player arrives, indexed by entryPoint.
    */
   public static byte[][] entryPoints;
   /**
    * Occupant of each cell, indexed [x][y], or null if free. tileCost treats an occupied cell as
    * blocked, and queued attacks find their targets here.
    */
   public static Actor[][] actorGrid;
   /**
    * Screen offset added to world pixel positions. It is zero or negative when the map is larger
    * than the 176x208 screen, and positive when a small map is centered.
    */
   public static short cameraX;
   public static short cameraY;
   public static boolean needsRedraw;
   public static boolean loading;
   /**
    * Bytes of the pack already consumed by resourceStream, so readResource can skip forward
    * without reopening.
    */
   private static int resourcePosition;
   public static byte selectedItem;
   public static boolean idle;
   private static String resourcePack;
   public static int shortcutSkill;
   public static int currentMap;
   public static Actor player;
   public static int shopType;
   /**
    * Rows of (tag, npc frame, cell x, cell y) from the map; rows with a negative tag get no actor
    * in rebuildActorGrid.
    */
   public static byte[][] npcData;
   public static boolean inputLocked;
   public static boolean secondLogoShown;
   public static TextField passwordField;
   public static Actor pointerImage;
   private static DataInputStream resourceStream;
   public static GameCanvas instance;
   public static int recoveryBonus;
   public static ChoiceGroup optionsGroup;
   /**
    * Option bits persisted by saveSettings. commandAction stops or restarts sound 0 from entry 0,
    * and the options form edits only entries 0 and 1.
    */
   public static boolean[] settings;
   public static byte[][] shopItems;
   public static byte[][] startItems;
   public static int tickCounter;
   public static byte scriptPrevState;
   public static byte[] skillLevels;
   public static final String[] skillDescriptions;
   public static final String[] skillNames;
   public static final byte[][] buddhaLightStats;
   public static final byte[][] shadowlessKickStats;
   public static final byte[][] tigerCraneStats;
   public static final byte[][] lionDanceStats;
   /**
    * Version byte from record 1 of "PIP_XYJ"; saveAndQuit and the first main-menu entry compare it
    * with saveVersion.
    */
   public static byte downloadedVersion;
   /**
    * Mirrors the byte stored in "XYJ_No".
    */
   public static byte saveVersion;
   public static int drainBonus;
   public static int stunBonus;
   public static final byte[] weaponRandom;
   public static final byte[] weaponBase;
   public static int fadeStep;
   /**
    * Read position inside script, advanced by every opcode as it takes its operands.
    */
   public static int scriptPos;
   /**
    * 0 none, 10 enter currentMap after a fade, 11 sequence after the player dies, 12 waiting for
    * an upload or download result, 13 show the download list next tick.
    */
   public static byte pendingAction;
   public static long transitionTime;
   /**
    * One per character slot of the map: three header values, then (type, quality, chance) triples
    * used by awardKill.
    */
   public static short[][] dropTables;
   public static Actor[] characterSprites;
   /**
    * Live actors updated each tick; their order decides which actor keeps a shared cell in
    * rebuildActorGrid.
    */
   public static Vector actors;
   /**
    * Countdown started by setQuestTimer; saveGameState stores its remaining time.
    */
   public static boolean timerActive;
   public static int timerDuration;
   public static long timerStart;
   public static long lastTileAnimTime;
   public static int animatedTileSlot;
   /**
    * Two tile ids whose frames alternate in tile slot animatedTiles[0]. enterStage replaces them
    * from "GWS".
    */
   public static byte[] animatedTiles;

   static {
      scripts = new Vector(10, 1);
      saveVersion = 1;
      downloadedVersion = 1;
      tickCounter = 0;
      animatedTiles = new byte[] {30, 31};
      startItems = new byte[][] {{2, 50, 4, 1}, {5, 50, 2, 1}};
      shopItems = new byte[6][];
      itemNames = new String[] {"\u67f4\u706b\u68cd", "\u6b62\u8840\u8349", "\u884c\u519b\u4e39", "\u91d1\u521b\u836f",
            "\u718a\u80c6", "\u8fd8\u9b42\u4e39", "\u5c0f\u8865\u4e38", "\u5927\u8865\u4e38", "\u51dd\u795e\u4e39",
            "\u8fd8\u7075\u6c34", "\u7075\u829d", "\u94c1\u5251", "\u65a9\u9a6c\u5251", "\u9752\u5cf0\u5251",
            "\u9f99\u6cc9\u5251", "\u4e03\u661f\u5251", "\u4e4c\u91d1\u5251", "\u7384\u94c1\u5251",
            "\u501a\u5929\u5251", "\u5929\u9619\u5251", "\u5e03\u8863", "\u7f57\u6c49\u888d", "\u8f6f\u85e4\u8863",
            "\u76ae\u8884", "\u864e\u76ae\u8884", "\u953b\u888d", "\u94f6\u4e1d\u888d", "\u592a\u6781\u888d",
            "\u91d1\u4e1d\u7532", "\u5e03\u978b", "\u7f57\u6c49\u978b", "\u85e4\u978b", "\u76ae\u9774",
            "\u864e\u76ae\u9774", "\u884c\u8005\u9774", "\u7389\u7f00\u9774", "\u8ffd\u98ce\u9774",
            "\u8e0f\u4e91\u9774"};
      textColors = new int[] {12019732, 0, 255, 13238524, 16711680};
      baseValues = new short[] {100, 100, 120, 150, 160};
      equipment = null;
      entryPoint = 0;
      triggerLatched = true;
      triggerTouched = false;
      noClip = false;
      packageEntries = null;
      playerStats = new short[8];
      // initPlayer scales base stats by difficulty / 4, so 4 is unscaled; the difficulty choice
      // window sets 6 or 4.
      difficulty = 4;
      // Equipment value tables indexed by (type - 11) % 9 in createItem. The value is the base
      // plus a roll of 1 to the random entry, so weapon index 3 gives 10 + 1..5.
      weaponBase = new byte[] {5, 7, 7, 10, 10, 15, 15, 20};
      weaponRandom = new byte[] {5, 5, 8, 5, 7, 5, 10, 5};
      armorBase = new byte[] {2, 3, 5, 5, 7, 9, 10, 15};
      armorRandom = new byte[] {3, 3, 3, 5, 5, 3, 5, 5};
      shoesBase = new byte[] {5, 6, 7, 8, 10, 10, 10, 15};
      shoesRandom = new byte[] {5, 5, 5, 5, 5, 6, 7, 5};
      // For each skill, the player levels at which it reaches skill level 1, 2 and 3; levelUp
      // checks the new level against each column.
      skillUnlockLevels = new byte[][] {{2, 4, 8}, {3, 5, 11}, {6, 7, 10}, {9, 12, 13}};
      manualNames = new String[] {"\u4e5d\u9633\u771f\u7ecf", "\u4e5d\u9634\u771f\u7ecf", "\u592a\u6781\u5fc3\u6cd5",
            "\u6613\u7b4b\u7ecf"};
      trainingNames = new String[] {"\u4f1a\u5fc3\u4e00\u51fb", "\u5438\u8840\u653b\u51fb", "\u81f4\u6655\u653b\u51fb",
            "\u52a0\u6062\u590d\u901f\u5ea6"};
      trainingDescriptions = new String[] {"\u6bcf\u7ea7+3%", "\u6bcf\u7ea7+3%", "\u6bcf\u7ea7+3%", "\u6bcf\u7ea7+10%"};
      skillDescriptions = new String[] {"\u653b\u51fb\u56db\u5468", "\u5168\u529b\u4e00\u8e22", "\u524d\u540e\u653b\u51fb",
            "\u6b63\u524d\u65b9\u65a9\u6740"};
      skillNames = new String[] {"\u4f5b\u5149\u666e\u7167", "\u65e0\u5f71\u811a", "\u864e\u9e64\u53cc\u884c",
            "\u9192\u72ee\u8e0f\u9752"};
      trainingLevels = new byte[4];
      skillLevels = new byte[4];
      critBonus = 0;
      drainBonus = 0;
      recoveryBonus = 0;
      stunBonus = 0;
      skillDamageBonus = 0;
      // Rows per skill level of {damage bonus, stamina cost}. useSkill takes the cost and sets the
      // bonus plus a roll up to half the cost.
      buddhaLightStats = new byte[][] {{30, 25}, {35, 35}, {50, 50}};
      shadowlessKickStats = new byte[][] {{30, 30}, {45, 30}, {60, 70}};
      tigerCraneStats = new byte[][] {{40, 50}, {45, 65}, {50, 70}};
      lionDanceStats = new byte[][] {{50, 70}, {60, 80}, {70, 90}};
      secondLogoShown = false;
      lastActionTime = 0L;
      digitSprites = new Actor[3];
      random = new Random(System.currentTimeMillis());
      // All options start on until loadSettings applies the stored bits.
      settings = new boolean[] {true, true, true};
      resourceStream = null;
      resourcePosition = 0;
      exiting = false;
   }

   /**
    * Builds the game in a fixed order. The pack index comes first because every readResource needs
    * it, then record stores are checked and repaired, common sprites load, the canvas is shown and
    * the loop thread starts. Any failure shows the error form with the free memory as its text.
    */
   public GameCanvas(MIDlet midlet) {
      instance = this;
      running = true;
      keyState = 0;
      try {
         openResourcePack("/1.png");
         setVolume(0, 100);
         display = Display.getDisplay(midlet);
         loadSettings();
         pendingAttacks = new Vector();
         needsRedraw = false;
         player = null;
         actors = new Vector();
         windows = new Vector();
         effects = new Vector();
         splashDone = false;
         fading = false;
         loading = false;
         gameState = 0;
         timerActive = false;
         inputLocked = false;
         logoImage = GameScreen.loadImage("ms_logo.p");
         splashStage = 0;
         // Creates "XYJ_No" holding the current saveVersion when it does not exist yet.
         loadSaveVersion("XYJ_No");
         try {
            // The "Version" store must hold {0, 85} in its first two bytes. Any other value, or a
            // missing store, wipes all saves and reinstalls the package stub.
            byte[] version = readRecord("Version", 1);
            if (version[0] != 0 || version[1] != 85) {
               resetSaves();
            }
         } catch (Exception e) {
            resetSaves();
         }
         // The index is read before initPackageStore: if reading fails, the store is deleted, and
         // initPackageStore then seeds a fresh one.
         loadPackageIndex();
         initPackageStore();
         loadCommonSprites();
         display.setCurrent(this);
         new Thread(this).start();
      } catch (Exception e) {
         showError("" + Runtime.getRuntime().freeMemory());
      }
   }

   /**
    * Resolves one melee hit. It rolls to hit on agility and level, rolls damage, applies the
    * equipment and training crit and drain effects, adds any pending skill bonus, and hands the
    * total to applyDamage. offsetY only shifts the floating number.
    */
   public static void attack(Actor attacker, Actor target, int offsetY) {
      // Targets at zero life are skipped, so queued multi-hit attacks stop hurting a dead actor.
      if (target.attributes[11] <= 0) {
         return;
      }
      // Same-team actors never hurt each other, and team 9, which rebuildActorGrid gives to map
      // npcs, is never hit.
      if (attacker.attributes[28] != target.attributes[28] && target.attributes[28] != 9) {
         if (rollHit(attacker.attributes[14], attacker.attributes[17], target.attributes[14], target.attributes[17])) {
            short damage = (short) rollDamage(attacker.attributes[15], attacker.attributes[17], target.attributes[16], target.attributes[17]);
            // Percent chance of a double-damage hit. roll(99, 1) yields 1 to 99, so a value of 3
            // succeeds on 3 of 99 outcomes.
            int critChance = 3;
            if (target == player) {
               // A quality-3 item in slot 1 or 2 (body or feet) removes the crit chance against
               // the player.
               for (int slot = 1; slot < 3; slot++) {
                  if (equipment[slot] != null && equipment[slot][2] == 3) {
                     critChance = 0;
                  }
               }
            } else if (attacker == player) {
               if (target.attributes[21] == 2) {
                  target.attributes[21] = 0;
               }
               // A quality-3 weapon raises the base crit to 5 before the training bonus
               // (trainingLevels[0] * 3) is added.
               if (equipment[0] != null && equipment[0][2] == 3) {
                  critChance = 5;
               }
               critChance += critBonus;
               // The drain percent is the lifesteal training bonus (trainingLevels[1] * 3), plus 10
               // with a quality-4 weapon.
               int drain = drainBonus;
               if (equipment[0] != null && equipment[0][2] == 4) {
                  drain += 10;
               }
               // The player drains that percent of the rolled damage, integer-divided and capped
               // at max life: 25 damage at 10 percent heals 2. This uses the damage before crit
               // doubling and the skill bonus.
               if (drain > 0) {
                  player.attributes[11] += damage * drain / 100;
                  if (player.attributes[11] > player.attributes[12]) {
                     player.attributes[11] = player.attributes[12];
                  }
               }
            }
            if (roll(99, (byte) 1) <= critChance) {
               damage = (short) (2 * damage);
            }
            // The skill bonus is spent on the first hit the player lands after useSkill; later
            // hits from the same queued skill get none.
            if (attacker == player) {
               damage += skillDamageBonus;
               skillDamageBonus = 0;
            }
            applyDamage(target, damage, offsetY);
         }
      }
   }

   // Sum of `count` rolls of a die with `sides` faces.
   public static int roll(int sides, byte count) {
      int total = 0;
      for (int i = 0; i < count; i++) {
         // Each die yields 1 to sides, so roll(6, 2) returns 2 to 12. sides must be positive,
         // since a zero divisor throws.
         total += Math.abs(random.nextInt()) % sides + 1;
      }
      return total;
   }

   /**
    * One game tick, in a fixed order. Triggers and scripts run first and can consume the tick,
    * then pending network and menu actions are polled. With no window open, either the fade, the
    * post-death wait, or input, regeneration, queued attacks, actors, tile animation, camera and
    * effects advance, or the splash does. Windows update last, and a synchronous repaint closes
    * the tick.
    */
   public static void updateFrame() throws Exception {
      // Fixed at 50 per tick regardless of elapsed wall time, so game-time waits scale with the
      // tick count.
      gameTime += 50L;
      if (gameState == 2) {
         return;
      }
      // Called even while a window is open; it returns false itself in that case.
      boolean triggered = checkTriggers();
      // Actor sets statusMessage when the transfer ends. Success starts a new game, and failure
      // replaces the wait dialog with the message.
      if (pendingAction == 12) {
         if (Actor.statusMessage != null) {
            if (Actor.levelDownloaded) {
               pendingDialog.close(true);
               pendingDialog = null;
               newGame();
            } else {
               pendingDialog.close(true);
               pendingDialog = MenuWindow.createDialog("\u670d\u52a1\u5668\u4fe1\u606f", Actor.statusMessage, -1);
               pendingAction = 0;
               loading = false;
            }
         } else if (Actor.awaitingResponse && isKeyDown(2048)) {
            clearKeyState(2048);
         }
      }
      if (pendingAction == 13) {
         showDownloadList(null);
         pendingAction = 0;
      }
      // A handled script or an open window skips the world this tick. needsRedraw is set only
      // here, so paintGame keeps the last world image meanwhile.
      if (windows.size() == 0 && !triggered) {
         needsRedraw = true;
         if (gameState != 0) {
            if (fading) {
               // The fade runs 16 ticks. Steps 0 to 15 draw the wipe, and the tick that pushes
               // fadeStep past 15 performs the queued map entry or arms the post-death timer.
               fadeStep++;
               if (fadeStep > 15) {
                  if (pendingAction == 10) {
                     enterMap(currentMap, true);
                     // The grid is built after enterMap has placed the player, so the player's new
                     // cell is occupied.
                     rebuildActorGrid();
                     pendingAction = 0;
                  } else if (pendingAction == 11) {
                     gameOverShown = 0;
                     transitionTime = gameTime;
                  }
                  fading = false;
               } else {
                  // Effects are cleared on every fade tick.
                  effects.removeAllElements();
                  instance.repaint();
                  instance.serviceRepaints();
               }
               return;
            }
            if (pendingAction == 11) {
               // Waits 1000 of game time (20 ticks) after the fade before unloading back to the
               // title.
               if (!fading && gameOverShown == 0 && gameTime - transitionTime >= 1000L) {
                  unloadGame();
                  inputLocked = false;
                  pendingAction = 0;
                  gameOverShown = 1;
                  return;
               }
            } else if (pendingAction == 10) {
               // Starts the fade now; the map loads when fadeStep passes 15.
               fading = true;
               fadeStep = 0;
            } else {
               // Bits 4 and 8 come from LEFT and RIGHT, bits 1 and 2 from UP and DOWN in
               // getGameAction; one direction per axis may act per tick.
               if (isKeyDown(4)) {
                  player.applyAction(4);
               } else if (isKeyDown(8)) {
                  player.applyAction(8);
               }
               if (isKeyDown(1)) {
                  player.applyAction(1);
               } else if (isKeyDown(2)) {
                  player.applyAction(2);
               } else if (isKeyDown(64)) {
                  // Bits 64 and 128 are the '1' and '3' keys. usePotion(true) works on life and
                  // false on stamina, once per press.
                  usePotion(true);
                  clearKeyState(64);
               } else if (isKeyDown(128)) {
                  usePotion(false);
                  clearKeyState(128);
               } else if (!isKeyDown(16) && !isKeyDown(4096)) {
                  if (isKeyDown(256) && shortcutSkill != 0) {
                     GameScreen.playTrack(3, 1);
                     idle = false;
                     lastActionTime = gameTime;
                     useSkill(shortcutSkill);
                     clearKeyState(256);
                  } else if (isKeyDown(512) && skillLevels[0] != 0) {
                     GameScreen.playTrack(3, 1);
                     idle = false;
                     lastActionTime = gameTime;
                     useSkill(1);
                     clearKeyState(512);
                  } else if (isKeyDown(8192) && skillLevels[1] != 0) {
                     GameScreen.playTrack(3, 1);
                     idle = false;
                     lastActionTime = gameTime;
                     useSkill(2);
                     clearKeyState(8192);
                  } else if (isKeyDown(48) && skillLevels[2] != 0) {
                     GameScreen.playTrack(3, 1);
                     idle = false;
                     lastActionTime = gameTime;
                     useSkill(3);
                     clearKeyState(48);
                  } else if (isKeyDown(16384) && skillLevels[3] != 0) {
                     GameScreen.playTrack(3, 1);
                     idle = false;
                     lastActionTime = gameTime;
                     useSkill(4);
                     clearKeyState(16384);
                  } else if (isKeyDown(1024)) {
                     MenuWindow menu = new MenuWindow((byte) 0, 8);
                     menu.setItems(currentItems());
                     menu.showAt((byte) 8, 0, 12, null, 0);
                     clearKeyState(1024);
                  }
               } else {
                  idle = false;
                  lastActionTime = gameTime;
                  player.applyAction(5);
                  clearKeyState(16);
                  clearKeyState(4096);
               }
            }
            // Life regeneration. gameTime / 25 grows by 2 per tick, so a step comes when it passes
            // a multiple of the period: with recoveryBonus 0 the period 400 comes every 200 ticks,
            // and recoveryBonus 10 gives period 365, every 182 or 183 ticks.
            if (gameTime / 25L % (400 - 350 * recoveryBonus / 100) < 2L && player.attributes[11] < playerStats[1]) {
               player.attributes[11]++;
               // A quality-3 body item doubles each regeneration step.
               if (equipment[1] != null && equipment[1][2] == 3) {
                  player.attributes[11]++;
               }
            }
            // Stamina uses the factor 300 instead of 350, and a quality-3 feet item doubles each
            // step.
            if (gameTime / 25L % (400 - 300 * recoveryBonus / 100) < 2L && player.attributes[13] < playerStats[2]) {
               player.attributes[13]++;
               if (equipment[2] != null && equipment[2][2] == 3) {
                  player.attributes[13]++;
               }
            }
            // Pending attacks are stored as (target cells, attacker) pairs.
            if (pendingAttacks.size() > 0) {
               // Each pair is removed after its triples are resolved. Hits land only on occupied
               // cells, the third value of a triple is how many times attack runs, and each
               // repeat's number is drawn 3 pixels higher.
               for (int i = 0; i < pendingAttacks.size();) {
                  byte[] targets = (byte[]) pendingAttacks.elementAt(i);
                  for (int j = 0; j < targets.length; j += 3) {
                     if (actorAt(targets[j], targets[j + 1]) != null) {
                        Actor attacker = (Actor) pendingAttacks.elementAt(i + 1);
                        for (int hit = 0; hit < targets[j + 2]; hit++) {
                           attack(attacker, actorGrid[targets[j]][targets[j + 1]], -3 * hit);
                        }
                     }
                  }
                  pendingAttacks.removeElementAt(i + 1);
                  pendingAttacks.removeElementAt(i);
               }
            }
            // After 10000 of game time (200 ticks) without an attack or skill, sound 0 is
            // restarted once; idle blocks a repeat until the next action.
            if (gameTime - lastActionTime > 10000L && !idle) {
               GameScreen.playTrack(0, -1);
               idle = true;
            }
            // Only decremented here; enterStage resets it to 0.
            tickCounter--;
            int count = actors.size();
            for (int i = 0; i < count; i++) {
               ((Actor) actors.elementAt(i)).update();
            }
            // Every 300 of game time the shared tile slot points at the next animated frame, so
            // every cell with that tile id changes at once.
            if (animatedTileFrames != null && gameTime - lastTileAnimTime >= 300L) {
               animatedTileIndex = (animatedTileIndex + 1) % animatedTileFrames.length;
               tileFrames[animatedTileSlot] = animatedTileFrames[animatedTileIndex];
               lastTileAnimTime = gameTime;
            }
            // Targets the player's center, 8 pixels into the 16-pixel tile; the camera eases
            // toward it through cameraStep.
            moveCamera(player.attributes[7] + 8, player.attributes[8] + 8);
            updateEffects();
         } else {
            updateSplash();
         }
      }
      // Iterating from the end keeps the index valid if an update removes that window from the
      // Vector. An exception shows the error form, which also stops the loop.
      for (int i = windows.size() - 1; i >= 0; i--) {
         try {
            ((MenuWindow) windows.elementAt(i)).update();
         } catch (Exception e) {
            showError("" + Runtime.getRuntime().freeMemory());
         }
      }
      // serviceRepaints blocks until paint finishes, so each tick's image is complete before the
      // next update.
      instance.repaint();
      instance.serviceRepaints();
   }

   /**
    * Gate for map exits and scripts. It returns true only when a script handled this pass, which
    * makes updateFrame skip the world.
    */
   public static boolean checkTriggers() throws Exception {
      if (inputLocked) {
         return false;
      }
      if (gameState != 1) {
         return false;
      }
      // State 3 is what applyDamage sets at zero life.
      if (player.attributes[21] == 3) {
         playerDied();
         return false;
      }
      if (windows.size() != 0) {
         return false;
      }
      // enterMap raises triggerLatched, so the exit cell the player arrives on cannot fire at
      // once. It is lowered only after a pass that touches no exit and handles no script, so the
      // player must step off and back on.
      triggerTouched = false;
      for (int i = 0; i < mapExits.length; i++) {
         if (player.attributes[19] == mapExits[i][0] && player.attributes[20] == mapExits[i][1]) {
            requestMapChange(mapExits[i][2], mapExits[i][3]);
         }
      }
      // A freshly requested exit, or any other pending action, skips the scripts for this tick.
      if (pendingAction != 0) {
         return false;
      }
      boolean handled = runAllScripts();
      if (!handled) {
         triggerLatched = triggerTouched;
      }
      return handled;
   }

   public static void paintGame(Graphics graphics) {
      if (gameState == 2) {
         return;
      }
      if (loading) {
         drawLoading(graphics);
         return;
      }
      if (needsRedraw) {
         needsRedraw = false;
         if (fading) {
            // On the last fade step the loading text covers the screen while enterMap runs, except
            // for pendingAction 11.
            if (fadeStep >= 15 && pendingAction != 11) {
               drawLoading(graphics);
            } else {
               // A black wipe of 4x4 cells over the full 176x208 screen.
               drawWipe(graphics, 0, fadeStep, 15, 0, null, 0, 0, 176, 208);
            }
            return;
         }
         if (gameState == 0) {
            drawSplash(graphics);
         } else {
            graphics.setClip(0, 0, 176, 208);
            // Maps smaller than the screen leave borders, which are cleared to black first.
            if (mapPixelWidth < 176 || mapPixelHeight < 208) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 176, 208);
            }
            drawWorld(graphics);
            graphics.setClip(0, 0, 176, 208);
            // With pendingAction 11 after the fade, the screen is black with centered text, and
            // effects are not drawn.
            if (pendingAction == 11 && !fading) {
               graphics.setClip(0, 0, 176, 208);
               graphics.setFont(GameScreen.secondaryFont);
               graphics.setColor(-16777216);
               graphics.fillRect(0, 0, 176, 208);
               int textY = 104 - GameScreen.secondaryFont.getHeight() / 2;
               graphics.setColor(-1);
               graphics.drawString("\u6e38\u620f\u7ed3\u675f", 88, textY, Graphics.TOP | Graphics.HCENTER);
            }
            for (int i = 0; i < effects.size() && pendingAction != 11; i++) {
               ((Actor) effects.elementAt(i)).render(graphics, cameraX, cameraY);
            }
         }
      }
      // Windows are drawn on every paint, over whatever the last world frame left.
      for (int i = 0; i < windows.size(); i++) {
         ((MenuWindow) windows.elementAt(i)).paint(graphics);
      }
   }

   // Stores a downloaded package as length-prefixed records.
   public static void installDownload(String storeName, byte[] data, int offset) throws Exception {
      // The old package and all three save stores are deleted before writing, and packageEntries
      // is cleared so the new index is read.
      deleteStore(storeName);
      deleteStore("savegame");
      deleteStore("saveusertmp");
      packageEntries = null;
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      try {
         // Records are a 2-byte length, then that many bytes, ended by a zero length. The
         // initPackageStore stub {0,1,1,0,2,0,0,0,0} yields record 1 = {1}, the version, and
         // record 2 = {0,0}, an index of zero names, then stops at the zero length.
         int length = Actor.combineBytes(data[offset], data[offset + 1]);
         do {
            store.addRecord(data, offset + 2, length);
            offset = offset + 2 + length;
            length = Actor.combineBytes(data[offset], data[offset + 1]);
         } while (length != 0);
      } finally {
         store.closeRecordStore();
      }
      // Byte 0 of record 1 is the package version; loadPackageIndex then rebuilds the name list
      // from record 2.
      downloadedVersion = readRecord("PIP_XYJ", 1)[0];
      loadPackageIndex();
      byte[] version = new byte[1];
      // saveVersion drops back to 1 and is stored, so it no longer exceeds a downloaded version of
      // 1 or more.
      saveVersion = 1;
      version[0] = 1;
      writeRecord("XYJ_No", version);
      // DLIST is now read through readResource, so a package listing "DLIST" supplies the new
      // download list.
      writeRecord("DLIST", readResource("DLIST"));
   }

   // Draws a 4x4 grid of growing (or shrinking) cells, filled with a color or clipped from an image.
   public static void drawWipe(Graphics graphics, int color, int step, int steps, int mode, Actor image, int x, int y, int width, int height) {
      int cellWidth;
      int cellHeight;
      if (image != null) {
         cellWidth = image.frameX_offset / 4 + 1;
         cellHeight = image.frameY_offset / 4 + 1;
      } else {
         cellWidth = width / 4 + 1;
         cellHeight = height / 4 + 1;
      }
      // Column col starts growing 2 steps after column col - 1 and reaches full size after range =
      // steps - 6 steps. With steps 15 the range is 9, column 0 is full at step 9, and column 3 at
      // step 15.
      int range = steps - 6;
      graphics.setColor(color);
      for (int col = 0; col < 4; col++) {
         int progress = step - col * 2;
         if (progress < 0) {
            progress = 0;
         }
         int h;
         int w;
         if (progress >= range) {
            h = cellHeight;
            w = cellWidth;
         } else {
            // For width 176, cellWidth is 45. At step 5, column 0 has progress 5, so w = 45 * 5 /
            // 9 = 25, inset (45 - 25) / 2 = 10 pixels to stay centered.
            w = cellWidth * progress / range;
            h = cellHeight * progress / range;
         }
         // Mode 1 inverts the size, so cells shrink instead of grow.
         if (mode == 1) {
            w = cellWidth - w;
            h = cellHeight - h;
         }
         int insetX = (cellWidth - w) / 2;
         int insetY = (cellHeight - h) / 2;
         int cellX = col * cellWidth + insetX + x;
         for (int row = 0; row < 4; row++) {
            int cellY = row * cellHeight + insetY + y;
            if (image == null) {
               graphics.fillRect(cellX, cellY, w, h);
            } else {
               // With an image, the whole image is painted through each cell's clip, so it shows
               // only inside the growing cells; the clip stays set afterwards.
               graphics.setClip(cellX, cellY, w, h);
               image.paint(graphics, x, y);
            }
         }
      }
   }

   public static void loadCommonSprites() throws Exception {
      loadPackageIndex();
      arrowSprite = Actor.loadActor("arrow");
      buttonsSprite = Actor.loadActor("buttons");
      menuSprite = Actor.loadActor("menu");
      pointerImage = GameScreen.loadImage("pointer.p");
      splashImage = GameScreen.loadImage("splash.p");
      GameScreen.initPlayers();
      // All three digit slots share the "chars" sprite, so every digit style of drawText looks the
      // same.
      digitSprites[0] = Actor.loadActor("chars");
      digitSprites[1] = digitSprites[0];
      digitSprites[2] = digitSprites[0];
   }

   /**
    * Reads record id (1-based) from an existing store. A missing store or record throws, which
    * callers use as the "no data" signal.
    */
   public static byte[] readRecord(String name, int id) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
         return store.getRecord(id);
      } finally {
         store.closeRecordStore();
      }
   }

   /**
    * Loads all scripts from "GCFC": a sequence of 2-byte lengths and script bodies, ended by a
    * zero length.
    */
   public static void loadScripts() throws Exception {
      scripts.removeAllElements();
      DataInputStream stream = dataStream(readResource("GCFC"));
      short length;
      while ((length = stream.readShort()) != 0) {
         // Four header bytes precede each body. Byte 1 = 4 makes the first resume position the
         // body's first byte, which runAllScripts reads as the top block's length.
         byte[] data = new byte[length + 4];
         stream.read(data, 4, length);
         data[1] = 4;
         scripts.addElement(data);
      }
      stream.close();
   }

   /**
    * Fills shopItems from "GSIS": one ignored byte, a count, then 4-byte entries whose bytes 0 and
    * 2 are the item type and quality.
    */
   public static void loadShopItems() throws Exception {
      DataInputStream stream = dataStream(readResource("GSIS"));
      stream.readByte();
      byte count = stream.readByte();
      shopItems = new byte[count][];
      for (int i = 0; i < count; i++) {
         byte type = stream.readByte();
         stream.readByte();
         byte quality = stream.readByte();
         stream.readByte();
         // Items are created at load time, so the random values of shop equipment are rolled once
         // per enterStage.
         shopItems[i] = createItem(type, quality);
      }
      stream.close();
   }

   /**
    * Reads the name list (a short count, then UTF names) from record 2 of "PIP_XYJ", only when
    * none is cached.
    */
   public static void loadPackageIndex() throws Exception {
      if (packageEntries == null) {
         try {
            DataInputStream stream = dataStream(readRecord("PIP_XYJ", 2));
            packageEntries = new String[stream.readShort()];
            for (int i = 0; i < packageEntries.length; i++) {
               packageEntries[i] = stream.readUTF();
            }
            stream.close();
            return;
         } catch (Exception e) {
            // A broken or missing index deletes the store and leaves packageEntries null, so
            // readResource serves everything from the bundled pack.
            deleteStore("PIP_XYJ");
            packageEntries = null;
         }
      }
   }

   public static void loadSaveVersion(String name) throws Exception {
      try {
         saveVersion = readRecord(name, 1)[0];
      } catch (RecordStoreException e) {
         // On first run or an unreadable store, the store is recreated holding the current
         // saveVersion.
         deleteStore(name);
         writeRecord(name, new byte[] {saveVersion});
      }
   }

   public static void initPackageStore() throws Exception {
      if (!storeExists("PIP_XYJ")) {
         // Seeds a package with version 1 and no resource names (see installDownload); installing
         // also deletes the save stores.
         installDownload("PIP_XYJ", new byte[] {0, 1, 1, 0, 2, 0, 0, 0, 0}, 0);
      }
      downloadedVersion = readRecord("PIP_XYJ", 1)[0];
   }

   public static boolean storeExists(String name) {
      try {
         RecordStore.openRecordStore(name, false).closeRecordStore();
         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   /**
    * Wipes every save and restores the version markers. "Version" is rewritten first with {0, 85}
    * so the constructor check passes next start, then "XYJ_No" and the package store are rebuilt
    * at version 1.
    */
   public static void resetSaves() throws Exception {
      deleteStore("savegame");
      deleteStore("saveuser");
      deleteStore("saveusertmp");
      deleteStore("Version");
      writeRecord("Version", new byte[] {0, 85});
      saveVersion = 1;
      downloadedVersion = 1;
      deleteStore("XYJ_No");
      loadSaveVersion("XYJ_No");
      deleteStore("PIP_XYJ");
      initPackageStore();
   }

   /**
    * The effect joins effects, where updateEffects ages it and removes it.
    */
   public static Actor spawnEffect(Actor sprite, int x, int y, int dx, int dy, int frames, int duration) {
      Actor effect = Actor.createSubActor(sprite, dx, dy, frames, duration, (byte) 0);
      effect.setPosition(x, y);
      effects.addElement(effect);
      return effect;
   }

   /**
    * Stacks types below 11 onto a slot of the same type while the combined count stays under 100;
    * otherwise the item takes the first empty slot. Equipment never stacks.
    */
   public static boolean addItem(byte[] item, byte[][] items) {
      for (int i = 0; i < items.length; i++) {
         if (items[i] != null && item[0] < 11 && (items[i][0] == item[0] && items[i][3] + item[3] < 100)) {
            items[i][3] += item[3];
            return true;
         }
      }
      for (int i = 0; i < items.length; i++) {
         if (items[i] == null) {
            items[i] = item;
            if (i == items.length - 1) {
               return false;
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Nothing happens when the pool is already full. Candidates are the three types starting at
    * firstType; found keeps the last inventory slot of each type, and the highest type present is
    * used.
    */
   public static void usePotion(boolean life) {
      byte[] found = {-1, -1, -1};
      int firstType = 1;
      if (life) {
         if (player.attributes[11] >= playerStats[1]) {
            return;
         }
      } else {
         if (player.attributes[13] >= playerStats[2]) {
            return;
         }
         firstType = 6;
      }
      for (byte i = 0; i < inventory.length; i++) {
         if (inventory[i] != null && inventory[i][0] >= firstType && inventory[i][0] < firstType + 3) {
            found[inventory[i][0] - firstType] = i;
         }
      }
      for (int i = 2; i >= 0; i--) {
         if (found[i] != -1) {
            MenuWindow.createDialog(null, useItem(found[i]), 1000);
            break;
         }
      }
   }

   /**
    * Recomputes attack, defense and agility from the base stats on each call, so repeated calls
    * never stack. Each slot adds its item value, and a quality-3 item adds 20 percent of the
    * matching base: attack 35 with a quality-3 weapon of value 12 gives 35 + 12 + 7 = 54.
    */
   public static void applyEquipment() {
      player.attributes[15] = playerStats[3];
      player.attributes[16] = playerStats[4];
      player.attributes[14] = playerStats[5];
      for (int slot = 0; slot < equipment.length; slot++) {
         if (equipment[slot] != null) {
            switch (slot) {
               case 0:
                  player.attributes[15] += equipment[slot][1];
                  if (equipment[slot][0] == 0) {
                     player.attributes[14] += 25;
                  }
                  break;
               case 1:
                  player.attributes[16] += equipment[slot][1];
                  break;
               case 2:
                  player.attributes[14] += equipment[slot][1];
                  break;
               default:
                  break;
            }
            switch (slot) {
               case 0:
                  if (equipment[slot][2] == 3) {
                     player.attributes[15] += playerStats[3] * 20 / 100;
                  }
                  break;
               case 1:
                  if (equipment[slot][2] == 3) {
                     player.attributes[16] += playerStats[4] * 20 / 100;
                  }
                  break;
               case 2:
                  if (equipment[slot][2] == 3) {
                     player.attributes[14] += playerStats[5] * 20 / 100;
                  }
                  break;
               default:
                  break;
            }
         }
      }
   }

   public static void updateEffects() {
      // Caps the list at 29 by dropping the oldest effects from the front.
      if (effects.size() > 30) {
         for (int size = effects.size(); size > 29; size--) {
            effects.removeElementAt(0);
         }
      }
      // Walks backwards so removing the current effect does not skip the next; an effect whose
      // attributes[0] is zero or below is removed.
      for (int i = effects.size() - 1; i >= 0; i--) {
         Actor effect = (Actor) effects.elementAt(i);
         effect.animate();
         if (effect.attributes[0] <= 0) {
            effects.removeElement(effect);
         }
      }
   }

   public static void clearKeyState(int key) {
      keyState &= ~key;
   }

   public static boolean isKeyDown(int key) {
      return (keyState & key) != 0;
   }

   public static void clearFlag(byte id) {
      // The id selects word id / 32 and bit id % 32: id 37 is bit 5 of flags[1]. Ids 0 to 127 fit
      // the four words.
      flags[id / 32] &= ~(1 << id % 32);
   }

   /**
    * Returns to the title. gameState 0 makes updateFrame run the splash logic again, still at
    * stage 2, map and sprite references are dropped, and the splash image is reloaded.
    */
   public static void unloadGame() throws Exception {
      gameState = 0;
      redSparkSprites = null;
      sparkSprite = null;
      soulSprite = null;
      itemSprite = null;
      characterSprites = null;
      tileFrames = null;
      animatedTileFrames = null;
      actors = null;
      pendingAttacks = null;
      npcData = null;
      actorGrid = null;
      mapExits = null;
      entryPoints = null;
      npcSprite = null;
      waveSprites = null;
      magicSprite = null;
      skillSprite = null;
      if (effects != null) {
         effects.removeAllElements();
      }
      splashImage = GameScreen.loadImage("splash.p");
   }

   public static void closeResourceStream() {
      try {
         if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Commands are told apart by priority: 4 exits the MIDlet, 0 returns to the canvas, 2 confirms
    * the options form, 3 confirms the password form.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (command.getPriority() == 4) {
         exiting = true;
         GameScreen.stopTrack(0);
         MidletHolder.midlet.notifyDestroyed();
      }
      if (command.getPriority() == 0) {
         display.setCurrent(this);
      } else if (command.getPriority() == 2) {
         saveSettings();
         // Sound 0 is stopped or restarted to match the new settings[0].
         if (!settings[0]) {
            stopMusic();
         } else {
            GameScreen.playTrack(0, -1);
         }
         display.setCurrent(this);
      } else if (command.getPriority() == 3) {
         inputText = "";
         if (passwordField != null) {
            inputText = passwordField.getString();
         }
         display.setCurrent(this);
         instance.repaint();
         instance.serviceRepaints();
         // An empty entry only returns to the canvas. Otherwise the download starts, and
         // pendingAction 12 makes updateFrame poll for the result.
         if (!inputText.equals("")) {
            loading = false;
            Actor.requestUserData(inputText);
            pendingAction = 12;
            pendingDialog = MenuWindow.createDialog("\u7cfb\u7edf\u4fe1\u606f", "\u4e0b\u8f7d\u4e2d,\u8bf7\u7a0d\u5019...", 3000000);
         }
      }
   }

   /**
    * Loads all scripts, then their strings from "GAL": an int count followed by UTF strings, which
    * scriptString reads with an offset of 32.
    */
   public static void loadScriptData(byte state) throws Exception {
      loadPackageIndex();
      loadScripts();
      DataInputStream stream = dataStream(readResource("GAL"));
      scriptStrings = new String[stream.readInt()];
      for (int i = 0; i < scriptStrings.length; i++) {
         scriptStrings[i] = stream.readUTF();
      }
      stream.close();
   }

   /**
    * Every failure, including a missing store, is ignored, so callers may delete unconditionally.
    */
   public static void deleteStore(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Throwable e) {
      }
   }

   /**
    * Styles 1 to 3 draw font text with a one-pixel black shadow under white, red or green text.
    * Style 4 draws colored text, and any other style draws only the digits of text with the digit
    * sprite, advancing by its frame width.
    */
   public static void drawText(Graphics graphics, String text, int x, int y, int style) {
      if (style == 1) {
         graphics.setFont(GameScreen.defaultFont);
         graphics.setColor(0);
         graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(16777215);
         graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
         return;
      }
      if (style == 2) {
         graphics.setFont(GameScreen.secondaryFont);
         graphics.setColor(0);
         graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(16711680);
         graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
         return;
      }
      if (style == 3) {
         graphics.setFont(GameScreen.secondaryFont);
         graphics.setColor(0);
         graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(65280);
         graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
         return;
      }
      if (style == 4) {
         // A leading digit selects the text color.
         graphics.setFont(GameScreen.secondaryFont);
         // "3abc" draws "abc" in textColors[3]. A first character outside '0' to '4' keeps the
         // whole text and draws it black.
         int colorIndex = text.charAt(0) - 48;
         int color = 0;
         if (colorIndex >= 0 && colorIndex < textColors.length) {
            text = text.substring(1);
            color = textColors[colorIndex];
         }
         graphics.setColor(color);
         graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
         return;
      }
      // Styles 5 and 6 select digit slots 1 and 2; non-digit characters are skipped without moving
      // x.
      if (style > 4) {
         style -= 4;
      }
      int length = text.length();
      for (int i = 0; i < length; i++) {
         int digit = text.charAt(i) - 48;
         if (digit >= 0 && digit <= 9) {
            digitSprites[style].setFrame(digit);
            digitSprites[style].render(graphics, x, y);
            x += digitSprites[style].getFrameWidth();
         }
      }
   }

   // Executes one script opcode at the current script position.
   public static boolean runScript(byte op) throws Exception {
      // Negative opcodes are actions that leave result true, except -15 and -1; positive ones are
      // tests returning a boolean. Each reads its operands from script at scriptPos, and an
      // unknown opcode returns true without consuming anything.
      boolean result = true;
      switch (op) {
         case -122:
            // Saves as the resume point the end of the block whose length byte sits at scriptPos
            // (the same end formula as case 1), then steps onto that block.
            writeScriptShort(scriptPos + script[scriptPos] + 1);
            scriptPos++;
            break;
         case -121:
            // Sets the resume point to the next two script bytes.
            script[0] = script[scriptPos++];
            script[1] = script[scriptPos++];
            break;
         case -120:
            writeScriptShort(scriptPos);
            break;
         case -115:
            noClip = !noClip;
            break;
         case -100:
            saveAndQuit();
            break;
         case -30:
            // Java evaluates the index before the value, so the first operand is the attribute
            // index and the second its new value.
            scriptActor.attributes[script[scriptPos++]] = script[scriptPos++];
            break;
         case -29:
            scriptActor.attributes[9] = scriptActor.attributes[10];
            break;
         case -28:
            scriptSignal = false;
            MenuWindow.createDialog("\u7cfb\u7edf\u4fe1\u606f", scriptString(script[scriptPos++]), -1).purpose = 10;
            break;
         case -27:
            GameScreen.playTrack(script[scriptPos++], 1);
            break;
         case -26:
            effects.removeAllElements();
            break;
         case -25: {
            // The operand times 50; only the floating text is produced here.
            int money = script[scriptPos++] * 50;
            showFloatingText("\u83b7\u5f97" + money + "\u4e24");
            break;
         }
         case -24:
            stageFlags[script[scriptPos++]] = script[scriptPos++];
            break;
         case -23:
            giveItem(script[scriptPos++], script[scriptPos++]);
            break;
         case -22:
            skillLevels[script[scriptPos++]] += script[scriptPos++];
            break;
         case -21:
            trainingLevels[script[scriptPos++]] += script[scriptPos++];
            break;
         case -20:
            playerStats[script[scriptPos++]] += script[scriptPos++];
            break;
         case -19:
            MenuWindow.openGridMenu(scriptActor.attributes[19], scriptActor.attributes[20]);
            break;
         case -18:
            playerStats[6] += expNeeded();
            levelUp();
            break;
         case -16:
            scriptActor.attributes[10] = script[scriptPos++];
            scriptActor.attributes[9] = scriptActor.attributes[10];
            break;
         case -15:
            // Returns the requestMapChange result, so inside a type-1 block a latched exit stops the
            // block.
            return requestMapChange(script[scriptPos++], script[scriptPos++]);
         case -13:
            actors.removeElement(scriptActor);
            // The grid cell is cleared only if this actor still owns it.
            if (actorGrid[scriptActor.attributes[19]][scriptActor.attributes[20]] == scriptActor) {
               actorGrid[scriptActor.attributes[19]][scriptActor.attributes[20]] = null;
            }
            break;
         case -12:
            MenuWindow.spawnShakeEffect(scriptActor, script[scriptPos++], script[scriptPos++]);
            break;
         case -11:
            scriptActor.attributes[11] = scriptActor.attributes[12];
            scriptActor.attributes[13] = scriptActor.attributes[27];
            break;
         case -10:
            MenuWindow.spawnFlyingSprite(scriptActor, script[scriptPos++], script[scriptPos++], script[scriptPos++], script[scriptPos++], script[scriptPos++]);
            break;
         case -9: {
            Actor label = Actor.createText(scriptString(script[scriptPos++]), 0, 0, 0, 500, (byte) 5, 3);
            label.setPosition(scriptActor.attributes[7] - GameScreen.secondaryFont.stringWidth(label.text) / 2 + 8, scriptActor.attributes[8] - scriptActor.getFrameHeight() - 3);
            effects.addElement(label);
            break;
         }
         case -8:
            clearFlag(script[scriptPos++]);
            break;
         case -7:
            setFlag(script[scriptPos++]);
            break;
         case -6:
            script[3] = script[scriptPos++];
            break;
         case -5:
            MenuWindow.openGridMenu(script[scriptPos++], script[scriptPos++]);
            break;
         case -4:
            // The second operand is a duration in tens, passed minus one: 10 becomes 99.
            MenuWindow.createDialog(null, scriptString(script[scriptPos++]), script[scriptPos++] * 10 - 1);
            break;
         case -3:
            MenuWindow.createTextPanel(scriptString(script[scriptPos++]), script[scriptPos++], script[scriptPos++]);
            break;
         case -1:
            // Ends a type-1 block as a failure.
            return false;
         case 1:
         case 3: {
            // Block: 1 runs until a step fails, 3 runs until a step succeeds.
            int end = 1 + scriptPos + Actor.combineBytes((byte) 0, script[scriptPos]);
            scriptPos++;
            // The block length is the byte after the opcode. For bytes {1, 4, 20, 5, -7, 6} the
            // end lies 6 past the opcode. Op 20 tests flag 5; if clear, the block stops and
            // returns false, otherwise op -7 sets flag 6 and the block returns true.
            while (scriptPos < end) {
               result = runScript(script[scriptPos++]);
               if (result && op == 3 || !result && op == 1) {
                  break;
               }
            }
            // Jumps to the end even after an early break, so unread steps and their operands are
            // skipped.
            scriptPos = end;
            break;
         }
         case 2:
            return !runScript(script[scriptPos++]);
         case 5:
            return script[scriptPos++] == currentMap;
         case 6:
            // scriptActor is overwritten even on failure, becoming null.
            return (scriptActor = findActor(script[scriptPos++], -1, (byte) -1, script[scriptPos++])) != null;
         case 10:
            return isKeyDown(1 << script[scriptPos++]);
         case 11:
            // True only when no key bit at all is held.
            return keyState == 0;
         case 12:
            return checkAdjacent(scriptActor);
         case 13:
            return findActor(-1, -1, (byte) 1, (byte) -1) == null;
         case 14:
            scriptPos += 2;
            // Both operands are read back after advancing, so scriptPos moves past them whatever
            // the result.
            return scriptActor.attributes[19] == script[scriptPos - 2] && scriptActor.attributes[20] == script[scriptPos - 1];
         case 15:
            // The threshold is the operand times 10: 5 tests life below 50.
            return scriptActor.attributes[11] < script[scriptPos++] * 10;
         case 16:
            return scriptActor.attributes[13] < script[scriptPos++] * 10;
         case 17:
            scriptPos += 2;
            // True when scriptActor is within one cell of the given cell, diagonals included.
            return Math.abs(script[scriptPos - 2] - scriptActor.attributes[19]) <= 1 && Math.abs(script[scriptPos - 1] - scriptActor.attributes[20]) <= 1;
         case 18:
            return scriptSignal;
         case 20:
            return isFlagSet(script[scriptPos++]);
         case 120:
            // Edge detector. runAllScripts moved last pass's mark into scriptPrevState and cleared
            // byte 2, so this is true only on the first of consecutive passes that reach it.
            script[2] = 1;
            return scriptPrevState != 1;
         case 121:
            // roll gives 1 to 100, so operand 30 succeeds on 1 to 29, that is 29 percent.
            return roll(100, (byte) 1) < script[scriptPos++];
         case 122:
            // Counter in header byte 3, loaded by op -6. Each pass decrements it and succeeds, so
            // op -6 with 3 lets this pass three times.
            if (script[3] > 0) {
               script[3]--;
               return true;
            }
            return false;
         default:
            break;
      }
      return result;
   }

   /**
    * Runs each script as a type-1 block from its saved resume point, with the player as
    * scriptActor. The first script that succeeds ends the pass, so later scripts wait for a tick
    * where earlier ones fail.
    */
   public static boolean runAllScripts() throws Exception {
      boolean handled = false;
      for (int i = 0; i < scripts.size(); i++) {
         scriptActor = player;
         script = (byte[]) scripts.elementAt(i);
         scriptPrevState = script[2];
         script[2] = 0;
         scriptPos = Actor.combineBytes(script[0], script[1]);
         if (handled = runScript((byte) 1)) {
            break;
         }
      }
      // Both are cleared so nothing outside a pass acts on a stale script.
      script = null;
      scriptActor = null;
      return handled;
   }

   private static void giveItem(int type, int quality) {
      byte[] item = createItem(type, quality);
      // itemName starts with the quality digit, which substring(1) drops from the message.
      showFloatingText("\u83b7\u5f97" + itemName(item).substring(1));
      if (!addItem(item, inventory)) {
         MenuWindow.createDialog(null, "\u7269\u54c1\u5df2\u6ee1", 1000);
      }
   }

   /**
    * Advances the title sequence one tick at a time. Stage 0 reveals a logo and stage 1 covers it
    * with white; the first pass through stage 1 loads a second logo and loops back to stage 0.
    * Stage 2 reveals the splash image and waits for a key.
    */
   public static void updateSplash() {
      switch (splashStage) {
         case 0:
            if (fadeStep < 15) {
               fadeStep++;
            }
            // Stage 0 lasts until game time 1500 (30 ticks), whatever fadeStep reached.
            if (gameTime >= 1500L) {
               splashStage = 1;
               splashDone = true;
               fadeStep = 0;
            }
            break;
         case 1:
            if (fadeStep >= 15) {
               GameScreen.playTrack(0, 0);
               logoImage = null;
               System.gc();
               fadeStep = 0;
               if (!secondLogoShown) {
                  secondLogoShown = true;
                  try {
                     logoImage = GameScreen.loadImage("ms_logo1.p");
                  } catch (Exception e) {
                  }
                  splashStage = 0;
                  // Winding gameTime back replays stage 0. Stage 1 ends 16 ticks later at 2300,
                  // the clock drops to 300, and it needs 24 more ticks to reach 1500.
                  gameTime -= 2000L;
                  splashDone = false;
                  break;
               }
               splashStage++;
               break;
            }
            fadeStep++;
            break;
         case 2:
            if (fadeStep < 15) {
               fadeStep++;
               splashFadeStep++;
               break;
            }
            blinkOn = !blinkOn;
            // A key opens the main menu only after splashDone, which stage 0 sets. keyState is
            // cleared so the same press is not seen again.
            if (keyState != 0 && splashDone) {
               MenuWindow menu = new MenuWindow((byte) 0, 0);
               menu.setItems(mainMenu());
               menu.showAt((byte) 0, 88, 104, null, 16);
               keyState = 0;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Damage is attack minus defense, plus 1 to (level gap + 1), plus 1 to 5, and at least 1.
    * Attack 35 against defense 20 at levels 3 and 1 gives 17 to 23. A lower-level attacker has a
    * gap of 0, so that roll is exactly 1.
    */
   public static int rollDamage(short attack, short attackerLevel, short defense, short targetLevel) {
      int levelGap = attackerLevel - targetLevel;
      if (levelGap < 0) {
         levelGap = 0;
      }
      int damage = attack - defense + roll(levelGap + 1, (byte) 1) + roll(5, (byte) 1);
      if (damage <= 0) {
         damage = 1;
      }
      return damage;
   }

   public static DataInputStream dataStream(byte[] data) throws Exception {
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   public static void awardKill(Actor victim) {
      if (victim.attributes[28] != player.attributes[28]) {
         // Experience is full at a level gap of 1 or less, scaled by (6 - gap) / 5 for gaps 2 to
         // 5, and 1 beyond that, but never below the victim's level. Victim experience 50 at gap 4
         // gives 20.
         int levelGap = player.attributes[17] - victim.attributes[17];
         int exp;
         if (levelGap <= 1) {
            exp = victim.attributes[18];
         } else if (levelGap < 6) {
            exp = victim.attributes[18] * (6 - levelGap) / 5;
         } else {
            exp = 1;
         }
         if (exp < victim.attributes[17]) {
            exp = victim.attributes[17];
         }
         playerStats[6] += exp;
         // Drop entries are (type, quality, chance) triples after a 3-value header.
         short[] drops = dropTables[victim.typeId];
         // The roll is walked through the chances cumulatively. With chances 20 and 30, a roll of
         // 35 passes the first (35 > 20), leaves 15, and gives the second item; rolls above the
         // sum of all chances drop nothing.
         int chance = roll(100, (byte) 1);
         for (int i = 3; i < drops.length; i += 3) {
            if (chance <= drops[i + 2]) {
               giveItem(drops[i], drops[i + 1]);
               return;
            }
            chance -= drops[i + 2];
         }
      }
   }

   /**
    * Maps raw key codes to the bit values kept in keyState; the listed positive codes are the
    * characters '#', '*', '0', '1', '3', '7' and '9'. Other keys go through the MIDP game actions
    * UP, LEFT, RIGHT, DOWN and FIRE, and anything left becomes 4096.
    */
   public int getGameAction(int keyCode) {
      switch (keyCode) {
         case -7:
            return 2048;
         case -6:
            return 1024;
         case KEY_POUND:
            return 16384;
         case KEY_STAR:
            return 8192;
         case KEY_NUM0:
            return 32;
         case KEY_NUM1:
            return 64;
         case KEY_NUM3:
            return 128;
         case KEY_NUM7:
            return 256;
         case KEY_NUM9:
            return 512;
         default:
            switch (super.getGameAction(keyCode)) {
               case UP:
                  return 1;
               case LEFT:
                  return 4;
               case RIGHT:
                  return 8;
               case DOWN:
                  return 2;
               case FIRE:
                  return 16;
               default:
                  return 4096;
            }
      }
   }

   public static String scriptString(int id) {
      // Script string ids start at 32, so id 35 returns scriptStrings[3]. Ids past the end return
      // a "?: id" text.
      if (id - 32 < scriptStrings.length) {
         return scriptStrings[id - 32];
      }
      return "?: " + id;
   }

   public static InputStream openResource(String name) throws Exception {
      return new ByteArrayInputStream(readResource(name));
   }

   // Reads a named resource from the downloaded package or the bundled pack file.
   public static byte[] readResource(String name) throws Exception {
      // A name listed in the downloaded package wins; its data is record index + 3 of "PIP_XYJ".
      if (packageEntries != null) {
         for (int i = 0; i < packageEntries.length; i++) {
            if (name.equals(packageEntries[i])) {
               return readRecord("PIP_XYJ", i + 3);
            }
         }
      }
      for (int i = 0; i < resourceNames.length; i++) {
         if (name.equals(resourceNames[i])) {
            // The pack stream only moves forward. With 500 bytes consumed, an entry at offset 800
            // is reached by skipping 300, while one at offset 100 reopens the pack and skips 100.
            if (resourceStream != null && resourcePosition <= resourceOffsets[i]) {
               if (resourcePosition <= resourceOffsets[i]) {
                  resourceStream.skip(resourceOffsets[i] - resourcePosition);
               }
            } else {
               closeResourceStream();
               InputStream in = MidletHolder.midlet.getClass().getResourceAsStream(resourcePack);
               int attempt = 0;
               // getResourceAsStream is retried up to five times, with a collection request and a
               // 300 ms sleep between tries.
               for (; attempt < 5 && in == null; in = MidletHolder.midlet.getClass()
                     .getResourceAsStream(resourcePack), attempt++) {
                  System.gc();
                  sleep(300L);
               }
               resourceStream = new DataInputStream(in);
               resourceStream.skip(resourceOffsets[i]);
            }
            byte[] data = new byte[resourceSizes[i]];
            resourceStream.readFully(data);
            // Records the position after this entry so the next lookup can skip onward.
            resourcePosition = resourceOffsets[i] + resourceSizes[i];
            return data;
         }
      }
      // Unknown names return null, and callers that wrap the result in dataStream then throw.
      return null;
   }

   public static String itemName(byte[] item) {
      if (item == null) {
         return "\u7a7a\u767d";
      }
      // The quality digit prefixes the name: item {12, 9, 2, 1} gives "2" followed by
      // itemNames[12]. This is the same form as the color prefix that drawText style 4 reads.
      return "" + item[2] + itemNames[item[0]];
   }

   public static byte countItems(byte[][] items) {
      byte count = 0;
      for (int i = 0; i < items.length; i++) {
         if (items[i] != null) {
            count++;
         }
      }
      return count;
   }

   /**
    * Cells outside the map return null, so callers can probe neighbours without their own bounds
    * checks.
    */
   public static Actor actorAt(int x, int y) {
      if (x >= 0 && x < actorGrid.length) {
         if (y >= 0 && y < actorGrid[x].length) {
            return actorGrid[x][y];
         }
         return null;
      }
      return null;
   }

   public static String[] menu() {
      return new String[] {"\u4fdd\u5b58\u8fdb\u5ea6", "\u529f\u80fd\u9009\u9879", "\u5e2e\u52a9\u5173\u4e8e"};
   }

   /**
    * handleMenuInput dispatches on these exact strings, so the text must match there.
    */
   public static String[] mainMenu() {
      return new String[] {"\u521d\u6218\u6c5f\u6e56", "\u6e05\u9664\u8fdb\u5ea6", "\u518d\u6218\u6c5f\u6e56",
            "\u529f\u80fd\u8bbe\u7f6e", "\u5e2e\u52a9\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
   }

   /**
    * Returns -1 for cells outside the map or occupied by an actor, 1 for any free cell while
    * noClip is on, and otherwise the stageFlags entry of the tile.
    */
   public static byte tileCost(int x, int y) {
      if (x >= 0 && y >= 0 && x < mapTiles.length && y < mapTiles[x].length && actorGrid[x][y] == null) {
         if (noClip) {
            return 1;
         }
         return stageFlags[mapTiles[x][y]];
      }
      return -1;
   }

   /**
    * Standing within one cell of the team-1 actor tagged 62 or 61 sets shopType to 1 or 2 and
    * offers the two-entry shop menu. Otherwise the six-entry game menu is returned.
    */
   public static String[] currentItems() {
      if (checkAdjacent(findActor(-1, -1, (byte) 1, (byte) 62))) {
         shopType = 1;
         return new String[] {"\u4e70\u5165", "\u5356\u51fa"};
      }
      if (checkAdjacent(findActor(-1, -1, (byte) 1, (byte) 61))) {
         shopType = 2;
         return new String[] {"\u4e70\u5165", "\u5356\u51fa"};
      }
      return new String[] {"\u67e5\u770b\u5c5e\u6027", "\u4eba\u7269\u9053\u5177", "\u98de\u9e3f\u7edd\u6280",
            "\u5185\u529f\u5fc3\u6cd5", "\u529f\u80fd\u83dc\u5355", "\u56de\u4e3b\u83dc\u5355"};
   }

   /**
    * Each current value is paired with its base stat, so equipment bonuses show as the difference.
    */
   public static String[] statusLines(Actor actor) {
      return new String[] {"\u751f\u547d:" + actor.attributes[11] + "/" + playerStats[1],
            "\u4f53\u529b:" + actor.attributes[13] + "/" + playerStats[2],
            "\u7ecf\u9a8c:", " " + playerStats[6] + "/" + expNeeded(),
            "\u653b\u51fb:",
            " " + actor.attributes[15] + "/" + playerStats[3],
            "\u9632\u5fa1:",
            " " + actor.attributes[16] + "/" + playerStats[4],
            "\u654f\u6377:",
            " " + actor.attributes[14] + "/" + playerStats[5],
            "\u6b66\u5668:", itemName(equipment[0]), "\u8863\u670d:", itemName(equipment[1]), "\u978b\u5b50:", itemName(equipment[2])};
   }

   /**
    * For a map wider than the screen, puts x at the screen center (88) and clamps the offset to
    * the range 176 - size to 0. Size 320 with x 300 gives 88 - 300 = -212, clamped to -144.
    * Narrower maps are centered using mapPixelWidth.
    */
   public static int centerX(int x, short size) {
      int offset;
      if (size > 176) {
         offset = (short) (88 - x);
         if (offset > 0) {
            offset = 0;
         } else if (offset < 176 - size) {
            offset = (short) (176 - size);
         }
      } else {
         offset = (176 - mapPixelWidth) / 2;
      }
      return offset;
   }

   /**
    * Same rule vertically, with screen height 208 and center 104.
    */
   public static int centerY(int y, short size) {
      int offset;
      if (size > 208) {
         offset = (short) (104 - y);
         if (offset > 0) {
            offset = 0;
         } else if (offset < 208 - size) {
            offset = (short) (208 - size);
         }
      } else {
         offset = (208 - mapPixelHeight) / 2;
      }
      return offset;
   }

   /**
    * Queues a change to map and entry point through pendingAction 10 and returns true, unless the
    * arrival latch is still set. triggerTouched is recorded either way for checkTriggers.
    */
   public static boolean requestMapChange(byte map, byte entry) {
      triggerTouched = true;
      if (triggerLatched) {
         return false;
      }
      GameScreen.stopTrack(0);
      currentMap = map;
      entryPoint = entry;
      pendingAction = 10;
      transitionTime = gameTime;
      return true;
   }

   /**
    * Releases may be missed while hidden, so all held keys are forgotten.
    */
   public void hideNotify() {
      keyState = 0;
   }

   /**
    * Prepares stage-wide data before the first map. Flags are reset and scripts reloaded on every
    * call, but tile values, animated tile ids and shop stock load only on the switch from
    * gameState 0 to 1.
    */
   public static void enterStage() throws Exception {
      flags = new int[4];
      loadScriptData(gameState);
      stopMusic();
      if (gameState == 1) {
         return;
      }
      gameState = 1;
      entryPoint = 0;
      tickCounter = 0;
      timerActive = false;
      timerStart = 0L;
      // "stage.r" holds a short count, an ignored short, then count bytes of per-tile values.
      DataInputStream stream = dataStream(readResource("stage.r"));
      short count = stream.readShort();
      stream.readShort();
      stageFlags = new byte[count];
      for (byte i = 0; i < count; i++) {
         stageFlags[i] = stream.readByte();
      }
      stream.close();
      // The pack stream is closed after the bulk reads.
      closeResourceStream();
      animatedTiles = readResource("GWS");
      loadShopItems();
   }

   /**
    * Loads a map. It releases the previous map's data, reads tiles, character sprites with drop
    * tables, actors, exits, entry points and npcs in file order, places the player at entryPoint,
    * then loads the shared effect sprites. With spawnActors false the map's actor records are
    * skipped, because loadGameState recreates actors.
    */
   public static void enterMap(int map, boolean spawnActors) throws Exception {
      // Latches triggers, so an exit under the arrival cell waits until the player steps off.
      triggerLatched = true;
      characterSprites = null;
      tileFrames = null;
      animatedTileFrames = null;
      actors = new Vector();
      pendingAttacks = new Vector();
      npcData = null;
      actorGrid = null;
      mapExits = null;
      entryPoints = null;
      npcSprite = null;
      waveSprites = null;
      redSparkSprites = null;
      sparkSprite = null;
      soulSprite = null;
      itemSprite = null;
      if (player != null) {
         player.frames = null;
      }
      if (effects != null) {
         effects.removeAllElements();
      }
      mapTiles = null;
      // References are dropped and a collection requested before loading, so the old and new map
      // data are not both held during the load.
      System.gc();
      Thread.sleep(60L);
      DataInputStream stream = dataStream(readResource("map_" + map + ".m"));
      // Width and height are ints. Tiles follow column by column (x outer, y inner), one byte
      // each.
      mapWidth = (short) stream.readInt();
      mapHeight = (short) stream.readInt();
      mapTiles = new byte[mapWidth][mapHeight];
      for (short x = 0; x < mapWidth; x++) {
         for (short y = 0; y < mapHeight; y++) {
            mapTiles[x][y] = stream.readByte();
         }
      }
      tileFrames = Actor.loadActor("stage").frames;
      sleep(100L);
      animatedTileFrames = new Actor[2];
      animatedTileSlot = animatedTiles[0];
      for (int i = 0; i < animatedTileFrames.length; i++) {
         animatedTileFrames[i] = tileFrames[animatedTiles[i]];
      }
      // Drop tile frames the map never uses.
      boolean[] used = new boolean[tileFrames.length];
      for (short y = 0; y < mapHeight; y++) {
         for (short x = 0; x < mapWidth; x++) {
            // Every tile id must be below the number of stage frames, or this index throws.
            used[mapTiles[x][y]] = true;
         }
      }
      for (int i = 0; i < used.length; i++) {
         if (!used[i]) {
            tileFrames[i] = null;
         }
      }
      // Tiles are 16 pixels square.
      mapPixelWidth = (short) (mapWidth * 16);
      mapPixelHeight = (short) (mapHeight * 16);
      // An int n is followed by n * 4 bytes that this loader skips.
      stream.skip(stream.readInt() * 4);
      byte characterCount = stream.readByte();
      characterSprites = new Actor[characterCount];
      // Slot i of characterSprites and dropTables follows the sprite ids listed here; awardKill
      // indexes dropTables by victim.typeId.
      dropTables = new short[characterCount][];
      dropTables[0] = new short[] {5, 100, 110};
      for (int i = 0; i < characterSprites.length; i++) {
         byte spriteId = stream.readByte();
         characterSprites[i] = Actor.loadActor("c" + spriteId);
         if (spriteId > 0) {
            // "GUDS" holds a count, then 31-byte records: a sprite id and 15 shorts, three header
            // values and four drop triples. Records for other ids are skipped by their 30 data
            // bytes.
            DataInputStream drops = dataStream(readResource("GUDS"));
            byte dropCount = drops.readByte();
            for (int j = 1; j <= dropCount; j++) {
               if (spriteId == drops.readByte()) {
                  dropTables[i] = new short[] {drops.readShort(), drops.readShort(), drops.readShort(),
                        drops.readShort(), drops.readShort(), drops.readShort(), drops.readShort(),
                        drops.readShort(), drops.readShort(), drops.readShort(), drops.readShort(),
                        drops.readShort(), drops.readShort(), drops.readShort(), drops.readShort()};
               } else {
                  drops.skipBytes(30);
               }
            }
            drops.close();
         }
      }
      int actorCount = stream.readInt();
      // Each actor record is tag, type, team, pixel x and y (divided by 16 into cells), then 8
      // shorts.
      for (short i = 0; i < actorCount; i++) {
         byte tag = stream.readByte();
         byte type = stream.readByte();
         byte team = stream.readByte();
         short x = stream.readShort();
         short y = stream.readShort();
         if (!spawnActors) {
            for (int j = 0; j < 8; j++) {
               stream.readShort();
            }
         } else {
            Actor actor = Actor.spawnCharacter(type, team, x / 16, y / 16);
            actor.attributes[17] = stream.readShort();
            actor.attributes[11] = stream.readShort();
            actor.attributes[13] = stream.readShort();
            actor.attributes[15] = stream.readShort();
            actor.attributes[16] = stream.readShort();
            actor.attributes[14] = stream.readShort();
            actor.attributes[18] = stream.readShort();
            actor.attributes[22] = stream.readShort();
            // Max life and max stamina start equal to the loaded values. The tag goes into
            // attributes[25], where findActor matches it.
            actor.attributes[12] = actor.attributes[11];
            actor.attributes[27] = actor.attributes[13];
            actor.attributes[25] = tag;
         }
      }
      mapExits = new byte[stream.readByte()][4];
      for (int i = 0; i < mapExits.length; i++) {
         mapExits[i][0] = stream.readByte();
         mapExits[i][1] = stream.readByte();
         mapExits[i][2] = stream.readByte();
         mapExits[i][3] = stream.readByte();
      }
      entryPoints = new byte[stream.readByte()][2];
      for (int i = 0; i < entryPoints.length; i++) {
         entryPoints[i][0] = stream.readByte();
         entryPoints[i][1] = stream.readByte();
      }
      byte npcCount = stream.readByte();
      if (npcCount > 0) {
         npcSprite = Actor.loadActor("npc");
         // Counts how often each npc frame is used, so unused frames can be released below.
         int[] frameUse = new int[npcSprite.frames.length];
         npcData = new byte[npcCount][4];
         for (int i = 0; i < npcData.length; i++) {
            npcData[i][0] = stream.readByte();
            npcData[i][1] = stream.readByte();
            frameUse[npcData[i][1]]++;
            npcData[i][2] = stream.readByte();
            npcData[i][3] = stream.readByte();
         }
         for (int i = 0; i < frameUse.length; i++) {
            if (frameUse[i] == 0) {
               npcSprite.frames[i] = null;
            }
         }
      }
      // entryPoint must index a loaded entry point; requestMapChange or a script sets it.
      byte entryX = entryPoints[entryPoint][0];
      byte entryY = entryPoints[entryPoint][1];
      if (spawnActors) {
         // On first load the player comes from "saveuser", or spawns fresh. A surviving player
         // object keeps its stats, takes the frames of character slot 0, and moves to the entry
         // cell.
         if (player == null) {
            initPlayer("saveuser");
            applyStatsToPlayer();
         } else {
            player.frames = characterSprites[0].frames;
            actors.addElement(player);
            player.setPosition(entryX * 16, entryY * 16);
            player.attributes[19] = entryX;
            player.attributes[20] = entryY;
         }
      }
      stream.close();
      closeResourceStream();
      inputLocked = false;
      if (spawnActors) {
         centerCamera(player.attributes[7], player.attributes[8]);
      }
      GameScreen.playTrack(0, -1);
      waveSprites = new Actor[2];
      waveSprites[0] = Actor.loadActor("w1");
      waveSprites[1] = Actor.loadActor("w2");
      redSparkSprites = new Actor[4];
      redSparkSprites[0] = Actor.loadActor("redspark");
      redSparkSprites[1] = Actor.loadActor("redspark1");
      redSparkSprites[2] = Actor.loadActor("redspark2");
      redSparkSprites[3] = Actor.loadActor("redspark3");
      sparkSprite = Actor.loadActor("spark");
      soulSprite = Actor.loadActor("soul");
      itemSprite = Actor.loadActor("item");
   }

   /**
    * Resets base stats, inventory and equipment, then overrides them from the named store. A
    * missing or unreadable record spawns a new player at entry point 0, so entryPoints must
    * already be loaded.
    */
   public static void initPlayer(String storeName) {
      playerStats[0] = 1;
      // Stats scale by difficulty / 4: difficulty 6 gives life 150, stamina 90, attack 52, defense
      // 30 and agility 90, and difficulty 4 gives 100, 60, 35, 20 and 60.
      playerStats[1] = (short) (100 * difficulty / 4);
      playerStats[2] = (short) (60 * difficulty / 4);
      playerStats[3] = (short) (35 * difficulty / 4);
      playerStats[4] = (short) (20 * difficulty / 4);
      playerStats[5] = (short) (60 * difficulty / 4);
      playerStats[6] = 0;
      playerStats[7] = (short) (1 + difficulty - 4);
      inventory = new byte[18][];
      for (int i = 0; i < 18; i++) {
         inventory[i] = null;
      }
      // The count works out to 3 at difficulty 6 and 2 at difficulty 4, since difficulty / 8 is 0
      // for both.
      inventory[0] = new byte[] {2, 50, 4, (byte) (2 * (difficulty + difficulty / 8 * 8) / 4)};
      inventory[1] = new byte[] {11, 2, 1, 1};
      inventory[2] = new byte[] {21, 5, 1, 1};
      equipment = new byte[][] {{11, 1, 1, 1}, {21, 1, 1, 1}, {30, 1, 1, 1}};
      try {
         loadPlayerState(readRecord(storeName, 1));
      } catch (Exception e) {
         player = Actor.spawnCharacter((byte) 0, (byte) 0, entryPoints[0][0], entryPoints[0][1]);
      }
   }

   public static void rebuildActorGrid() {
      // Rebuilt from scratch. Actors are placed from the end of the list, so an earlier actor
      // overwrites a later one on a shared cell, and npcs are then spawned anew on team 9 from
      // npcData, over any actor in their cell.
      actorGrid = new Actor[mapTiles.length][mapTiles[0].length];
      for (int i = actors.size() - 1; i >= 0; i--) {
         Actor actor = (Actor) actors.elementAt(i);
         actorGrid[actor.attributes[19]][actor.attributes[20]] = actor;
      }
      if (npcData != null) {
         for (int i = npcData.length - 1; i >= 0; i--) {
            if (npcData[i][0] >= 0) {
               Actor npc = Actor.spawnNpc((byte) -1, (byte) 9, npcData[i][1], npcData[i][2], npcData[i][3]);
               npc.attributes[25] = npcData[i][0];
               actorGrid[npcData[i][2]][npcData[i][3]] = npc;
            }
         }
      }
   }

   public void keyPressed(int keyCode) {
      keyState |= getGameAction(keyCode);
   }

   public void keyReleased(int keyCode) {
      clearKeyState(getGameAction(keyCode));
   }

   /**
    * Applies at most one level per call, and only when experience covers expNeeded. Gains grow
    * with the old level: going from 3 to 4 adds 20 life, 10 stamina, 20 attack, 20 defense and 2
    * agility, while 1 to 2 adds nothing.
    */
   public static boolean levelUp() {
      int remaining = playerStats[6] - expNeeded();
      if (remaining < 0) {
         return false;
      }
      playerStats[6] = (short) remaining;
      playerStats[1] += (playerStats[0] - 1) * 10;
      playerStats[2] += (playerStats[0] - 1) * 5;
      playerStats[3] += (playerStats[0] - 1) * 10;
      playerStats[4] += (playerStats[0] - 1) * 10;
      playerStats[5] += playerStats[0] - 1;
      playerStats[7] += 0;
      playerStats[0]++;
      // Skill i gains level 1, 2 or 3 when the new level matches that column; reaching level 2
      // gives skill 0 level 1.
      for (int i = 0; i < skillUnlockLevels.length; i++) {
         if (playerStats[0] == skillUnlockLevels[i][0]) {
            skillLevels[i] = 1;
            MenuWindow.createDialog(null,
                  "\u9ec4\u98de\u9e3f\u5b66\u4f1a" + skillNames[i] + "\u4e00\u7ea7", 500);
         } else if (playerStats[0] == skillUnlockLevels[i][1]) {
            skillLevels[i] = 2;
            MenuWindow.createDialog(null,
                  "\u9ec4\u98de\u9e3f\u5b66\u4f1a" + skillNames[i] + "\u4e8c\u7ea7", 500);
         } else if (playerStats[0] == skillUnlockLevels[i][2]) {
            skillLevels[i] = 3;
            MenuWindow.createDialog(null,
                  "\u9ec4\u98de\u9e3f\u5b66\u4f1a" + skillNames[i] + "\u4e09\u7ea7", 500);
         }
      }
      applyStatsToPlayer();
      // Flag 0 is set on each level gained, so scripts can react through op 20.
      setFlag((byte) 0);
      return true;
   }

   /**
    * Reads the format written by saveGameState. It must run after enterStage, because it restores
    * the headers of the scripts already loaded, in list order.
    */
   public static void loadGameState(byte[] data) throws Exception {
      DataInputStream stream = dataStream(data);
      currentMap = stream.readByte();
      // The map's own actors are skipped; the saved actors follow instead, each a type byte then
      // attributes 7 to 28, until a type of -1.
      enterMap(currentMap, false);
      byte type;
      while ((type = stream.readByte()) != -1) {
         Actor actor = Actor.spawnCharacter(type, (byte) 0, 0, 0);
         for (int i = 7; i < 29; i++) {
            actor.attributes[i] = stream.readShort();
         }
      }
      flags[0] = stream.readInt();
      for (int i = 0; i < scripts.size(); i++) {
         stream.read((byte[]) scripts.elementAt(i), 0, 4);
      }
      // The saved remaining time becomes the duration, with start and gameTime both 0, so the
      // countdown continues where it was saved. The two trailing pad bytes are not read.
      timerStart = 0L;
      timerDuration = stream.readInt();
      timerActive = timerDuration > 0;
      gameTime = 0L;
      lastTileAnimTime = lastActionTime = 0L;
      stream.close();
      timerStart = 0L;
   }

   /**
    * Reads the format written by savePlayerState. equipment must already be a three-slot array
    * because its slots are filled in place, and the position is read in cells.
    */
   public static void loadPlayerState(byte[] data) throws Exception {
      DataInputStream stream = dataStream(data);
      for (int i = 0; i < playerStats.length; i++) {
         playerStats[i] = stream.readShort();
      }
      byte state = stream.readByte();
      short life = stream.readShort();
      short stamina = stream.readShort();
      player = Actor.spawnCharacter((byte) 0, (byte) 0, stream.readShort(), stream.readShort());
      player.attributes[21] = state;
      player.attributes[11] = life;
      player.attributes[13] = stamina;
      byte count = stream.readByte();
      inventory = new byte[18][];
      for (int i = 0; i < count; i++) {
         inventory[i] = new byte[4];
         stream.read(inventory[i]);
      }
      for (int i = 0; i < equipment.length; i++) {
         byte length = stream.readByte();
         if (length == 0) {
            equipment[i] = null;
         } else {
            equipment[i] = new byte[length];
            stream.read(equipment[i]);
         }
      }
      stream.read(trainingLevels);
      stream.read(skillLevels);
      shortcutSkill = stream.readByte();
      flags[1] = stream.readInt();
      flags[2] = stream.readInt();
      flags[3] = stream.readInt();
      stream.close();
      centerCamera(player.attributes[7], player.attributes[8]);
   }

   public static void drawLoading(Graphics graphics) {
      graphics.setFont(GameScreen.secondaryFont);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      graphics.setColor(16777215);
      graphics.drawString("\u8d44\u6599\u8bfb\u53d6\u4e2d...", 88, (208 - GameScreen.secondaryFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Moves the camera one eased step toward centering x, y. Returns true only when it was already
    * on target before this step.
    */
   public static boolean moveCamera(int x, int y) {
      int targetX = centerX(x, mapPixelWidth);
      int targetY = centerY(y, mapPixelHeight);
      int dx = targetX - cameraX;
      int dy = targetY - cameraY;
      cameraX += cameraStep(dx);
      cameraY += cameraStep(dy);
      if (dx == 0 && dy == 0) {
         return true;
      }
      return false;
   }

   /**
    * Moves a quarter of the distance, at least 1 and at most 8 pixels: a distance of 40 moves 8, a
    * distance of 6 moves 1.
    */
   public static int cameraStep(int delta) {
      int step = Math.abs(delta) / 4;
      if (step < 1) {
         step = 1;
      } else if (step > 8) {
         step = 8;
      }
      return Actor.signum(delta) * step;
   }

   /**
    * Snaps instead of easing, targeting the center of the 16-pixel tile at x, y.
    */
   public static void centerCamera(int x, int y) {
      cameraX = (short) centerX(x + 8, mapPixelWidth);
      cameraY = (short) centerY(y + 8, mapPixelHeight);
   }

   public static int textWidth(byte style, String text) {
      if (style == 1) {
         return GameScreen.defaultFont.stringWidth(text);
      }
      return digitSprites[0].getFrameWidth() * text.length();
   }

   /**
    * Level squared times 50: level 3 needs 450.
    */
   public static int expNeeded() {
      return playerStats[0] * playerStats[0] * 50;
   }

   /**
    * Starts a stage at map 1. The loading text is shown first through a synchronous repaint.
    * Because player is null, enterMap loads the player from "saveuser" if present (including
    * training levels), and the player is then forced onto entry point 0.
    */
   private static void newGame() throws Exception {
      trainingLevels = new byte[] {1, 0, 0, 0};
      skillLevels = new byte[4];
      player = null;
      splashImage = null;
      currentMap = 1;
      loading = true;
      instance.repaint();
      instance.serviceRepaints();
      enterStage();
      enterMap(currentMap, true);
      player.attributes[19] = entryPoints[0][0];
      player.attributes[20] = entryPoints[0][1];
      player.attributes[7] = (short) (entryPoints[0][0] * 16);
      player.attributes[8] = (short) (entryPoints[0][1] * 16);
      player.attributes[21] = 0;
      centerCamera(player.attributes[7], player.attributes[8]);
      rebuildActorGrid();
      loading = false;
      pendingAction = 0;
   }

   // Item layout: type, value, quality, count.
   public static byte[] createItem(int type, int quality) {
      // Count always starts at 1.
      byte[] item = new byte[4];
      item[0] = (byte) type;
      item[3] = 1;
      // Type 0 is fixed at value 100 and quality 3. Types 1 to 5 get 20 per type (quality 4), and
      // types 6 to 10 get 20 per step above 5 (quality 2).
      if (type == 0) {
         item[1] = 100;
         item[2] = 3;
      } else if (type < 6) {
         item[1] = (byte) (20 * type);
         item[2] = 4;
      } else if (type < 11) {
         item[1] = (byte) (20 * (type - 6 + 1));
         item[2] = 2;
      } else {
         // Equipment value is the table base plus a roll, at index (type - 11) % 9.
         int index = (type - 11) % 9;
         if (type < 21) {
            item[1] = (byte) (weaponBase[index] + roll(weaponRandom[index], (byte) 1));
         } else if (type < 30) {
            item[1] = (byte) (armorBase[index] + roll(armorRandom[index], (byte) 1));
         } else {
            item[1] = (byte) (shoesBase[index] + roll(shoesRandom[index], (byte) 1));
         }
         // Quality 0 keeps 51 to 60 percent, 2 gives 121 to 150 percent, 3 gives 201 to 250
         // percent, and other values leave it. A type-14 weapon (index 3) rolling 13 at quality 2
         // with a roll of 15 becomes 13 * 135 / 100 = 17.
         switch (quality) {
            case 0:
               item[1] = (byte) (item[1] * (50 + roll(10, (byte) 1)) / 100);
               break;
            case 2:
               item[1] = (byte) (item[1] * (120 + roll(30, (byte) 1)) / 100);
               break;
            case 3:
               item[1] = (byte) (item[1] * (200 + roll(50, (byte) 1)) / 100);
               break;
            default:
               break;
         }
         if (item[1] <= 0) {
            item[1] = 1;
         }
         item[2] = (byte) quality;
      }
      return item;
   }

   /**
    * Locks input and starts the fade with pendingAction 11. The player leaves the grid at once, so
    * queued attacks no longer find it.
    */
   public static void playerDied() {
      inputLocked = true;
      setQuestTimer(500);
      GameScreen.playTrack(1, 1);
      actorGrid[player.attributes[19]][player.attributes[20]] = null;
      effects.removeAllElements();
      fading = true;
      fadeStep = 0;
      pendingAction = 11;
   }

   public void paint(Graphics graphics) {
      // Nothing is drawn once exiting is set.
      if (exiting) {
         return;
      }
      paintScreen(graphics);
   }

   /**
    * Draws the visible tiles first, then the actors, cell by cell.
    */
   private static void drawWorld(Graphics graphics) {
      // Visible columns start at -cameraX / 16. At most 12 columns and 14 rows cover the 176x208
      // screen, with a partial tile at each edge.
      short firstCol = (short) (-cameraX / 16);
      short firstRow = (short) (-cameraY / 16);
      if (firstCol < 0) {
         firstCol = 0;
      }
      if (firstRow < 0) {
         firstRow = 0;
      }
      short lastCol = (short) (firstCol + 11);
      short lastRow = (short) (firstRow + 13);
      if (lastCol >= mapWidth) {
         lastCol = (short) (mapWidth - 1);
      }
      if (lastRow >= mapHeight) {
         lastRow = (short) (mapHeight - 1);
      }
      int startX;
      // With cameraX -37, drawing starts at column 2 and x = -37 % 16 = -5, the same as 2 * 16 -
      // 37. A non-negative camera is a centered small map drawn from its offset.
      if (cameraX < 0) {
         startX = cameraX % 16;
      } else {
         startX = cameraX;
      }
      int drawY;
      if (cameraY < 0) {
         drawY = cameraY % 16;
      } else {
         drawY = cameraY;
      }
      for (short row = firstRow; row <= lastRow; row++) {
         int drawX = startX;
         for (short col = firstCol; col <= lastCol; col++) {
            byte tile = mapTiles[col][row];
            tileFrames[tile].paint(graphics, drawX, drawY);
            drawX += 16;
         }
         drawY += 16;
      }
      // Actors get one extra row below the tiles; actors render 21 pixels above their cell, so one
      // just below the last drawn row can still reach the screen.
      if (lastRow < (short) (mapHeight - 1)) {
         lastRow++;
      }
      for (short row = firstRow; row <= lastRow; row++) {
         for (short col = firstCol; col <= lastCol; col++) {
            if (actorGrid[col][row] != null) {
               Actor actor = actorGrid[col][row];
               if (actor.attributes[21] == 3) {
                  // A dead player is left in place unless its attributes[22] is 1; any other dead
                  // actor becomes a soul effect here.
                  if (actor == player && actor.attributes[22] != 1) {
                     continue;
                  }
                  // Dead actors leave a rising soul and are removed.
                  Actor soul = Actor.createSubActor(soulSprite, 0, -2, 1, 300, (byte) 0);
                  soul.setPosition(actor.attributes[7] + (actor.getFrameWidth() - soul.getFrameWidth()) / 2, actor.attributes[8] - actor.getFrameHeight() / 2 + 3);
                  effects.addElement(soul);
                  actors.removeElement(actor);
                  actorGrid[col][row] = null;
               } else {
                  // Actors render 2 pixels left and 21 pixels up from their stored position.
                  actor.render(graphics, cameraX - 2, cameraY - 21);
               }
            }
         }
      }
   }

   /**
    * One line for the name, then one per effect, using the same type ranges as createItem and
    * useItem.
    */
   public static String[] itemDescription(byte[] item) {
      Vector lines = new Vector();
      lines.addElement(itemName(item));
      byte value = item[1];
      if (item[0] == 0) {
         lines.addElement("\u653b\u51fb+100");
         lines.addElement("\u654f\u6377+25");
         lines.addElement("20%\u6124\u51fb");
      } else if (item[0] < 6) {
         lines.addElement("\u547d+" + value);
      } else if (item[0] < 11) {
         lines.addElement("\u4f53+" + value);
      } else if (item[0] < 21) {
         lines.addElement("\u653b\u51fb+" + value);
         switch (item[2]) {
            case 3:
               lines.addElement("\u5f3a\u58ee+20%");
               lines.addElement("10%\u6124\u51fb");
               lines.addElement("\u5438\u884010%");
               break;
            case 4:
               lines.addElement("\u5438\u884010%");
               break;
            default:
               break;
         }
      } else if (item[0] < 30) {
         lines.addElement("\u9632\u5fa1+" + value);
         switch (item[2]) {
            case 3:
               lines.addElement("\u9632\u5fa1+20%");
               lines.addElement("\u56de\u4f53+50%");
               break;
            default:
               break;
         }
      } else {
         lines.addElement("\u654f\u6377+" + value);
         switch (item[2]) {
            case 3:
               lines.addElement("\u654f\u6377+20%");
               lines.addElement("\u56de\u5185+100%");
               break;
            default:
               break;
         }
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Types 1 to 5 give 3, 6 to 10 give 4, 11 to 20 give 0, 21 to 29 give 1, and 30 and up give 2;
    * for gear this equals the equipment slot number.
    */
   public static int itemCategory(byte[] item) {
      if (item[0] == 0) {
         return 1;
      }
      if (item[0] < 6) {
         return 3;
      }
      if (item[0] < 11) {
         return 4;
      }
      if (item[0] < 21) {
         return 0;
      }
      if (item[0] < 30) {
         return 1;
      }
      return 2;
   }

   /**
    * Greedy wrap. Each line grows one character at a time until the trimmed text exceeds maxWidth
    * or reaches a newline, then falls back to the last length that fit.
    */
   public static String[] wrapText(String text, int maxWidth, Font font) {
      Vector lines = new Vector();
      int lineStart = 0;
      int length = text.length();
      String line = null;
      do {
         int end = lineStart;
         int newline = text.indexOf(10, end);
         do {
            int previousEnd = end;
            String previousLine = line;
            end++;
            // A newline ends the line there and is consumed, so "ab\ncd" gives "ab" and "cd".
            if (newline > -1 && newline < end) {
               end = newline;
            }
            line = text.substring(lineStart, end).trim();
            if (font.stringWidth(line) > maxWidth) {
               // If a single character already exceeds maxWidth, it is taken alone, so the outer
               // loop still advances.
               if (previousEnd == lineStart) {
                  int cut = line.length() - 1;
                  while (true) {
                     if (cut <= 0) {
                        break;
                     }
                     String part = line.substring(0, cut);
                     if (font.stringWidth(part) <= maxWidth) {
                        end = previousEnd + cut;
                        line = part;
                        break;
                     }
                     cut--;
                  }
                  break;
               }
               end = previousEnd;
               line = previousLine;
               break;
            }
            if (end == newline) {
               end++;
               break;
            }
         } while (end < length);
         lines.addElement(line);
         lineStart = end;
      } while (lineStart < length);
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Stores the player to "saveuser" and raises saveVersion above downloadedVersion. The first
    * main-menu entry then returns to the title instead of starting, until installDownload resets
    * the version. Leaving to the title also opens the download list.
    */
   public static void saveAndQuit() throws Exception {
      writeRecord("saveuser", savePlayerState());
      if (downloadedVersion >= saveVersion) {
         saveVersion = (byte) (downloadedVersion + 1);
         writeRecord("XYJ_No", new byte[] {saveVersion});
      }
      exitToTitle();
   }

   /**
    * "DLIST" record 1 holds a short count, then (short id, UTF name) pairs. purpose 2 tells
    * handleMenuInput to treat a selection as downloadIds[index].
    */
   private static void showDownloadList(MenuWindow parent) throws Exception {
      MenuWindow list = new MenuWindow((byte) 0, 0);
      DataInputStream stream = dataStream(readRecord("DLIST", 1));
      short count = stream.readShort();
      String[] names = new String[count];
      downloadIds = new short[count];
      for (int i = 0; i < count; i++) {
         downloadIds[i] = stream.readShort();
         names[i] = stream.readUTF();
      }
      stream.close();
      list.setItems(names);
      list.showAt((byte) 0, 88, 104, parent, 16);
      list.purpose = 2;
   }

   // Reads the pack index: 12-byte name, offset and size per entry.
   public static void openResourcePack(String name) throws Exception {
      // Reopening the current pack does nothing.
      if (name.equals(resourcePack)) {
         return;
      }
      closeResourceStream();
      resourceNames = null;
      resourceOffsets = null;
      resourceSizes = null;
      resourcePosition = 0;
      resourcePack = name;
      InputStream in = MidletHolder.midlet.getClass().getResourceAsStream(name);
      DataInputStream stream = new DataInputStream(in);
      // The first short is the index size in bytes, 16 per entry, so 48 means 3 entries.
      int count = stream.readShort() / 16;
      resourceNames = new String[count];
      resourceOffsets = new int[count];
      resourceSizes = new short[count];
      byte[] nameBytes = new byte[12];
      for (int i = 0; i < count; i++) {
         stream.readFully(nameBytes);
         // trim strips padding characters at or below space. Offsets are read unsigned (up to
         // 65535) and sizes signed (up to 32767).
         resourceNames[i] = new String(nameBytes).trim();
         resourceOffsets[i] = stream.readShort() & 0xffff;
         resourceSizes[i] = stream.readShort();
      }
      stream.close();
   }

   public static void loadSettings() {
      try {
         byte[] data = readRecord("settings", 1);
         for (int i = 0; i < 3; i++) {
            // Bit i of the stored byte becomes settings[i]; a missing record leaves the defaults.
            settings[i] = (data[0] & 1 << i) != 0;
         }
         return;
      } catch (Exception e) {
      }
   }

   /**
    * Takes one from the stack count. At zero, the later slots shift down and the last becomes
    * null, keeping the array packed.
    */
   public static void removeItem(byte[][] items, byte index) {
      items[index][3]--;
      if (items[index][3] <= 0) {
         for (int i = index; i < items.length - 1; i++) {
            items[i] = items[i + 1];
         }
         items[items.length - 1] = null;
      }
   }

   /**
    * Frame loop that aims for one tick per 75 ms, sleeping the remainder. While the canvas is
    * hidden it polls every 15 ms without ticking, so game time stands still.
    */
   public void run() {
      try {
         while (running) {
            long start = System.currentTimeMillis();
            if (isShown()) {
               updateFrame();
               if (exiting) {
                  return;
               }
               int elapsed = (int) (System.currentTimeMillis() - start);
               if (elapsed < 75) {
                  sleep(75 - elapsed);
               }
            } else {
               sleep(15L);
            }
         }
      } catch (Exception e) {
         // Any exception ends the loop and shows the error form, except during an exit already
         // under way.
         if (exiting) {
            return;
         }
         e.printStackTrace();
         String detail = "" + "\n" + e;
         showError("\u7531\u4e8e\u8d44\u6e90\u4e0d\u8db3,\u8bf7\u9000\u51fa\u540e\u91cd\u65b0\u8fdb\u5165,\u8c22\u8c22\u3002\n" + detail);
      }
   }

   /**
    * Layout: map byte; for every actor except the player and type 5, a type byte and attributes 7
    * to 28; then -1; flags[0]; 4 header bytes per script; remaining timer or 0; and two zero
    * bytes.
    */
   public static byte[] saveGameState() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(currentMap);
      int count = actors.size();
      for (int i = 0; i < count; i++) {
         Actor actor = (Actor) actors.elementAt(i);
         if (actor != player && actor.typeId != 5) {
            out.writeByte(actor.typeId);
            for (int j = 7; j < 29; j++) {
               out.writeShort(actor.attributes[j]);
            }
         }
      }
      out.writeByte(-1);
      out.writeInt(flags[0]);
      for (int i = 0; i < scripts.size(); i++) {
         out.write((byte[]) scripts.elementAt(i), 0, 4);
      }
      int remaining = timerDuration - (int) (gameTime - timerStart);
      if (remaining > 0 && timerActive) {
         out.writeInt(remaining);
      } else {
         out.writeInt(0);
      }
      out.writeByte(0);
      out.writeByte(0);
      byte[] data = bytes.toByteArray();
      out.close();
      return data;
   }

   /**
    * Layout: 8 stat shorts, a state byte, then life, stamina, cell x and cell y as shorts, the
    * item count and 4 bytes per item, a length byte (0 for empty) plus bytes per equipment slot, 4
    * training and 4 skill levels, the shortcut skill, flags[1] to flags[3], and two zero bytes.
    */
   public static byte[] savePlayerState() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int i = 0; i < playerStats.length; i++) {
         out.writeShort(playerStats[i]);
      }
      out.writeByte(player.attributes[21]);
      out.writeShort(player.attributes[11]);
      out.writeShort(player.attributes[13]);
      out.writeShort(player.attributes[19]);
      out.writeShort(player.attributes[20]);
      // Items are written from slot 0 up to the count, which relies on the inventory being packed.
      byte count = countItems(inventory);
      out.writeByte(count);
      for (int i = 0; i < count; i++) {
         out.write(inventory[i]);
      }
      for (int i = 0; i < equipment.length; i++) {
         if (equipment[i] == null) {
            out.writeByte(0);
         } else {
            out.writeByte(equipment[i].length);
            out.write(equipment[i]);
         }
      }
      out.write(trainingLevels);
      out.write(skillLevels);
      out.writeByte(shortcutSkill);
      out.writeInt(flags[1]);
      out.writeInt(flags[2]);
      out.writeInt(flags[3]);
      out.writeByte(0);
      out.writeByte(0);
      byte[] data = bytes.toByteArray();
      out.close();
      return data;
   }

   /**
    * Each store keeps one record: record 1 is created when the store is empty and overwritten
    * otherwise.
    */
   public static void writeRecord(String name, byte[] data) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, true);
      try {
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } finally {
         store.closeRecordStore();
      }
   }

   // -1 matches any value.
   public static Actor findActor(int type, int state, byte team, byte tag) {
      // Returns the first listed actor matching every field given; with state -1 any state passes.
      int count = actors.size();
      for (int i = 0; i < count; i++) {
         Actor actor = (Actor) actors.elementAt(i);
         if ((type == -1 || type == actor.typeId) && (state == -1 && state != 3 || state == actor.attributes[21]) && (team == -1 || actor.attributes[28] == team)
               && (tag == -1 || tag == actor.attributes[25])) {
            return actor;
         }
      }
      // Tags above 20 are also searched in npcData, returning whatever occupies that npc's cell.
      if (npcData != null && tag != -1 && tag > 20) {
         for (int i = 0; i < npcData.length; i++) {
            if (npcData[i][0] == tag) {
               return actorGrid[npcData[i][2]][npcData[i][3]];
            }
         }
         return null;
      }
      return null;
   }

   public static void setFlag(byte id) {
      flags[id / 32] |= 1 << id % 32;
   }

   /**
    * Written big-endian into header bytes 0 and 1, so 300 becomes {1, 44}.
    */
   public static void writeScriptShort(int value) {
      script[0] = (byte) (value / 256);
      script[1] = (byte) (value % 256);
   }

   /**
    * Training levels {2, 0, 1, 3} give crit bonus 6, drain bonus 0, stun bonus 3 and
    * recoveryBonus 30, which shortens the life regeneration period to 400 - 105 = 295.
    */
   public static void applyTrainingBonus() {
      critBonus = trainingLevels[0] * 3;
      drainBonus = trainingLevels[1] * 3;
      stunBonus = trainingLevels[2] * 3;
      recoveryBonus = trainingLevels[3] * 10;
   }

   /**
    * The old cell is cleared only if this actor still holds it; the new cell is taken even if
    * occupied.
    */
   public static void moveActor(Actor actor, short fromX, short fromY, short toX, short toY) {
      if (actorGrid[fromX][fromY] == actor) {
         actorGrid[fromX][fromY] = null;
      }
      actorGrid[toX][toY] = actor;
   }

   /**
    * Refills life and stamina to their maxima; callers that must keep the current values save and
    * restore them around this call.
    */
   public static void applyStatsToPlayer() {
      player.attributes[17] = playerStats[0];
      player.attributes[11] = playerStats[1];
      player.attributes[13] = playerStats[2];
      player.attributes[15] = playerStats[3];
      player.attributes[16] = playerStats[4];
      player.attributes[14] = playerStats[5];
      player.attributes[18] = playerStats[6];
      player.attributes[12] = playerStats[1];
      player.attributes[27] = playerStats[2];
      applyEquipment();
   }

   /**
    * Only the two checkboxes of the options form are compared. The store is written only when one
    * changed, optionsGroup is released either way, and errors are ignored.
    */
   public static void saveSettings() {
      try {
         boolean changed = false;
         for (int i = 0; i < 2; i++) {
            boolean selected = optionsGroup.isSelected(i);
            if (selected != settings[i]) {
               settings[i] = selected;
               changed = true;
            }
         }
         optionsGroup = null;
         if (changed) {
            byte[] data = new byte[1];
            for (int i = 0; i < 3; i++) {
               if (settings[i]) {
                  data[0] |= 1 << i;
               }
            }
            writeRecord("settings", data);
            return;
         }
         return;
      } catch (Exception e) {
      }
   }

   /**
    * Spawns six sparks and a damage number, then subtracts. At zero life the target enters state
    * 3, the kill is rewarded only if the target still owns its grid cell, and a level-up is
    * checked.
    */
   public static void applyDamage(Actor target, short damage, int offsetY) {
      for (int i = 0; i < 6; i++) {
         Actor spark = Actor.createSubActor(null, roll(9, (byte) 1) - 5, roll(9, (byte) 1) - 5, 1, 500, (byte) 4);
         // The camera offset is added, so these effects are placed in screen coordinates.
         spark.setPosition(target.attributes[7] + cameraX, target.attributes[8] - target.getFrameHeight() / 2 + cameraY);
         effects.addElement(spark);
      }
      Actor label = Actor.createText("" + damage, 0, -2, 0, 500, (byte) 3, 0);
      label.setPosition(target.attributes[7] + cameraX, target.attributes[8] + cameraY - target.getFrameHeight() / 2 + offsetY);
      effects.addElement(label);
      if (target == player) {
         GameScreen.vibrate(200);
      }
      target.attributes[11] -= damage;
      if (target.attributes[11] <= 0) {
         target.attributes[11] = 0;
         target.attributes[21] = 3;
         GameScreen.playTrack(1, 1);
         if (target == actorGrid[target.attributes[19]][target.attributes[20]]) {
            awardKill(target);
         }
         if (levelUp()) {
            GameScreen.playTrack(4, 1);
         }
      }
   }

   /**
    * The download list opens on the next tick through pendingAction 13.
    */
   public static void exitToTitle() throws Exception {
      unloadGame();
      pendingAction = 13;
   }

   /**
    * Stops the loop. The form's exit command has priority 4, which commandAction turns into
    * notifyDestroyed.
    */
   public static void showError(String message) {
      running = false;
      Form form = new Form("\u63d0\u793a");
      form.append(message);
      form.addCommand(new Command("\u9000\u51fa", Command.EXIT, 4));
      form.setCommandListener(instance);
      display.setCurrent(form);
   }

   public static void drawSplash(Graphics graphics) {
      // Stage 0 wipes the logo in over white, stage 1 covers it with growing white cells, and
      // stage 2 fades the background, wipes in the splash image, then blinks a line of text.
      if (splashStage == 0) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 176, 208);
         drawWipe(graphics, 0, fadeStep, 15, 0, logoImage, (176 - logoImage.frameX_offset) / 2, (208 - logoImage.frameY_offset) / 2, 0, 0);
      } else if (splashStage == 1) {
         drawWipe(graphics, 16777215, fadeStep, 15, 0, null, (176 - logoImage.frameX_offset) / 2, (208 - logoImage.frameY_offset) / 2, logoImage.frameX_offset, logoImage.frameY_offset);
      } else if (splashStage == 2) {
         graphics.setColor(-16777216);
         graphics.fillRect(0, 0, 176, 208);
         if (fadeStep >= 15) {
            splashImage.paint(graphics, (176 - splashImage.frameX_offset) / 2, (208 - splashImage.frameY_offset) / 2);
            graphics.setColor(16777215);
            if (blinkOn && windows.size() == 0) {
               graphics.setFont(GameScreen.secondaryFont);
               graphics.drawString("\u6309\u4efb\u610f\u952e", 88, 208 - GameScreen.secondaryFont.getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
            // Each splashFadeStep subtracts 32 from every RGB channel (2105376 is 0x202020), so
            // white darkens over 8 steps; past that only the color is set.
            if (32 * splashFadeStep <= 255) {
               graphics.setColor(16777215 - 2105376 * splashFadeStep);
               graphics.fillRect(0, 0, 176, 208);
            } else {
               graphics.setColor(16777215);
            }
            drawWipe(graphics, 16777215, fadeStep, 15, 0, splashImage, (176 - splashImage.frameX_offset) / 2, (208 - splashImage.frameY_offset) / 2, 0, 0);
            graphics.setClip(0, 0, 176, 208);
         }
      }
   }

   /**
    * Returning to the canvas drops stale key state and forces a world redraw.
    */
   public void showNotify() {
      keyState = 0;
      needsRedraw = true;
   }

   public static void showFloatingText(String text) {
      // The text is centered over the player in screen coordinates, with the camera offset added.
      Actor label = Actor.createText(text, 0, -2, 0, 500, (byte) 3, 3);
      label.setPosition(player.attributes[7] + cameraX - GameScreen.secondaryFont.stringWidth(label.text) / 2 + 8, player.attributes[8] + cameraY - player.getFrameHeight());
      effects.addElement(label);
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }
   }

   public static void stopMusic() {
      GameScreen.stopTrack(0);
   }

   /**
    * Dispatches on the exact text of the chosen entry, plus window.purpose for list windows.
    * closeMenu decides whether window closes afterwards, and keyState is cleared at the end so the
    * press does not carry over.
    */
   public static void handleMenuInput(int index, String item, MenuWindow window) throws Exception {
      boolean closeMenu = true;
      if (item.equals("\u521d\u6218\u6c5f\u6e56")) {
         // The first main-menu entry asks for difficulty when no player save exists, returns to
         // the title when saveVersion is ahead of the package, and otherwise starts a new game
         // with the saved player.
         if (!storeExists("saveuser")) {
            MenuWindow choice = new MenuWindow((byte) 0, 0);
            choice.setItems(new String[] {"\u5bb9\u6613", "\u56f0\u96be"});
            choice.showAt((byte) 0, 88, 104, window, 16);
         } else if (saveVersion > downloadedVersion) {
            exitToTitle();
         } else {
            newGame();
         }
      } else if (item.equals("\u5bb9\u6613")) {
         // The difficulty window's first entry sets 6 and its second 4; initPlayer scales stats by
         // difficulty / 4.
         difficulty = 6;
         newGame();
      } else if (item.equals("\u56f0\u96be")) {
         difficulty = 4;
         newGame();
      } else if (item.equals("\u4fdd\u5b58\u8fdb\u5ea6")) {
         // Saving writes the world to "savegame" and the player to "saveusertmp", separate from
         // "saveuser".
         writeRecord("savegame", saveGameState());
         writeRecord("saveusertmp", savePlayerState());
         MenuWindow.createDialog(null, "\u6e38\u620f\u5b58\u76d8\u6210\u529f", 1000);
         pendingAction = 0;
      } else if (item.equals("\u518d\u6218\u6c5f\u6e56")) {
         try {
            splashImage = null;
            byte[] data = readRecord("savegame", 1);
            loading = true;
            instance.repaint();
            instance.serviceRepaints();
            enterStage();
            loadGameState(data);
            // The player comes from "saveusertmp". applyStatsToPlayer refills life and stamina, so
            // the saved values are put back afterwards.
            initPlayer("saveusertmp");
            short life = player.attributes[11];
            short stamina = player.attributes[13];
            applyStatsToPlayer();
            player.attributes[11] = life;
            player.attributes[13] = stamina;
            rebuildActorGrid();
            MenuWindow.createDialog(null, "\u6e38\u620f\u8bfb\u76d8\u6210\u529f", 1000);
            loading = false;
         } catch (Exception e) {
            // Any failure, including a missing save, returns to the title state and reloads the
            // splash.
            splashImage = GameScreen.loadImage("splash.p");
            loading = false;
            gameState = 0;
            MenuWindow.createDialog(null, "\u6ca1\u6709\u5b58\u76d8\u6e38\u620f", 1000).parent = window;
         }
         pendingAction = 0;
      } else if (item.equals("\u529f\u80fd\u8bbe\u7f6e")) {
         MenuWindow sub = new MenuWindow((byte) 0, 0);
         sub.setItems(new String[] {"\u4e0a\u4f20\u8d44\u6599", "\u4e0b\u8f7d\u8d44\u6599", "\u529f\u80fd\u9009\u9879"});
         sub.showAt((byte) 0, 88, 104, window, 16);
      } else if (item.equals("\u4e0a\u4f20\u8d44\u6599")) {
         try {
            byte[] data = readRecord("saveuser", 1);
            // Uploads the "saveuser" record; a missing record lands in the catch.
            Actor.sendUpdatePacket(data, 0, data.length);
            loading = true;
            instance.repaint();
            instance.serviceRepaints();
            pendingAction = 12;
            pendingDialog = MenuWindow.createDialog("\u7cfb\u7edf\u4fe1\u606f", "\u6570\u636e\u4e0a\u4f20\u4e2d,\u8bf7\u7a0d\u5019...", 3000000);
            pendingDialog.parent = window;
            loading = false;
         } catch (Exception e) {
            loading = false;
            MenuWindow.createDialog(null, "\u65e0\u9ec4\u98de\u9e3f\u6570\u636e", 1000).parent = window;
         }
      }
      if (item.equals("\u4e0b\u8f7d\u8d44\u6599")) {
         Form form = new Form("\u4e0b\u8f7d\u8d44\u6599");
         // The field allows at most 6 digits. The commands use priorities 3 and 0, which
         // commandAction dispatches.
         passwordField = new TextField("\u8bf7\u8f93\u5165\u5bc6\u7801", "", 6, TextField.NUMERIC);
         form.append(passwordField);
         form.addCommand(new Command("\u786e\u5b9a", Command.SCREEN, 3));
         form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 0));
         form.setCommandListener(instance);
         display.setCurrent(form);
         closeMenu = true;
      } else if (item.equals("\u4e0b\u8f7d\u5173\u5361")) {
         showDownloadList(window);
      } else if (window.purpose == 2) {
         Actor.requestLevel(downloadIds[index]);
         loading = true;
         instance.repaint();
         instance.serviceRepaints();
         pendingAction = 12;
         pendingDialog = MenuWindow.createDialog("\u7cfb\u7edf\u4fe1\u606f", "\u5173\u5361\u4e0b\u8f7d\u4e2d,\u8bf7\u7a0d\u5019..", 3000000);
         pendingDialog.parent = window;
         loading = false;
      } else if (item.equals("\u6e05\u9664\u8fdb\u5ea6")) {
         MenuWindow confirm = MenuWindow.createDialog("\u7cfb\u7edf\u4fe1\u606f",
               "\u6b64\u64cd\u4f5c\u5c06\u5220\u9664\u6240\u6709\u7528\u6237\u5b58\u6863\u8d44\u6599,\u662f\u5426\u7ee7\u7eed?",
               -1);
         confirm.parent = window;
         // purpose 3 tags this confirmation window; purpose 4 tags the one below.
         confirm.purpose = 3;
         closeMenu = true;
      } else if (item.equals("\u529f\u80fd\u9009\u9879")) {
         // The two checkboxes mirror settings[0] and settings[1]. closeMenu false keeps the menu
         // open under the form.
         optionsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] {"\u97f3\u4e50", "\u97f3\u6548"}, null);
         for (int i = 0; i < 2; i++) {
            optionsGroup.setSelectedIndex(i, settings[i]);
         }
         Form form = new Form("\u529f\u80fd\u9009\u9879");
         form.append(optionsGroup);
         form.addCommand(new Command("\u786e\u5b9a", Command.SCREEN, 2));
         form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 0));
         form.setCommandListener(instance);
         display.setCurrent(form);
         closeMenu = false;
      } else if (item.equals("\u5e2e\u52a9\u5173\u4e8e")) {
         Form form = new Form("\u5e2e\u52a9\u5173\u4e8e");
         form.append(new StringItem("\u5173\u4e8e\u6e38\u620f\n\u518d\u73b0\u9ec4\u98de\u9e3f\u5a01\u98ce\u51db\u51db\u7684\u82f1\u96c4\u5f62\u8c61\n\n\u6309\u952e\u8bf4\u660e\uff1a\n\u624b\u673a\u5de6\u8f6f\u952e\u4e3a\u786e\u8ba4\u952e\uff0c\u6e38\u620f\u8fc7\u7a0b\u4e2d\u53ef\u8c03\u51fa\u6e38\u620f\u83dc\u5355\n\u624b\u673a\u53f3\u8f6f\u952e\u4e3a\u8fd4\u56de\u952e\uff0c\u8c03\u51fa\u83dc\u5355\u540e\u53ef\u8fd4\u56de\u4e0a\u7ea7\u9875\u9762\n",
               null));
         form.append(new StringItem("\u624b\u673a\u65b9\u5411\u952e\u4ee5\u53ca2\u30014\u30016\u30018\u952e\u5206\u522b\u63a7\u5236\u4e3b\u89d2\u4e0a\u3001\u5de6\u3001\u53f3\u3001\u4e0b\u7684\u79fb\u52a8\u65b9\u5411\n\u624b\u673a\u62e8\u53f7\u952e\u4ee5\u53ca5\u952e\u4e3a\u666e\u901a\u653b\u51fb\u952e\n1\u952e\u4e3a\u4f7f\u7528\u52a0\u751f\u547d\u5feb\u6377\u952e\n",
               null));
         form.append(new StringItem("3\u952e\u4e3a\u4f7f\u7528\u52a0\u4f53\u529b\u5feb\u6377\u952e\n7\u952e\u4e3a\u4f7f\u7528\u6307\u5b9a\u7684\u98de\u9e3f\u7edd\u6280\n\u5728\u98de\u9e3f\u7edd\u6280\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u7528\u4e8e\u786e\u8ba4\u5c06\u54ea\u79cd\u98de\u9e3f\u7edd\u6280\u8bbe\u7f6e\u5230\u5feb\u6377\u952e\n",
               null));
         form.append(new StringItem("\u6570\u5b579\u952e,\u6309\u952e*,\u6570\u5b570\u952e\uff0c\u6309\u952e#\u5206\u522b\u4e3a4\u79cd\u7edd\u6280\u7684\u5feb\u6377\u952e\n",
               null));
         form.append(new StringItem("\n\u793a\u4f8b\u516c\u53f8\uff0d\nwww.publisher.example\n\u5ba2\u670d\u7535\u8bdd:000-00000000\n\u5ba2\u670dEMAIL:service@publisher.example \n\u53d1\u884c\u5546\n\u793a\u4f8b\u516c\u53f8\n\n",
               null));
         form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 0));
         form.setCommandListener(instance);
         display.setCurrent(form);
         closeMenu = false;
      } else if (item.equals("\u9000\u51fa\u6e38\u620f")) {
         exiting = true;
         GameScreen.stopTrack(0);
         MidletHolder.midlet.notifyDestroyed();
      } else if (item.equals("\u56de\u4e3b\u83dc\u5355")) {
         MenuWindow confirm = MenuWindow.createDialog("\u7cfb\u7edf\u4fe1\u606f",
               "\u6b64\u64cd\u4f5c\u5c06\u9000\u51fa\u6e38\u620f\u754c\u9762,\u662f\u5426\u7ee7\u7eed?", -1);
         confirm.parent = window;
         confirm.purpose = 4;
         closeMenu = true;
      } else if (item.equals("\u529f\u80fd\u83dc\u5355")) {
         MenuWindow sub = new MenuWindow((byte) 0, 0);
         sub.setItems(menu());
         sub.showAt((byte) 0, 88, 104, window, 16);
      } else if (item.equals("\u4eba\u7269\u9053\u5177")) {
         if (countItems(inventory) > 0) {
            MenuWindow list = new MenuWindow((byte) 2, 4);
            list.showAt((byte) 4, 0, 0, window, 0);
            list.purpose = 11;
         } else {
            MenuWindow.createDialog(null, "\u8eab\u4e0a\u65e0\u4efb\u4f55\u9053\u5177!", 1000);
         }
      } else if (window.purpose == 11) {
         selectedItem = (byte) index;
         String[] actions = {"\u88c5\u5907", "\u6254\u6389"};
         // Consumable types 1 to 10 get a single use action; everything else gets equip or
         // discard.
         if (inventory[selectedItem][0] > 0 && inventory[selectedItem][0] < 11) {
            actions = new String[] {"\u4f7f\u7528"};
         }
         MenuWindow sub = new MenuWindow((byte) 0, 8);
         sub.setItems(actions);
         sub.showAt((byte) 8, 0, 24, window, 0);
      } else if (item.equals("\u4f7f\u7528")) {
         MenuWindow.createDialog(null, useItem(selectedItem), 1000);
      } else if (item.equals("\u88c5\u5907")) {
         MenuWindow.createDialog(null, useItem(selectedItem), 1000);
         applyEquipment();
      }
      if (item.equals("\u6254\u6389")) {
         MenuWindow.createDialog(null, "\u6254\u6389" + itemNames[inventory[selectedItem][0]], 1000);
         removeItem(inventory, selectedItem);
      } else if (item.equals("\u67e5\u770b\u5c5e\u6027")) {
         new MenuWindow((byte) 4, 0).showAt((byte) 0, 0, 0, window, 0);
      } else if (item.equals("\u5185\u529f\u5fc3\u6cd5")) {
         magicSprite = Actor.loadActor("magic");
         MenuWindow list = new MenuWindow((byte) 7, 4);
         list.showAt((byte) 4, 0, 0, window, 0);
         list.purpose = 12;
      } else if (window.purpose == 12) {
         applyTrainingBonus();
      } else if (item.equals("\u98de\u9e3f\u7edd\u6280")) {
         skillSprite = Actor.loadActor("skill");
         MenuWindow list = new MenuWindow((byte) 10, 4);
         list.showAt((byte) 4, 0, 0, window, 0);
         list.purpose = 13;
      } else if (window.purpose == 13) {
         // List rows are 0-based, while shortcutSkill is 1-based as useSkill expects.
         shortcutSkill = index + 1;
         MenuWindow.createDialog(null,
               "\u628a" + skillNames[index] + "\u8bbe\u7f6e\u4e3a\u5feb\u6377\u6280\u80fd", 1000);
      } else if (item.equals("\u4e70\u5165")) {
         // Buying is refused when all 18 slots are full.
         if (countItems(inventory) < 18) {
            new MenuWindow((byte) 5, 4).showAt((byte) 4, 0, 0, window, 0);
         } else {
            MenuWindow.createDialog(null, "\u9053\u5177\u5df2\u6ee1!\u8bf7\u5148\u6574\u7406", 1000);
         }
      } else if (item.equals("\u5356\u51fa")) {
         if (countItems(inventory) > 0) {
            new MenuWindow((byte) 8, 4).showAt((byte) 4, 0, 0, window, 0);
         } else {
            MenuWindow.createDialog(null, "\u8eab\u4e0a\u65e0\u4efb\u4f55\u9053\u5177!", 1000);
         }
      }
      keyState = 0;
      if (closeMenu) {
         window.close(true);
      }
   }

   public static boolean isFlagSet(byte id) {
      return (flags[id / 32] & 1 << id % 32) != 0;
   }

   /**
    * Within one cell on both axes, with diagonals and the same cell included; a null actor gives
    * false.
    */
   public static boolean checkAdjacent(Actor actor) {
      return actor != null && Math.abs(player.attributes[19] - actor.attributes[19]) <= 1 && Math.abs(player.attributes[20] - actor.attributes[20]) <= 1;
   }

   /**
    * Hit when agility - 5 + 1..10 + 1..(gap / 2 + 1) exceeds 50. Agility 48 with no level gap hits
    * on a d10 of 7 or more, 40 percent; agility 54 or more always hits.
    */
   public static boolean rollHit(short agility, short level, short targetAgility, short targetLevel) {
      int levelGap = level - targetLevel;
      if (levelGap < 0) {
         levelGap = 0;
      }
      return agility - 5 + roll(10, (byte) 1) + roll(levelGap / 2 + 1, (byte) 1) > 50;
   }

   // Uses a consumable or equips gear; returns the message to show.
   public static String useItem(byte index) {
      // Consumables lose one from the stack, or leave the slot at count 1. Gear swaps with the
      // equipped item, which takes its inventory slot, or the slot empties if nothing was
      // equipped.
      byte[] item = inventory[index];
      byte[] remaining = item;
      String message;
      if (item[0] > 0 && item[0] < 6) {
         if (item[3] == 1) {
            remaining = null;
         } else {
            remaining[3]--;
         }
         short before = player.attributes[11];
         player.attributes[11] += item[1];
         // Type 5 fills life to the maximum. The message reports the gain after capping: value 60
         // at 90 of 100 life reports +10.
         if (item[0] == 5) {
            player.attributes[11] = player.attributes[12];
         }
         if (player.attributes[11] > player.attributes[12]) {
            player.attributes[11] = player.attributes[12];
         }
         message = " \u751f\u547d+" + (player.attributes[11] - before);
      } else if (item[0] >= 6 && item[0] < 11) {
         if (item[3] == 1) {
            remaining = null;
         } else {
            remaining[3]--;
         }
         short before = player.attributes[13];
         player.attributes[13] += item[1];
         // Type 10 fills stamina to the maximum.
         if (item[0] == 10) {
            player.attributes[13] = player.attributes[27];
         }
         if (player.attributes[13] > player.attributes[27]) {
            player.attributes[13] = player.attributes[27];
         }
         message = "\u4f53\u529b+" + (player.attributes[13] - before);
      } else {
         if (item[0] < 21) {
            remaining = equipment[0];
            equipment[0] = item;
            message = itemNames[item[0]] + "\u5df2\u88c5\u5907\u4e8e\u624b\u4e0a";
         } else if (item[0] < 30) {
            remaining = equipment[1];
            equipment[1] = item;
            message = itemNames[item[0]] + "\u5df2\u88c5\u5907\u4e8e\u8eab\u4e0a";
         } else {
            remaining = equipment[2];
            equipment[2] = item;
            message = itemNames[item[0]] + "\u5df2\u88c5\u5907\u4e8e\u811a\u4e0a";
         }
         applyEquipment();
      }
      if (remaining == null) {
         // Removal shifts the slots after index down by one and empties slot 17.
         for (int i = index; i < 17; i++) {
            inventory[i] = inventory[i + 1];
         }
         inventory[17] = null;
         return message;
      }
      inventory[index] = remaining;
      return message;
   }

   // Target cells are queued as (x, y, hits) triples together with the attacker.
   public static void useSkill(int skill) {
      // Skill numbers are 1-based and level 0 to 2 indexes the stats rows; an unlearned skill does
      // nothing. Each case spends stamina, queues target triples with the player as attacker, and
      // sets skillDamageBonus for the first hit.
      skill--;
      int level = skillLevels[skill] - 1;
      if (level == -1) {
         return;
      }
      switch (skill) {
         case 0: {
            if (player.attributes[13] < buddhaLightStats[level][1]) {
               MenuWindow.createDialog(null, "\u4f53\u529b\u4e0d\u591f", 1000);
               return;
            }
            player.attributes[13] -= buddhaLightStats[level][1];
            short x = player.attributes[19];
            short y = player.attributes[20];
            // Level index 2 reaches two cells in each straight direction; lower levels reach one.
            if (level == 2) {
               byte[] targets = new byte[24];
               targets[0] = (byte) x;
               targets[1] = (byte) (y - 1);
               targets[2] = 1;
               targets[3] = (byte) x;
               targets[4] = (byte) (y - 2);
               targets[5] = 1;
               targets[6] = (byte) x;
               targets[7] = (byte) (y + 1);
               targets[8] = 1;
               targets[9] = (byte) x;
               targets[10] = (byte) (y + 2);
               targets[11] = 1;
               targets[12] = (byte) (x - 1);
               targets[13] = (byte) y;
               targets[14] = 1;
               targets[15] = (byte) (x - 2);
               targets[16] = (byte) y;
               targets[17] = 1;
               targets[18] = (byte) (x + 1);
               targets[19] = (byte) y;
               targets[20] = 1;
               targets[21] = (byte) (x + 2);
               targets[22] = (byte) y;
               targets[23] = 1;
               for (int i = 0; i < targets.length; i += 3) {
                  if (targets[i] < 0) {
                     targets[i] = 0;
                  }
                  if (targets[i] >= mapWidth) {
                     targets[i] = (byte) (mapWidth - 1);
                  }
                  if (targets[i + 1] < 0) {
                     targets[i + 1] = 0;
                  }
                  if (targets[i + 1] >= mapHeight) {
                     targets[i + 1] = (byte) (mapHeight - 1);
                  }
               }
               spawnEffect(redSparkSprites[0], player.attributes[19] * 16 - 8, player.attributes[20] * 16 - 8, 4, 0, 3, 50);
               spawnEffect(redSparkSprites[0], player.attributes[19] * 16 - 8, player.attributes[20] * 16 - 8, -4, 0, 3, 50);
               spawnEffect(redSparkSprites[0], player.attributes[19] * 16 - 8, player.attributes[20] * 16 - 8, 0, 4, 3, 50);
               spawnEffect(redSparkSprites[0], player.attributes[19] * 16 - 8, player.attributes[20] * 16 - 8, 0, -4, 3, 50);
               pendingAttacks.addElement(targets);
               pendingAttacks.addElement(player);
            } else {
               byte[] targets = new byte[12];
               targets[0] = (byte) x;
               targets[1] = (byte) (y - 1);
               targets[2] = 1;
               targets[3] = (byte) x;
               targets[4] = (byte) (y + 1);
               targets[5] = 1;
               targets[6] = (byte) (x - 1);
               targets[7] = (byte) y;
               targets[8] = 1;
               targets[9] = (byte) (x + 1);
               targets[10] = (byte) y;
               targets[11] = 1;
               for (int i = 0; i < targets.length; i += 3) {
                  if (targets[i] < 0) {
                     targets[i] = 0;
                  }
                  if (targets[i] >= mapWidth) {
                     targets[i] = (byte) (mapWidth - 1);
                  }
                  if (targets[i + 1] < 0) {
                     targets[i + 1] = 0;
                  }
                  if (targets[i + 1] >= mapHeight) {
                     targets[i + 1] = (byte) (mapHeight - 1);
                  }
               }
               spawnEffect(redSparkSprites[0], player.attributes[19] * 16 - 8, player.attributes[20] * 16 - 8, 4, 0, 2, 50);
               spawnEffect(redSparkSprites[0], player.attributes[19] * 16 - 8, player.attributes[20] * 16 - 8, -4, 0, 2, 50);
               spawnEffect(redSparkSprites[0], player.attributes[19] * 16 - 8, player.attributes[20] * 16 - 8, 0, 4, 2, 50);
               spawnEffect(redSparkSprites[0], player.attributes[19] * 16 - 8, player.attributes[20] * 16 - 8, 0, -4, 2, 50);
               pendingAttacks.addElement(targets);
               pendingAttacks.addElement(player);
            }
            // The bonus is the row's damage plus 1 to half the cost: level index 0 gives 30 +
            // 1..12.
            skillDamageBonus = buddhaLightStats[level][0] + roll(buddhaLightStats[level][1] / 2, (byte) 1);
            break;
         }
         case 1: {
            if (player.attributes[13] < shadowlessKickStats[level][1]) {
               MenuWindow.createDialog(null, "\u4f53\u529b\u4e0d\u591f", 1000);
               return;
            }
            player.attributes[13] -= shadowlessKickStats[level][1];
            byte[] targets = new byte[9];
            short x = player.attributes[19];
            short y = player.attributes[20];
            // Facing comes from attributes[10]: 0 is +y, 2 is -y, 4 is -x, 6 is +x. The kick hits
            // three cells straight ahead; any other facing leaves all bytes 0, and triples with 0
            // hits do nothing.
            switch (player.attributes[10]) {
               case 0:
                  targets[0] = (byte) x;
                  targets[1] = (byte) (y + 1);
                  targets[2] = 1;
                  targets[3] = (byte) x;
                  targets[4] = (byte) (y + 2);
                  targets[5] = 1;
                  targets[6] = (byte) x;
                  targets[7] = (byte) (y + 3);
                  targets[8] = 1;
                  break;
               case 2:
                  targets[0] = (byte) x;
                  targets[1] = (byte) (y - 1);
                  targets[2] = 1;
                  targets[3] = (byte) x;
                  targets[4] = (byte) (y - 2);
                  targets[5] = 1;
                  targets[6] = (byte) x;
                  targets[7] = (byte) (y - 3);
                  targets[8] = 1;
                  break;
               case 4:
                  targets[0] = (byte) (x - 1);
                  targets[1] = (byte) y;
                  targets[2] = 1;
                  targets[3] = (byte) (x - 2);
                  targets[4] = (byte) y;
                  targets[5] = 1;
                  targets[6] = (byte) (x - 3);
                  targets[7] = (byte) y;
                  targets[8] = 1;
                  break;
               case 6:
                  targets[0] = (byte) (x + 1);
                  targets[1] = (byte) y;
                  targets[2] = 1;
                  targets[3] = (byte) (x + 2);
                  targets[4] = (byte) y;
                  targets[5] = 1;
                  targets[6] = (byte) (x + 3);
                  targets[7] = (byte) y;
                  targets[8] = 1;
                  break;
               default:
                  break;
            }
            // Only negative coordinates are clamped; cells past the far edge fail actorAt and are
            // skipped in updateFrame.
            for (int i = 0; i < targets.length; i++) {
               if (targets[i] < 0) {
                  targets[i] = 0;
               }
            }
            player.applyAction(12);
            pendingAttacks.addElement(targets);
            pendingAttacks.addElement(player);
            skillDamageBonus = shadowlessKickStats[level][0] + roll(shadowlessKickStats[level][1] / 2, (byte) 1);
            break;
         }
         case 2: {
            if (player.attributes[13] < tigerCraneStats[level][1]) {
               MenuWindow.createDialog(null, "\u4f53\u529b\u4e0d\u591f", 1000);
               return;
            }
            player.attributes[13] -= tigerCraneStats[level][1];
            byte[] targets = new byte[12];
            short x = player.attributes[19];
            short y = player.attributes[20];
            // Hits two cells on each side along the facing axis.
            switch (player.attributes[10]) {
               case 0:
               case 2:
                  targets[0] = (byte) x;
                  targets[1] = (byte) (y - 1);
                  targets[2] = 1;
                  targets[3] = (byte) x;
                  targets[4] = (byte) (y + 1);
                  targets[5] = 1;
                  targets[6] = (byte) x;
                  targets[7] = (byte) (y - 2);
                  targets[8] = 1;
                  targets[9] = (byte) x;
                  targets[10] = (byte) (y + 2);
                  targets[11] = 1;
                  break;
               case 4:
               case 6:
                  targets[0] = (byte) (x - 1);
                  targets[1] = (byte) y;
                  targets[2] = 1;
                  targets[3] = (byte) (x + 1);
                  targets[4] = (byte) y;
                  targets[5] = 1;
                  targets[6] = (byte) (x - 2);
                  targets[7] = (byte) y;
                  targets[8] = 1;
                  targets[9] = (byte) (x + 2);
                  targets[10] = (byte) y;
                  targets[11] = 1;
                  break;
               default:
                  break;
            }
            for (int i = 0; i < targets.length; i++) {
               if (targets[i] < 0) {
                  targets[i] = 0;
               }
            }
            player.applyAction(13);
            pendingAttacks.addElement(targets);
            pendingAttacks.addElement(player);
            skillDamageBonus = tigerCraneStats[level][0] + roll(tigerCraneStats[level][1] / 2, (byte) 1);
            break;
         }
         case 3: {
            if (player.attributes[13] < lionDanceStats[level][1]) {
               MenuWindow.createDialog(null, "\u4f53\u529b\u4e0d\u591f", 1000);
               return;
            }
            player.attributes[13] -= lionDanceStats[level][1];
            byte[] targets = new byte[27];
            short x = player.attributes[19];
            short y = player.attributes[20];
            // Hits the 3x3 block of cells one to three steps ahead, covering one column or row to
            // either side.
            switch (player.attributes[10]) {
               case 0:
                  targets[0] = (byte) x;
                  targets[1] = (byte) (y + 1);
                  targets[2] = 1;
                  targets[3] = (byte) x;
                  targets[4] = (byte) (y + 2);
                  targets[5] = 1;
                  targets[6] = (byte) x;
                  targets[7] = (byte) (y + 3);
                  targets[8] = 1;
                  targets[9] = (byte) (x - 1);
                  targets[10] = (byte) (y + 1);
                  targets[11] = 1;
                  targets[12] = (byte) (x - 1);
                  targets[13] = (byte) (y + 2);
                  targets[14] = 1;
                  targets[15] = (byte) (x - 1);
                  targets[16] = (byte) (y + 3);
                  targets[17] = 1;
                  targets[18] = (byte) (x + 1);
                  targets[19] = (byte) (y + 1);
                  targets[20] = 1;
                  targets[21] = (byte) (x + 1);
                  targets[22] = (byte) (y + 2);
                  targets[23] = 1;
                  targets[24] = (byte) (x + 1);
                  targets[25] = (byte) (y + 3);
                  targets[26] = 1;
                  break;
               case 2:
                  targets[0] = (byte) x;
                  targets[1] = (byte) (y - 1);
                  targets[2] = 1;
                  targets[3] = (byte) x;
                  targets[4] = (byte) (y - 2);
                  targets[5] = 1;
                  targets[6] = (byte) x;
                  targets[7] = (byte) (y - 3);
                  targets[8] = 1;
                  targets[9] = (byte) (x - 1);
                  targets[10] = (byte) (y - 1);
                  targets[11] = 1;
                  targets[12] = (byte) (x - 1);
                  targets[13] = (byte) (y - 2);
                  targets[14] = 1;
                  targets[15] = (byte) (x - 1);
                  targets[16] = (byte) (y - 3);
                  targets[17] = 1;
                  targets[18] = (byte) (x + 1);
                  targets[19] = (byte) (y - 1);
                  targets[20] = 1;
                  targets[21] = (byte) (x + 1);
                  targets[22] = (byte) (y - 2);
                  targets[23] = 1;
                  targets[24] = (byte) (x + 1);
                  targets[25] = (byte) (y - 3);
                  targets[26] = 1;
                  break;
               case 4:
                  targets[0] = (byte) (x - 1);
                  targets[1] = (byte) y;
                  targets[2] = 1;
                  targets[3] = (byte) (x - 2);
                  targets[4] = (byte) y;
                  targets[5] = 1;
                  targets[6] = (byte) (x - 3);
                  targets[7] = (byte) y;
                  targets[8] = 1;
                  targets[9] = (byte) (x - 1);
                  targets[10] = (byte) (y - 1);
                  targets[11] = 1;
                  targets[12] = (byte) (x - 2);
                  targets[13] = (byte) (y - 1);
                  targets[14] = 1;
                  targets[15] = (byte) (x - 3);
                  targets[16] = (byte) (y - 1);
                  targets[17] = 1;
                  targets[18] = (byte) (x - 1);
                  targets[19] = (byte) (y + 1);
                  targets[20] = 1;
                  targets[21] = (byte) (x - 2);
                  targets[22] = (byte) (y + 1);
                  targets[23] = 1;
                  targets[24] = (byte) (x - 3);
                  targets[25] = (byte) (y + 1);
                  targets[26] = 1;
                  break;
               case 6:
                  targets[0] = (byte) (x + 1);
                  targets[1] = (byte) y;
                  targets[2] = 1;
                  targets[3] = (byte) (x + 2);
                  targets[4] = (byte) y;
                  targets[5] = 1;
                  targets[6] = (byte) (x + 3);
                  targets[7] = (byte) y;
                  targets[8] = 1;
                  targets[9] = (byte) (x + 1);
                  targets[10] = (byte) (y - 1);
                  targets[11] = 1;
                  targets[12] = (byte) (x + 2);
                  targets[13] = (byte) (y - 1);
                  targets[14] = 1;
                  targets[15] = (byte) (x + 3);
                  targets[16] = (byte) (y - 1);
                  targets[17] = 1;
                  targets[18] = (byte) (x + 1);
                  targets[19] = (byte) (y + 1);
                  targets[20] = 1;
                  targets[21] = (byte) (x + 2);
                  targets[22] = (byte) (y + 1);
                  targets[23] = 1;
                  targets[24] = (byte) (x + 3);
                  targets[25] = (byte) (y + 1);
                  targets[26] = 1;
                  break;
               default:
                  break;
            }
            for (int i = 0; i < targets.length; i++) {
               if (targets[i] < 0) {
                  targets[i] = 0;
               }
            }
            player.applyAction(14);
            pendingAttacks.addElement(targets);
            pendingAttacks.addElement(player);
            skillDamageBonus = lionDanceStats[level][0] + roll(lionDanceStats[level][1] / 2, (byte) 1);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Starts the countdown at the current game time; saveGameState stores the duration minus the
    * time elapsed since.
    */
   public static void setQuestTimer(int duration) {
      timerDuration = duration;
      timerStart = gameTime;
   }
}
