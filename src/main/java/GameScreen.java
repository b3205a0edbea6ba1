/*
 * Runs the frame loop, turns key events into two bit sets, draws the title-menu pages and their
 * shared panels, and saves and loads progress in named records. A thread started by startGame
 * repaints once per Game.frameDelay and advances Game.tick. Paint code reads keysDown and
 * keysPressed through isKeyDown, isKeyPressed and isAnyKeyDown, which consume the pressed bits.
 * setPhase switches screens, and setState picks a sub-state inside the current one: a title page
 * in phase 2, a turn sub-phase in phase 3, a mode in phase 4. Saving writes Game's static state
 * field by field with DataOutputStream, and each loader reads the fields back in the same order,
 * so each writer and its reader must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract, so the object actually shown is a subclass. This class holds the screen state, images,
 * sounds and input bits that the subclass shares, and it is the Runnable of the frame thread.
 */
public abstract class GameScreen extends BaseCanvas implements Runnable {
   private GameMIDlet midlet = null;
   /**
    * Current top-level screen number, changed only through setPhase; it is -1 until the first
    * setPhase.
    */
   private byte phase = -1;
   /**
    * Level id that switchScreen hands to the loader.
    */
   protected byte levelId = -1;
   /**
    * Sub-state stored with levelId by switchScreen.
    */
   public byte levelSub;
   /**
    * Title-menu page that paintMainMenu draws, 0 to 5; setState writes it while the phase is 2.
    */
   private byte pendingSub;
   /**
    * Animation step of drawGrowingPanel, 0 to 6; setting it back to 0 makes the panel grow again.
    */
   private byte growStep = 0;
   /**
    * Pixel scroll of the text in drawScrollList, from 0 up to the text height minus the panel
    * height.
    */
   private int scrollOffset = 0;
   /**
    * Within one pass of run this first holds the frame start time and then the time the frame
    * took.
    */
   private long startMillis;
   /**
    * Milliseconds left in the frame budget, passed to wait.
    */
   private long lastDelay = 0L;
   /**
    * Bit numbers 5, 17 and 14, which keyPressed sets for KEY_NUM5 and for the codes -6 and -5.
    */
   public final byte[] okKeys = new byte[]{5, 17, 14};
   /**
    * Bit numbers 18 and 7, set for code -7 and for KEY_NUM7.
    */
   public final byte[] backKeys = new byte[]{18, 7};
   public Font normalFont;
   public Font largeFont;
   private String[] textLines = null;
   char lastChar;
   public byte townChoice = 0;
   public boolean playerTurn = true;
   byte dialogueStep = 0;
   public boolean attacking = false;
   boolean deployPhase = false;
   byte lineType = 0;
   public boolean itemUsed = false;
   /**
    * Item counts copied by saveItemCounts; the resume record stores and restores them next to the
    * live counts.
    */
   public byte[] savedCounts = new byte[22];
   /**
    * Interior of the current panel as x, y, width, height. drawGrowingPanel writes it on every
    * call, and drawScrollList clips to it and fills it.
    */
   int[] panelBounds = new int[4];
   /**
    * False makes a page redraw its static parts. setPhase, setState and hideNotify clear it.
    */
   public boolean screenDrawn = false;
   /**
    * Hurt flags copied by saveHurtFlags, one per player unit in list order, kept in the resume
    * record.
    */
   public boolean[] savedHurt = new boolean[50];
   public byte selectFrame = -1;
   byte speakerId = 0;
   // bit set of keys currently held down
   int keysDown = 0;
   // bit set of keys pressed since they were last consumed
   int keysPressed = 0;
   /**
    * The only thread allowed to run the frame loop. It is volatile, so the running loop sees a
    * change made by startGame or stopThread.
    */
   private volatile Thread gameThread;
   /**
    * Highlighted title-menu entry, 1 to 6, wrapping at both ends.
    */
   protected byte menuChoice = 1;
   public Image statusBar;
   public Image screenBuffer;
   public Image shopSign;
   public Image barracksSign;
   public Image logo;
   public Image tileTop;
   public Image tileBottom;
   public Image clinicSign;
   public Image[] splashImages;
   public Image[] portraits;
   public Image townBackground;
   public Image menuBackground;
   public Image moveAreaImage;
   public Sprite cornerTop;
   public Sprite cornerBottom;
   public Sprite arrowUp;
   public Sprite arrowDown;
   public Sprite townIcons;
   public Sprite townSelectAnim;
   public Sprite loadingItem;
   public Sprite arrowLeft;
   public Sprite menuBar;
   Sprite panelTile;
   public Sprite[][][] unitSprites = new Sprite[2][11][3];
   public Sprite[] endSprites = new Sprite[11];
   public Sprite[] effectSprites = new Sprite[6];
   public Sprite cursorArrow;
   public Sprite cursorAnim;
   public Image attackAreaImage;
   public Image targetAreaImage;
   /**
    * Used by switchScreen to start a level and by resumeBattle to reload the map.
    */
   GameLoader loader;
   public Image backdrop;
   Image[] tileImages;
   byte menuIndex;
   byte lineLength;
   public byte subPhase;
   public byte lastSubPhase;
   byte shownChars;
   byte charTimer;
   byte lastIndex;
   byte optionChoice = -1;
   byte optionIndex = 0;
   public boolean ready;
   public boolean mapDrawn;
   public boolean shopLoaded;
   public boolean menuLoaded;
   // set by the loader thread once its task is done; paint waits on it
   public boolean loadDone;
   // the dialogue page: two lines of twelve characters in the box below the map
   char[] charBuffer = new char[24];
   byte charWidth = 15;
   byte lineSpacing = 17;
   public byte pendingMode;
   public byte savedPageOffset = 0;
   public byte savedChoiceIndex = 0;
   /**
    * Text for title page 3; page 1 shows pauseLines instead.
    */
   public String[] choiceLines;
   public String[] pauseLines;
   public String[] storyLines;
   byte[] menuOptions;
   /**
    * One flag per record: indexes 0 and 1 for save0 and save1, index 2 for the resume record
    * save2. The flags are mirrored in the savestate record.
    */
   public boolean[] recordFlags;
   /**
    * Track that playCurrent plays and stopMusic halts; setMusic replaces it.
    */
   SoundPlayer screenMusic;
   SoundPlayer attackSound;
   SoundPlayer magicSound;
   SoundPlayer bgmMusic;
   SoundPlayer healSound;
   SoundPlayer levelUpSound;
   SoundPlayer musicE;
   SoundPlayer musicF;
   /**
    * Open dialogue script of the current stage. It is null until sub-phase 13 opens it, and
    * resetLevel clears it.
    */
   DataInputStream script;

   /**
    * Reads the three record flags, sets the scroll margins and fonts, and loads the splash images,
    * title logo and loading sprite. The frame loop does not run until startGame is called.
    */
   public GameScreen(GameMIDlet midlet) {
      this.midlet = midlet;
      this.recordFlags = new boolean[3];
      byte[] states;
      // A missing savestate record means no record was ever written, so every flag starts false.
      if ((states = Game.readWriteSave(true, null, "savestate")) == null) {
         this.recordFlags[0] = false;
         this.recordFlags[1] = false;
         this.recordFlags[2] = false;
      } else {
         this.recordFlags[0] = states[0] == 1;
         this.recordFlags[1] = states[1] == 1;
         this.recordFlags[2] = states[2] == 1;
      }

      // The bottom margin leaves 24 pixels beyond the usual 40, so scrollDownEdge is 272 - 40 - 24
      // = 208.
      Game.viewHeight = 272;
      Game.scrollUpEdge = 40;
      Game.scrollRightEdge = 176;
      Game.scrollLeftEdge = 40;
      Game.scrollDownEdge = Game.viewHeight - 40 - 24;
      this.normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      this.splashImages = new Image[2];

      for(int index = 0; index < 2; ++index) {
         this.splashImages[index] = Game.loadImage("/logo_" + index + ".png");
      }

      this.logo = Game.loadImage("/name_title.png");
      this.loadingItem = new Sprite("/loading_item.png", 2, 0, 24, false);
      Game.soundEnabled = true;
      Game.tick = 0;
   }

   /**
    * savedCounts has 22 entries, so Game.items must have no more than that.
    */
   public final void saveItemCounts() {
      // Copies each live count into the snapshot that quitBattle stores beside it.
      for(int index = 0; index < Game.items.length; ++index) {
         this.savedCounts[index] = Game.items[index].count;
      }

   }

   /**
    * savedHurt has room for 50 player units.
    */
   public final void saveHurtFlags() {
      // Index i of the snapshot matches Game.generals[i].
      for(byte index = 0; index < Game.generalCount; ++index) {
         this.savedHurt[index] = Game.generals[index].hurt;
      }

   }

   public final synchronized void startGame() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * unitGrid has tileRows rows and tileCols columns, with -1 marking an empty cell. Player
    * units are refilled to maxSoldiers, and the ally list and gold start over.
    */
   public final void resetLevel() {
      // Clearing script lets sub-phase 13 open the new stage's dialogue script.
      this.deployPhase = false;
      this.script = null;
      // Rows come first, so a cell is unitGrid[row][col].
      Game.unitGrid = new byte[Game.tileRows][Game.tileCols];

      int index;
      for(index = 0; index < Game.tileRows; ++index) {
         for(int column = 0; column < Game.tileCols; ++column) {
            Game.unitGrid[index][column] = -1;
         }
      }

      for(index = 0; index < Game.generalCount; ++index) {
         Game.generals[index].soldiers = Game.generals[index].maxSoldiers;
      }

      // Ally slots start empty here, and allyCount is not changed by this method.
      Game.units = new Unit[50];
      Game.turnNumber = 0;
   }

   public final void drawBackdrop(Graphics g) {
      g.drawImage(this.backdrop, 0, 0, 20);
   }

   /**
    * Fills a box and traces five nested one-pixel outlines, each inset one pixel more than the
    * last, then puts corner sprites on all four corners. A negative x centres the box on the
    * 240-pixel width.
    */
   public final void drawPanel(Graphics g, int x, int y, int width, int height, int fillColor) {
      if (x < 0) {
         // Shift binds looser than subtraction, so this is (240 - width) / 2: a box 64 wide lands
         // at x 88.
         x = 240 - width >> 1;
      }

      g.setColor(fillColor);
      g.fillRect(x, y, width, height);
      g.setColor(196864);
      g.drawRect(x, y, width - 1, height - 1);
      g.setColor(9065735);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      g.setColor(16771927);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
      g.setColor(7755288);
      g.drawRect(x + 3, y + 3, width - 7, height - 7);
      g.setColor(10055967);
      g.drawRect(x + 4, y + 4, width - 9, height - 9);
      // The right-hand corners use the same sprite mirrored, anchored at x + width.
      this.cornerTop.paintStatic(g, x, y, false);
      this.cornerTop.paintStatic(g, x + width, y, true);
      // The bottom corners sit 16 pixels above the box's bottom edge.
      this.cornerBottom.paintStatic(g, x, y + height - 16, false);
      this.cornerBottom.paintStatic(g, x + width, y + height - 16, true);
   }

   /**
    * Draws the title page chosen by pendingSub and handles that page's keys in the same call. Page
    * 0 is the main menu, 1 and 3 are scrolling text, 2 is the sound switch, 4 the records and 5
    * the generals' list and texts.
    */
   public final void paintMainMenu(Graphics g) {
      switch(this.pendingSub) {
      case 0:
         boolean handled = false;
         // Keys are cleared after any input on this page, so one press moves or chooses only once.
         if (this.keysPressed != 0) {
            if (this.isAnyKeyDown(this.okKeys)) {
               switch(this.menuChoice) {
               case 1:
                  Game.stageIndex = 0;
                  Game.generals = new Unit[50];
                  Game.generalCount = 0;
                  Game.items = new GameItem[22];

                  for(int index = 0; index < Game.items.length; ++index) {
                     Game.items[index] = new GameItem(index);
                  }

                  // A new game starts at stage 0 with no player units, counts of 5, 3 and 1 for
                  // the first three items, and gold 3000.
                  Game.items[0].count = 5;
                  Game.items[1].count = 3;
                  Game.items[2].count = 1;
                  Game.gold = 3000;
                  // Level 4 starts with sub-state 1. handled stays false here, so the menu is
                  // still painted this frame.
                  this.switchScreen((byte)4, (byte)1);
                  break;
               case 2:
                  // Entries 2 to 5 open pages 4, 2, 1 and 3.
                  this.setState((byte)4);
                  break;
               case 3:
                  this.setState((byte)2);
                  break;
               case 4:
                  this.setState((byte)1);
                  break;
               case 5:
                  this.setState((byte)3);
                  break;
               case 6:
                  // Quitting halts the music and ends the frame loop before the MIDlet is
                  // destroyed.
                  this.stopMusic();
                  this.stopThread();
                  WRAPPER.destroyWrapped(this.midlet);
               }

               // After setState, screenDrawn is false and the new page draws on the next frame, so
               // the menu is not painted now.
               if (this.menuChoice != 1) {
                  handled = true;
               }
            } else if (this.isKeyDown((byte)10)) {
               // Bit 10 steps back and bit 12 steps forward through entries 1 to 6, with wrapping.
               // isKeyDown keeps returning true while the key is held, so the choice repeats.
               --this.menuChoice;
               if (this.menuChoice < 1) {
                  this.menuChoice = 6;
               }
            } else if (this.isKeyDown((byte)12)) {
               ++this.menuChoice;
               if (this.menuChoice >= 7) {
                  this.menuChoice = 1;
               }
            }

            this.clearKeys();
         }

         if (!handled) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.menuBackground, 0, 0, 20);
            // The bar's frame number equals menuChoice.
            this.menuBar.paintFrame(this.menuChoice, g, 120, 280, false);
            // tick % 7 runs 0 to 6 and the offset becomes 0,1,2,3,2,1,0, so the two arrows bob
            // three pixels toward the bar and back. For example, tick 5 gives an offset of 1.
            int bounce = Game.tick % 7;
            this.arrowLeft.paint(g, 70 + (bounce > 3 ? 6 - bounce : bounce), 282, false);
            this.arrowLeft.paint(g, 170 - (bounce > 3 ? 6 - bounce : bounce), 282, true);
         }
         break;
      case 1:
         // The panel takes seven frames to grow. OK and back keys only leave the page once it is
         // fully drawn.
         if (!this.screenDrawn) {
            this.drawBackdrop(g);
            this.screenDrawn = this.drawGrowingPanel(g, 17, 7, 6);
            // drawGrowingPanel rewrites panelBounds on each call, so this inset is applied once
            // per frame, and the last one stays for the text list. At full width x goes from 20 to
            // 25 and the width from 198 to 173.
            this.panelBounds[0] += 5;
            this.panelBounds[1] += 5;
            this.panelBounds[2] -= 25;
            this.panelBounds[3] -= 10;
            if (this.screenDrawn) {
               this.menuBar.paintFrame(4, g, 120, 32, false);
            }
         } else if (this.isAnyKeyDown(this.okKeys) || this.isAnyKeyDown(this.backKeys)) {
            this.setState((byte)0);
            this.clearKeys();
            break;
         }

         // The list is drawn every frame, but scrolls only once the panel is complete.
         this.drawScrollList(g, this.pauseLines, 18, 120, this.screenDrawn);
         break;
      case 2:
         // Leaving applies the sound choice: the music restarts looping when sound is on and halts
         // when it is off.
         if (this.isAnyKeyDown(this.okKeys) || this.isAnyKeyDown(this.backKeys)) {
            this.setState((byte)0);
            if (Game.soundEnabled) {
               this.playCurrent(true);
            } else {
               this.stopMusic();
            }

            this.clearKeys();
            break;
         }

         // One press of bit 10 turns sound on, and one press of bit 12 turns it off.
         if (this.isKeyPressed((byte)10)) {
            Game.soundEnabled = true;
         } else if (this.isKeyPressed((byte)12)) {
            Game.soundEnabled = false;
         }

         // The static parts are drawn once. The labels below repaint every frame so that the
         // colour swap follows the switch.
         if (!this.screenDrawn) {
            this.drawBackdrop(g);
            g.drawImage(this.logo, 120, 30, 17);
            this.drawPanel(g, -1, 90, 64, 32, 12422964);
            this.drawPanel(g, -1, 122, 128, 110, 12422964);
            this.menuBar.paintFrame(3, g, 120, 100, false);
            g.setClip(0, 0, 240, 320);
            this.screenDrawn = true;
         }

         g.setColor(16776010);
         g.drawString(Game.getMenuLabel(4), 120, 145, 17);
         // The chosen option gets the first colour and the other option the second; the two swap
         // with soundEnabled.
         g.setColor(Game.soundEnabled ? 14215448 : 9466963);
         g.drawString(Game.getMenuLabel(5), 90, 180, 17);
         g.setColor(Game.soundEnabled ? 9466963 : 14215448);
         g.drawString(Game.getMenuLabel(6), 150, 180, 17);
         break;
      case 3:
         // Same grow-then-list flow as page 1, placed lower under the logo and with no scroll
         // arrows.
         if (!this.screenDrawn) {
            this.drawBackdrop(g);
            g.drawImage(this.logo, 120, 30, 17);
            this.screenDrawn = this.drawGrowingPanel(g, 100, 5, 6);
            this.panelBounds[0] += 5;
            this.panelBounds[1] += 5;
            this.panelBounds[2] -= 25;
            this.panelBounds[3] -= 10;
            if (this.screenDrawn) {
               this.menuBar.paintFrame(5, g, 120, 118, false);
            }
         } else if (this.isAnyKeyDown(this.okKeys) || this.isAnyKeyDown(this.backKeys)) {
            this.setState((byte)0);
            this.clearKeys();
            break;
         }

         this.drawScrollList(g, this.choiceLines, 18, -1, this.screenDrawn);
         break;
      case 4:
         if (!this.screenDrawn) {
            this.drawBackdrop(g);
            g.drawImage(this.logo, 120, 30, 17);
            this.drawPanel(g, -1, 100, 100, 80, 16375618);
            this.drawPanel(g, 0, 288, 240, 32, 16375618);
            this.screenDrawn = true;
         }

         g.setColor(16375618);
         g.fillRect(80, 110, 80, 60);
         g.fillRect(15, 295, 210, 20);
         g.setColor(16777215);
         // moveCount is the highlighted row, 0 to 2, and the bar sits 20 pixels per row below y
         // 110, so row 2 is at y 150.
         g.fillRect(80, 110 + Game.moveCount * 20, 80, 20);
         // Rows without a record are drawn in the second colour.
         g.setColor(this.recordFlags[0] ? 0 : 8947848);
         g.drawString("Record 1", 120, 110, 17);
         g.setColor(this.recordFlags[1] ? 0 : 8947848);
         g.drawString("Record 2", 120, 130, 17);
         g.setColor(this.recordFlags[2] ? 0 : 8947848);
         g.drawString("Resume", 120, 150, 17);
         g.setColor(0);
         switch(Game.moveCount) {
         case 0:
         case 1:
            if (this.recordFlags[Game.moveCount]) {
               g.drawString("Record can be read", 120, 296, 17);
            } else {
               g.drawString("Record is NULL!", 120, 296, 17);
            }
            break;
         case 2:
            if (this.recordFlags[Game.moveCount]) {
               g.drawString("Deleting after loading!", 120, 296, 17);
            } else {
               g.drawString("Record is NULL!", 120, 296, 17);
            }
         }

         // OK does nothing on a row whose flag is false.
         if (this.isAnyKeyDown(this.okKeys)) {
            if (this.recordFlags[Game.moveCount]) {
               switch(Game.moveCount) {
               case 0:
               case 1:
                  // A numbered record is loaded into Game's state, then level 4 starts with
                  // sub-state 0.
                  this.loadRecord(Game.moveCount);
                  this.switchScreen((byte)4, (byte)0);
                  break;
               case 2:
                  // The Resume row starts level 3 with sub-state 1. Its flag is cleared and saved
                  // at once, so Resume is offered only until it is used.
                  this.switchScreen((byte)3, (byte)1);
                  this.recordFlags[Game.moveCount] = false;
                  this.saveRecordFlags();
               }
            }
         } else {
            if (this.isAnyKeyDown(this.backKeys)) {
               this.setState((byte)0);
               break;
            }

            // Bits 11 and 13 move the row one step per press, wrapping between 0 and 2.
            if (this.isKeyPressed((byte)11)) {
               --Game.moveCount;
               if (Game.moveCount < 0) {
                  Game.moveCount = 2;
               }
            } else if (this.isKeyPressed((byte)13)) {
               ++Game.moveCount;
               if (Game.moveCount > 2) {
                  Game.moveCount = 0;
               }
            }
         }
         break;
      case 5:
         // Page 5 has two views chosen by moveCount: 0 is the name list and 1 is the text of the
         // chosen name.
         switch(Game.moveCount) {
         case 0:
            if (!this.screenDrawn) {
               this.drawBackdrop(g);
               this.screenDrawn = this.drawGrowingPanel(g, 17, 7, 6);
               if (this.screenDrawn) {
                  this.menuBar.paintFrame(4, g, 120, 32, false);
               }
               break;
            }

            // This page shows a 10-row window onto generalNames. subIndex is the highlighted
            // row (0 to 9) and waitCount is the index of the top row (0 to length-10), so the
            // chosen name is subIndex + waitCount. For example, with 25 names, row 9 with top
            // 15 picks index 24. At least 10 names are needed, because 10 rows are always drawn.
            byte lastTop = (byte)(Game.generalNames.length - 10);
            int pressedArrow = 0;
            // OK opens view 1 and loads the text file named by the chosen index, for example
            // /24.txt for index 24. growStep and scrollOffset are reset so the panel grows again.
            if (this.isAnyKeyDown(this.okKeys)) {
               Game.moveCount = 1;
               this.scrollOffset = 0;
               this.growStep = 0;
               this.textLines = GameLoader.readLines("/" + (Game.subIndex + Game.waitCount) + ".txt");
               this.screenDrawn = false;
            } else {
               if (this.isAnyKeyDown(this.backKeys)) {
                  this.setState((byte)0);
                  this.clearKeys();
                  return;
               }

               // Moving past the top or bottom row scrolls the window by one row instead, until
               // the top index reaches 0 or lastTop.
               if (this.isKeyDown((byte)11)) {
                  --Game.subIndex;
                  if (Game.subIndex < 0) {
                     if (Game.waitCount > 0) {
                        --Game.waitCount;
                     }

                     Game.subIndex = 0;
                  }

                  pressedArrow = 2;
               } else if (this.isKeyDown((byte)13)) {
                  ++Game.subIndex;
                  if (Game.subIndex >= 10) {
                     if (Game.waitCount < lastTop) {
                        ++Game.waitCount;
                     }

                     Game.subIndex = 9;
                  }

                  pressedArrow = 1;
               }
            }

            // The list area is cleared and refilled on every frame inside this clip.
            g.setClip(25, 56, 190, 202);
            g.setColor(16377235);
            g.fillRect(25, 56, 190, 202);
            // The up arrow shows unless the first name is chosen, and the down arrow unless the
            // last one is. Frame 1 marks the direction just pressed.
            if (Game.subIndex + Game.waitCount > 0) {
               this.arrowUp.paintFrame(pressedArrow == 2 ? 1 : 0, g, 170, 120, false);
            }

            if (Game.subIndex + Game.waitCount < Game.generalNames.length - 1) {
               this.arrowDown.paintFrame(pressedArrow == 1 ? 1 : 0, g, 170, 160, false);
            }

            g.setClip(0, 0, 240, 320);

            for(byte row = 0; row < 10; ++row) {
               if (row == Game.subIndex) {
                  // The chosen row is drawn as outlined text and the others in a plain colour, 19
                  // pixels apart starting at y 60.
                  Game.drawOutlinedText(Game.generalNames[row + Game.waitCount], 100, 60 + row * 19, g, 65280, 0, 17);
               } else {
                  g.setColor(6710886);
                  g.drawString(Game.generalNames[row + Game.waitCount], 100, 60 + row * 19, 17);
               }
            }
            break;
         case 1:
            if (!this.screenDrawn) {
               this.drawBackdrop(g);
               this.screenDrawn = this.drawGrowingPanel(g, 17, 7, 6);
               this.panelBounds[0] += 5;
               this.panelBounds[1] += 5;
               this.panelBounds[2] -= 25;
               this.panelBounds[3] -= 10;
               if (this.screenDrawn) {
                  g.setClip(0, 0, 240, 320);
                  // The chosen name heads the text panel once the panel has grown.
                  Game.drawOutlinedText(Game.generalNames[Game.subIndex + Game.waitCount], 120, 32, g, 16777215, 0, 17);
               }
            } else if (this.isAnyKeyDown(this.okKeys) || this.isAnyKeyDown(this.backKeys)) {
               // Returning to the list keeps subIndex and waitCount, so the same name stays
               // chosen.
               this.screenDrawn = false;
               Game.moveCount = 0;
               this.scrollOffset = 0;
               this.growStep = 0;
               this.textLines = null;
               this.clearKeys();
               break;
            }

            this.drawScrollList(g, this.textLines, 18, 120, this.screenDrawn);
         }
      }

   }

   /**
    * Draws one frame of a panel that widens from the centre over seven calls and returns true on
    * the seventh call. Each call sets panelBounds to the interior at the current width.
    */
   public final boolean drawGrowingPanel(Graphics g, int top, int rows, int size) {
      boolean finished = false;
      // Each step widens the panel by 16 pixels per side: step 0 spans x 110 to 130 and step 6
      // spans x 14 to 226.
      int left = 110 - (this.growStep << 4);
      int right = 130 + (this.growStep << 4);
      int innerTop = top + 8;
      int innerBottom = top + this.panelTile.frameHeight * rows - 8;
      // At step 6 the interior starts at x 20 and is 226 - 14 - 14 = 198 wide. Its height leaves
      // out one top tile and one bottom tile.
      this.panelBounds[0] = left + 6;
      this.panelBounds[1] = innerTop + this.tileTop.getHeight();
      this.panelBounds[2] = right - left - 14;
      this.panelBounds[3] = innerBottom - innerTop - (this.tileTop.getHeight() << 1);
      // Step 0 draws only the side tiles and no fill.
      if (this.growStep > 0) {
         for(int x = left; x < right - 10; x += this.tileTop.getWidth()) {
            g.drawImage(this.tileTop, x, innerTop, 20);
            g.drawImage(this.tileBottom, x, innerBottom, 36);
         }

         g.setColor(16377235);
         g.fillRect(this.panelBounds[0], this.panelBounds[1], this.panelBounds[2], this.panelBounds[3]);
      }

      // The border tiles swap their mirroring every two ticks of Game.tick and alternate from row
      // to row, which animates the frame.
      boolean flip = Game.tick / 2 % 2 == 0;
      this.panelTile.paintFrame(0, g, left, top, flip);
      this.panelTile.paintFrame(0, g, right, top, !flip);
      flip = !flip;

      int row;
      // The top row uses frame 0, the middle rows frame 1 and the last row frame 2; with rows 7
      // there are five middle rows.
      for(row = 1; row < rows - 1; ++row) {
         this.panelTile.paintFrame(1, g, left, top + row * this.panelTile.frameHeight, flip);
         this.panelTile.paintFrame(1, g, right, top + row * this.panelTile.frameHeight, !flip);
         flip = !flip;
      }

      this.panelTile.paintFrame(2, g, left, top + row * this.panelTile.frameHeight, flip);
      this.panelTile.paintFrame(2, g, right, top + row * this.panelTile.frameHeight, !flip);
      // growStep stops at 6, so later calls keep drawing the full panel and return true.
      if (this.growStep < 6) {
         ++this.growStep;
      } else {
         finished = true;
      }

      return finished;
   }

   /**
    * While active, scrolls the text five pixels per frame as long as bit 13 or bit 11 is held. It
    * then clears the panel interior and draws only the lines that fall inside it, 18 pixels apart.
    * Inactive calls draw at the current offset and ignore keys. lines must not be null.
    */
   private void drawScrollList(Graphics g, String[] lines, int lineHeight, int arrowY, boolean active) {
      if (active) {
         int pressedArrow = 0;
         // maxOffset is how far the text overflows the panel: 20 lines in a panel 150 high give
         // 360 - 150 = 210. Shorter text is clamped to 0 when scrolling down.
         int maxOffset = lines.length * 18 - this.panelBounds[3];
         if (this.isKeyDown((byte)13)) {
            this.scrollOffset += 5;
            if (maxOffset < 0) {
               maxOffset = 0;
            }

            if (this.scrollOffset > maxOffset) {
               this.scrollOffset = maxOffset;
            }

            pressedArrow = 1;
         } else if (this.isKeyDown((byte)11)) {
            this.scrollOffset -= 5;
            if (this.scrollOffset < 0) {
               this.scrollOffset = 0;
            }

            pressedArrow = 2;
         }

         // Arrows appear only for a positive arrowY; page 3 passes -1 and shows none.
         if (arrowY > 0) {
            this.arrowUp.paintFrame(pressedArrow == 2 ? 1 : 0, g, 210, arrowY, false);
            this.arrowDown.paintFrame(pressedArrow == 1 ? 1 : 0, g, 210, arrowY + 35, false);
         }
      }

      // Clipping to the interior cuts off the parts of the first and last lines that cross its
      // edges.
      g.setClip(this.panelBounds[0], this.panelBounds[1], this.panelBounds[2], this.panelBounds[3]);
      g.setColor(16377235);
      g.fillRect(this.panelBounds[0], this.panelBounds[1], this.panelBounds[2], this.panelBounds[3]);
      g.setColor(0);
      int end = 0;
      int line;
      if ((line = (this.scrollOffset + this.panelBounds[3]) / 18) < lines.length) {
         end = line + 1;
      } else {
         end = lines.length;
      }

      for(line = this.scrollOffset / 18; line < end; ++line) {
         g.drawString(lines[line], this.panelBounds[0] + 30, this.panelBounds[1] + line * 18 - this.scrollOffset, 20);
      }

   }

   /**
    * Draws a box centred horizontally, highlights row selected and centres each label taken from
    * Game.getMenuLabel on its own 20-pixel row.
    */
   public final void drawMenu(Graphics g, int x, int y, int width, byte[] labels, int selected, int extra, int fillColor, int highlightColor) {
      // Three labels make a box 20 * 3 + 16 = 76 pixels tall, and the rows start 8 pixels inside
      // its top and sides.
      int left = 240 - width >> 1;
      this.drawPanel(g, left, y, width, 20 * labels.length + 16, fillColor);
      left += 8;
      width -= 16;
      y += 8;
      g.setColor(highlightColor);
      g.fillRect(left, y + selected * 20, width, 20);
      g.setColor(0);
      int centerX = left + (width >> 1);

      for(byte index = 0; index < labels.length; ++index) {
         g.drawString(Game.getMenuLabel(labels[index]), centerX, y + index * 20, 17);
      }

   }

   public final byte getScreen() {
      return this.phase;
   }

   /**
    * Runs when the canvas leaves the display. The music halts, phase 3 moves to sub-phase 9 unless
    * it is already there, and the next paint redraws everything.
    */
   protected void hideNotify() {
      this.stopMusic();
      if (this.phase == 3 && this.subPhase != 9) {
         this.setState((byte)9);
      }

      this.screenDrawn = false;
   }

   /**
    * Returns true for a key pressed since the last read, consuming only its pressed bit, or for a
    * key still held. A held key therefore reads true on every frame, which is how the menu and
    * list arrows repeat.
    */
   public final boolean isKeyDown(byte key) {
      if ((this.keysPressed >>> key & 1) == 1) {
         this.keysPressed &= ~(1 << key);
         return true;
      } else {
         return (this.keysDown >>> key & 1) == 1;
      }
   }

   /**
    * Checks the keys in array order and consumes both bits of the first one that was pressed, so a
    * held OK key fires only once. A key that is held but not freshly pressed does not count.
    */
   public final boolean isAnyKeyDown(byte[] keys) {
      if (this.keysPressed == 0) {
         return false;
      } else {
         for(int index = 0; index < keys.length; ++index) {
            if ((this.keysPressed >>> keys[index] & 1) == 1) {
               this.keysPressed &= ~(1 << keys[index]);
               this.keysDown &= ~(1 << keys[index]);
               return true;
            }
         }

         return false;
      }
   }

   /**
    * One-shot form of isKeyDown: a held key does not repeat until it is pressed again.
    */
   public final boolean isKeyPressed(byte key) {
      if ((this.keysPressed >>> key & 1) == 1) {
         this.keysPressed &= ~(1 << key);
         this.keysDown &= ~(1 << key);
         return true;
      } else {
         return false;
      }
   }

   protected void keyPressed(int keyCode) {
      // Digit keys KEY_NUM0 to KEY_NUM9 map to bits 0 to 9, and the other codes map to bits
      // 10 to 19. Bits 10 to 13 are the direction bits the menus read, and each of them is also
      // set by one digit key. okKeys and backKeys hold bit numbers from this table.
      switch(keyCode) {
      case -7:
         this.keysDown |= 262144;
         break;
      case -6:
         this.keysDown |= 131072;
         break;
      case -5:
         this.keysDown |= 16384;
         break;
      // KEY_NUM6 sets bit 6 and then falls through into the -4 case, so it also sets bit 12. Keys
      // 2, 4 and 8 likewise set bits 11, 10 and 13 as well as their own digit bit.
      case KEY_NUM6:
         this.keysDown |= 64;
      case -4:
         this.keysDown |= 4096;
         break;
      case -3:
         this.keysDown |= 1024;
         break;
      case -2:
         this.keysDown |= 8192;
         break;
      case -1:
         this.keysDown |= 2048;
         break;
      case KEY_POUND:
         this.keysDown |= 65536;
         break;
      case KEY_STAR:
         this.keysDown |= 32768;
         break;
      case KEY_NUM0:
         this.keysDown |= 1;
         break;
      case KEY_NUM1:
         this.keysDown |= 2;
         break;
      case KEY_NUM2:
         this.keysDown |= 4;
         this.keysDown |= 2048;
         break;
      case KEY_NUM3:
         this.keysDown |= 8;
         break;
      case KEY_NUM4:
         this.keysDown |= 16;
         this.keysDown |= 1024;
         break;
      case KEY_NUM5:
         this.keysDown |= 32;
         break;
      case KEY_NUM7:
         this.keysDown |= 128;
         break;
      case KEY_NUM8:
         this.keysDown |= 256;
         this.keysDown |= 8192;
         break;
      case KEY_NUM9:
         this.keysDown |= 512;
         break;
      case 99:
         this.keysDown |= 524288;
         break;
      default:
         break;
      }

      // keysPressed becomes every held key, so pressing a second key while one is held marks both
      // as newly pressed.
      this.keysPressed = this.keysDown;
   }

   /**
    * Clears only the held bits, undoing keyPressed case by case. keysPressed is left as it was, so
    * a press released before the next frame is still seen once.
    */
   protected void keyReleased(int keyCode) {
      switch(keyCode) {
      case -7:
         this.keysDown &= -262145;
         break;
      case -6:
         this.keysDown &= -131073;
         break;
      case -5:
         this.keysDown &= -16385;
         break;
      // As in keyPressed, KEY_NUM6 falls through and clears bit 12 as well.
      case KEY_NUM6:
         this.keysDown &= -65;
      case -4:
         this.keysDown &= -4097;
         break;
      case -3:
         this.keysDown &= -1025;
         break;
      case -2:
         this.keysDown &= -8193;
         break;
      case -1:
         this.keysDown &= -2049;
         break;
      case KEY_POUND:
         this.keysDown &= -65537;
         break;
      case KEY_STAR:
         this.keysDown &= -32769;
         break;
      case KEY_NUM0:
         this.keysDown &= -2;
         break;
      case KEY_NUM1:
         this.keysDown &= -3;
         break;
      case KEY_NUM2:
         this.keysDown &= -5;
         this.keysDown &= -2049;
         break;
      case KEY_NUM3:
         this.keysDown &= -9;
         break;
      case KEY_NUM4:
         this.keysDown &= -17;
         this.keysDown &= -1025;
         break;
      case KEY_NUM5:
         this.keysDown &= -33;
         break;
      case KEY_NUM7:
         this.keysDown &= -129;
         break;
      case KEY_NUM8:
         this.keysDown &= -257;
         this.keysDown &= -8193;
         break;
      case KEY_NUM9:
         this.keysDown &= -513;
         break;
      case 99:
         this.keysDown &= -524289;
         break;
      default:
         break;
      }

   }

   /**
    * Reads the "save2" layout written by quitBattle, and the field order must match it exactly.
    * Returns false when there is no record or when any read throws. In that case the globals read
    * so far are already overwritten.
    */
   public final boolean resumeBattle() {
      boolean result = false;
      byte[] data;
      if ((data = Game.readWriteSave(true, null, "save2")) == null) {
         return false;
      } else {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);

         try {
            Game.stageIndex = in.readByte();
            // The map is reloaded and resetLevel runs right after the stage byte, before anything
            // else is read. resetLevel recreates unitGrid and units and zeroes the turn, and the
            // later reads fill those in.
            this.loader.unloadMap();
            this.loader.loadMap();
            this.resetLevel();
            Game.scrollX = in.readShort();
            Game.scrollY = in.readShort();
            Game.selectedX = in.readByte();
            Game.selectedY = in.readByte();
            Game.selectedScreenX = in.readShort();
            Game.selectedScreenY = in.readShort();
            Game.gold = in.readInt();
            Game.turnNumber = in.readShort();
            Game.goalRow = in.readByte();
            Game.goalCol = in.readByte();
            Game.activeUnitIndex = in.readByte();
            Game.enemyCount = in.readByte();
            Game.targetRow = in.readByte();
            Game.targetCol = in.readByte();

            int flagIndex;
            // Each item is rebuilt before its count is set, and its snapshot count follows it, in
            // the order quitBattle wrote them.
            for(int index = 0; index < 22; ++index) {
               Game.items[index] = new GameItem(index);
               Game.items[index].count = in.readByte();
               this.savedCounts[index] = in.readByte();
            }

            // Allies come first: only slots marked 1 carry a unit, and the rest come back null.
            // readPlayerUnits with true then puts every inactive player unit back into units at
            // its mark.
            this.readUnits(in);
            this.readPlayerUnits(in, true);

            for(flagIndex = 0; flagIndex < Game.generalCount; ++flagIndex) {
               this.savedHurt[flagIndex] = in.readBoolean();
            }

            // A resumed game always starts on the player's turn.
            this.playerTurn = true;
            Game.eventResult = 0;
            Game.cameraSettled = true;
            // Selects the unit under the restored cursor, as landing the cursor there would.
            Game.selectAtCursor();
            return true;
         } catch (Exception e) {
            Game.logMessage("load fail in game");
            return result;
         }
      }
   }

   /**
    * Loads a "save0" or "save1" record: stage, gold, the 22 item counts and the player units,
    * with no allies or map state. Game.items must already hold 22 slots.
    */
   private boolean loadRecord(int slot) {
      boolean result = false;
      byte[] data;
      if ((data = Game.readWriteSave(true, null, "save" + slot)) == null) {
         return false;
      } else {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);

         try {
            Game.stageIndex = in.readByte();
            Game.gold = in.readInt();

            for(int index = 0; index < 22; ++index) {
               Game.items[index] = new GameItem(index);
               Game.items[index].count = in.readByte();
            }

            // Without linking, player units are not put into units, but readUnit still marks each
            // inactive one on unitGrid.
            this.readPlayerUnits(in, false);
            return true;
         } catch (Exception e) {
            Game.logMessage("load fail in id " + slot);
            return result;
         }
      }
   }

   /**
    * Reads one unit in writeUnit's order. With inBattle true it rebuilds the stats from level
    * growth and makes a phase-1 unit. With false it reads the hurt and active flags and six stored
    * stats and makes a phase-0 unit. A failed read is logged and the partly filled unit is still
    * returned.
    */
   private static Unit readUnit(DataInputStream in, boolean inBattle) {
      Unit unit = new Unit();

      try {
         unit.mark = in.readByte();
         unit.aiMode = in.readByte();
         unit.row = in.readByte();
         unit.col = in.readByte();
         // setPosition runs as soon as the row and column are known.
         unit.setPosition(unit.row, unit.col);
         unit.facing = in.readByte();
         unit.dropItem = in.readByte();
         unit.exp = in.readShort();
         unit.acted = in.readBoolean();
         unit.armIndex = in.readByte();
         unit.soldiers = in.readShort();
         unit.id = in.readByte();
         unit.level = in.readByte();
         unit.stats = new General(unit.id);
         if (inBattle) {
            unit.phase = 1;
            unit.hurt = false;
            unit.active = false;
            unit.stats.applyGrowth(unit.level, unit.baseStats());
            unit.recalcStats();
         } else {
            unit.phase = 0;
            unit.hurt = in.readBoolean();
            unit.active = in.readBoolean();
            unit.stats.soldiers = in.readShort();
            unit.stats.attack = in.readShort();
            unit.stats.defense = in.readShort();
            unit.stats.intellect = in.readShort();
            unit.stats.speed = in.readShort();
            unit.stats.morale = in.readShort();
            unit.recalcStats();
         }

         // Each inactive unit writes its mark into unitGrid at its cell, so the grid must exist
         // and cover that cell.
         if (!unit.active) {
            Game.unitGrid[unit.row][unit.col] = unit.mark;
         }
      } catch (Exception e) {
         Game.logMessage("load fail unit");
      }

      return unit;
   }

   /**
    * Reads allyCount and one marker byte per slot. A marker of 1 is followed by a unit; any other
    * value leaves the slot null.
    */
   private void readUnits(DataInputStream in) {
      try {
         Game.units = new Unit[50];
         Game.allyCount = in.readByte();

         for(byte index = 0; index < Game.allyCount; ++index) {
            byte present;
            if ((present = in.readByte()) == 1) {
               Game.units[index] = readUnit(in, true);
            } else {
               Game.units[index] = null;
            }
         }
      } catch (Exception e) {
         Game.logMessage("load fail unit in game");
      }

   }

   /**
    * Replaces the whole player-unit list. With linkAllies, each inactive unit is also stored in
    * allies at index mark, and readyCount counts the linked units that have not acted.
    */
   private void readPlayerUnits(DataInputStream in, boolean linkAllies) {
      try {
         Game.readyCount = 0;
         Game.generals = new Unit[50];
         Game.generalCount = in.readByte();

         byte count;
         for(count = 0; count < Game.generalCount; ++count) {
            Game.generals[count] = readUnit(in, false);
            if (linkAllies && !Game.generals[count].active) {
               Game.units[Game.generals[count].mark] = Game.generals[count];
               if (!Game.generals[count].acted) {
                  ++Game.readyCount;
               }
            }
         }

         // The recruit list follows the units: a count byte, then that many ids.
         count = in.readByte();
         // When the stored count is zero, the previous recruitIds array is kept.
         if (count > 0) {
            Game.recruitIds = new byte[count];

            for(byte index = 0; index < count; ++index) {
               Game.recruitIds[index] = in.readByte();
            }
         }
      } catch (Exception e) {
         Game.logMessage("load fail unit of player");
      }

   }

   /**
    * Plays the current screen's music when sound is on. With loop true, a track that is already
    * playing is left alone. With loop false, it is halted and started again.
    */
   public final void playCurrent(boolean loop) {
      if (Game.soundEnabled && this.screenMusic != null) {
         if (this.screenMusic.playing) {
            if (!loop) {
               this.stopMusic();
               this.screenMusic.play(loop);
            }

         } else {
            this.screenMusic.play(loop);
         }
      }
   }

   /**
    * Plays a sound effect once in place of the current track; like the music, only when sound is
    * on.
    */
   public final void playSound(SoundPlayer player) {
      this.setMusic(player);
      this.playCurrent(false);
   }

   /**
    * Flashes the backlight for a hit, a level-up or an item use; vibrate shakes the phone too.
    */
   public final void flashScreen(boolean vibrate) {
      Display display = Display.getDisplay(this.midlet);
      // Both calls take a duration in milliseconds.
      display.flashBacklight(100);
      if (vibrate) {
         display.vibrate(100);
      }
   }

   /**
    * Drops both the held and the pressed bits, so a key held through a screen change is ignored
    * until it is pressed again.
    */
   public final void clearKeys() {
      this.keysPressed = 0;
      this.keysDown = 0;
   }

   /**
    * Frame loop. It ends once gameThread is replaced or cleared, so startGame and stopThread
    * stop an older thread at its next check. Game.tick cycles from 0 to 119 and drives the
    * bouncing arrows and the border flipping. Game.frameDelay is the frame budget in
    * milliseconds: a frame that took 20 ms of a 50 ms budget waits 30 ms, and an overlong frame
    * only yields. Exceptions, including an interrupted wait, are swallowed so the loop keeps
    * running.
    */
   public void run() {
      Thread current = Thread.currentThread();

      while(current == this.gameThread) {
         try {
            if (++Game.tick == 120) {
               Game.tick = 0;
            }

            this.startMillis = System.currentTimeMillis();
            // While the canvas is hidden nothing is painted, but the tick and the frame timing
            // still run.
            if (this.isShown()) {
               this.repaint();
               this.serviceRepaints();
            }

            this.startMillis = System.currentTimeMillis() - this.startMillis;
            this.lastDelay = Game.frameDelay - this.startMillis;
            if (this.startMillis < Game.frameDelay) {
               // wait must hold this object's monitor.
               synchronized(this) {
                  this.wait(this.lastDelay);
               }
            } else {
               Thread.yield();
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Layout of "save2": the stage byte, scroll and selection, the gold int, the turn short,
    * goal, active unit, enemyCount and target. Then come 22 pairs of item count and saved
    * count, the allies block, the player-unit block, and one boolean per player unit. resumeBattle
    * reads the same order.
    */
   public final void quitBattle() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      int index;
      try {
         out.writeByte(Game.stageIndex);
         out.writeShort(Game.scrollX);
         out.writeShort(Game.scrollY);
         out.writeByte(Game.selectedX);
         out.writeByte(Game.selectedY);
         out.writeShort(Game.selectedScreenX);
         out.writeShort(Game.selectedScreenY);
         out.writeInt(Game.gold);
         out.writeShort(Game.turnNumber);
         out.writeByte(Game.goalRow);
         out.writeByte(Game.goalCol);
         out.writeByte(Game.activeUnitIndex);
         out.writeByte(Game.enemyCount);
         out.writeByte(Game.targetRow);
         out.writeByte(Game.targetCol);

         for(index = 0; index < 22; ++index) {
            out.writeByte(Game.items[index].count);
            out.writeByte(this.savedCounts[index]);
         }

         // writeUnits writes a body only for phase-1 allies; phase-0 allies come back through the
         // player-unit block.
         this.writeUnits(out);
         this.writePlayerUnits(out);

         for(index = 0; index < Game.generalCount; ++index) {
            out.writeBoolean(this.savedHurt[index]);
         }

         // The resume flag is set and saved before the record bytes are stored below.
         this.recordFlags[2] = true;
         this.saveRecordFlags();
      } catch (Exception e) {
         Game.logMessage("save fail in game");
      }

      byte[] data = bytes.toByteArray();
      Game.readWriteSave(false, data, "save2");
   }

   /**
    * Stores the three flags as bytes 1 or 0 in savestate, the record the constructor reads.
    */
   private void saveRecordFlags() {
      byte[] states = new byte[3];

      for(byte index = 0; index < 3; ++index) {
         states[index] = (byte)(this.recordFlags[index] ? 1 : 0);
      }

      Game.readWriteSave(false, states, "savestate");
   }

   /**
    * Writes numbered record slot in the layout loadRecord reads: stage byte, gold int, 22 count
    * bytes, then the player-unit block. Afterwards it marks that slot present and saves the flags.
    */
   public final void saveRecord(int slot) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeByte(Game.stageIndex);
         out.writeInt(Game.gold);

         for(int index = 0; index < 22; ++index) {
            out.writeByte(Game.items[index].count);
         }

         this.writePlayerUnits(out);
      } catch (Exception e) {
         Game.logMessage("save fail in id " + slot);
      }

      byte[] data = bytes.toByteArray();
      Game.readWriteSave(false, data, "save" + slot);
      this.recordFlags[slot] = true;
      this.saveRecordFlags();
   }

   /**
    * Writes the fields in the order readUnit reads them. Only a phase-0 unit adds the hurt and
    * active flags and six stat shorts, matching readUnit with inBattle false.
    */
   private static void writeUnit(DataOutputStream out, Unit unit) {
      try {
         out.writeByte(unit.mark);
         out.writeByte(unit.aiMode);
         out.writeByte(unit.row);
         out.writeByte(unit.col);
         out.writeByte(unit.facing);
         out.writeByte(unit.dropItem);
         out.writeShort(unit.exp);
         out.writeBoolean(unit.acted);
         out.writeByte(unit.armIndex);
         out.writeShort(unit.soldiers);
         out.writeByte(unit.id);
         out.writeByte(unit.level);
         if (unit.phase == 0) {
            out.writeBoolean(unit.hurt);
            out.writeBoolean(unit.active);
            out.writeShort(unit.stats.soldiers);
            out.writeShort(unit.stats.attack);
            out.writeShort(unit.stats.defense);
            out.writeShort(unit.stats.intellect);
            out.writeShort(unit.stats.speed);
            out.writeShort(unit.stats.morale);
         }
      } catch (Exception e) {
         Game.logMessage("save fail unit");
      }

   }

   /**
    * For each slot, writes the unit's phase, or -1 for an empty slot, and writes a unit body only
    * when the phase is 1. readUnits treats only 1 as a present unit, so phase-0 slots read back as
    * null.
    */
   private void writeUnits(DataOutputStream out) {
      try {
         out.writeByte(Game.allyCount);

         for(byte index = 0; index < Game.allyCount; ++index) {
            if (Game.units[index] != null) {
               out.writeByte(Game.units[index].phase);
               if (Game.units[index].phase == 1) {
                  writeUnit(out, Game.units[index]);
               }
            } else {
               out.writeByte(-1);
            }
         }
      } catch (Exception e) {
         Game.logMessage("save fail unit in game");
      }

   }

   /**
    * Writes generalCount, each player unit, then the recruit ids after their count. A null list is
    * written as count 0, which readPlayerUnits treats as keeping the list it already has.
    */
   private void writePlayerUnits(DataOutputStream out) {
      try {
         out.writeByte(Game.generalCount);

         int index;
         for(index = 0; index < Game.generalCount; ++index) {
            writeUnit(out, Game.generals[index]);
         }

         if (Game.recruitIds != null) {
            out.writeByte(Game.recruitIds.length);

            for(index = 0; index < Game.recruitIds.length; ++index) {
               out.writeByte(Game.recruitIds[index]);
            }
         } else {
            out.writeByte(0);
         }
      } catch (Exception e) {
         Game.logMessage("save fail unit of player");
      }

   }

   /**
    * Halts the old track before switching, then calls stop on the new one; player must not be
    * null. Playback starts only through playCurrent.
    */
   public final void setMusic(SoundPlayer player) {
      if (this.screenMusic != null) {
         this.screenMusic.halt();
      }

      this.screenMusic = player;
      this.screenMusic.stop();
   }

   /**
    * Note the swap: col goes to lastMoveX and row to lastMoveY.
    */
   public static void focusOn(int row, int col) {
      Game.lastMoveX = (byte)col;
      Game.lastMoveY = (byte)row;
   }

   /**
    * Halts the music, records the level and sub-state, enters phase 0 and hands the level to the
    * loader.
    */
   public final void switchScreen(byte level, byte sub) {
      this.stopMusic();
      this.levelId = level;
      this.levelSub = sub;
      this.setPhase((byte)0);
      this.loader.startWithState(this.levelId);
   }

   /**
    * Every phase change forces a full redraw and drops all key bits. Phase 2 restarts the looping
    * music and highlights entry 1. Phase 3 sets 5 item rows and 6 unit rows. Phase 4 resets
    * townChoice.
    */
   public final void setPhase(byte newPhase) {
      this.screenDrawn = false;
      this.phase = newPhase;
      switch(this.phase) {
      case 2:
         this.playCurrent(true);
         this.menuChoice = 1;
         break;
      case 3:
         Game.itemListRows = 5;
         Game.unitListRows = 6;
      case 0:
      case 1:
      case 5:
      default:
         break;
      case 4:
         this.townChoice = 0;
      }

      this.clearKeys();
   }

   /**
    * What next means depends on the phase: in phase 2 it is the title page, in 3 the sub-phase and
    * in 4 the mode. In any other phase only screenDrawn is cleared.
    */
   public final void setState(byte next) {
      this.screenDrawn = false;
      switch(this.phase) {
      case 2:
         this.pendingSub = next;
         switch(next) {
         case 0:
         case 2:
            break;
         case 1:
         case 3:
            this.scrollOffset = 0;
            this.growStep = 0;
            break;
         case 4:
            Game.moveCount = 0;
            break;
         case 5:
            Game.moveCount = 0;
            Game.subIndex = 0;
            Game.waitCount = 0;
         }
         break;
      case 3:
         this.lastSubPhase = this.subPhase;
         this.subPhase = next;
         this.mapDrawn = false;
         switch(this.subPhase) {
         case 0:
            this.dialogueStep = 0;
            break;
         case 1:
            boolean selected = false;
            // After the first pass, this picks the next phase-1 ally from index subIndex
            // onward, selects it and leaves subIndex just past it. With none left, it moves to
            // sub-phase 7, counts the turn and returns, so focusOn below is not reached.
            if (!this.playerTurn) {
               while(Game.subIndex < Game.allyCount) {
                  if (Game.units[Game.subIndex] != null && Game.units[Game.subIndex].phase == 1) {
                     Game.units[Game.subIndex++].select();
                     selected = true;
                     break;
                  }

                  ++Game.subIndex;
               }

               if (!selected) {
                  this.setState((byte)7);
                  ++Game.turnNumber;
                  return;
               }

               // The camera target moves to the unit just selected.
               focusOn(Game.activeUnit.row, Game.activeUnit.col);
            }
            break;
         case 2:
            // -1 means no option has been chosen yet.
            this.optionChoice = -1;
            this.optionIndex = 0;
            break;
         case 3:
            this.menuIndex = 0;
            break;
         case 5:
            // The item list opens at its first page and entry, with itemListRows rows.
            Game.waitCount = 0;
            Game.moveCount = 2;
            this.itemUsed = false;
            Game.pageOffset = 0;
            Game.itemChoiceIndex = 0;
            Game.buildItemChoices(Game.itemListRows, (byte)1);
            break;
         case 7:
            Game.readyCount = 0;

            // Every ally's acted flag is cleared for the new turn.
            for(int index = 0; index < Game.allyCount; ++index) {
               if (Game.units[index] != null) {
                  Game.units[index].acted = false;
                  if (Game.units[index].phase == 0) {
                     ++Game.readyCount;
                  }
               }
            }

            // playerTurn flips every time this sub-phase is entered. When it becomes true, focus
            // returns to the ally at activeUnitIndex; otherwise the ally scan restarts at index 0.
            // readyCount counts the phase-0 allies.
            this.playerTurn = !this.playerTurn;
            Game.moveCount = 10;
            if (this.playerTurn) {
               // On the player's turn the view scrolls to the unit at activeUnitIndex and the
               // cursor is placed on it before it is selected.
               Game.updateScroll(Game.units[Game.activeUnitIndex]);
               Game.setCursorFrom(Game.units[Game.activeUnitIndex]);
               Game.units[Game.activeUnitIndex].select();
            } else {
               Game.subIndex = 0;
            }
            break;
         case 8:
            this.attacking = false;
            Game.moveCount = 4;
            Game.waitCount = 0;
            // On the other side's turn the camera focuses on the unit at selectedIndex.
            if (!this.playerTurn) {
               focusOn(Game.units[Game.selectedIndex].row, Game.units[Game.selectedIndex].col);
            }
            break;
         case 10:
            // Like the player branch of sub-phase 7, this centres on the active unit and selects
            // it.
            Game.waitCount = 10;
            Game.moveCount = 0;
            Game.updateScroll(Game.units[Game.activeUnitIndex]);
            Game.setCursorFrom(Game.units[Game.activeUnitIndex]);
            Game.units[Game.activeUnitIndex].select();
            break;
         case 11:
            Game.moveCount = 10;
            // Sub-phases 11 and 12 each play their own track once.
            this.setMusic(this.musicE);
            this.playCurrent(false);
            break;
         case 12:
            Game.moveCount = 10;
            this.setMusic(this.musicF);
            this.playCurrent(false);
            break;
         case 13:
            // A chapter with a dialogue script shows it before its mission card; the script's
            // closing '@' comes back here with the script still open.
            InputStream dialogue;
            // getResourceAsStream returns null when the stage has no script, and then the
            // sub-phase stays 13.
            if (this.script == null && (dialogue = this.getClass().getResourceAsStream("/dialogue" + Game.stageIndex + ".txt")) != null) {
               this.script = new DataInputStream(dialogue);
               this.lineType = 1;
               // lineType 1 and sub-phase 0 start the dialogue, and setState(0) also resets
               // dialogueStep.
               this.setState((byte)0);
            }
         }
         break;
      case 4:
         this.pendingMode = next;
         switch(this.pendingMode) {
         case 0:
            // Mode 0 clears the selected frame and makes the panel grow again.
            this.selectFrame = -1;
            this.growStep = 0;
            break;
         case 1:
            Game.moveCount = 0;
            Game.subIndex = 300;
            this.growStep = 0;
            // Stage 0 loads the intro text wrapped to 200 pixels. From stage 13 on, the game is
            // over and the title opens on the generals' list.
            if (Game.stageIndex == 0) {
               Game.moveCount = 0;
               String intro = Game.readStringTable("/gut0.txt")[0];
               this.storyLines = Game.wrapText(intro, 200, this.normalFont, true);
            } else if (Game.stageIndex < 13) {
               Game.moveCount = 1;
            } else {
               this.switchScreen((byte)2, (byte)5);
            }
            break;
         case 2:
            Game.moveCount = 0;
            Game.subIndex = 0;
            break;
         case 3:
            this.itemUsed = false;
            this.savedPageOffset = 0;
            this.savedChoiceIndex = 0;
            Game.itemListRows = 5;
            Game.unitListRows = 5;
            Game.moveCount = 0;
            Game.pageOffset = 0;
            Game.itemChoiceIndex = 0;
            // The unit list is rebuilt with five rows and the first player unit becomes active, so
            // at least one player unit must exist.
            Game.buildUnitChoices(Game.unitListRows, false, (byte)0);
            Game.activeUnit = Game.generals[0];
            break;
         case 4:
            Game.moveCount = 0;
            Game.itemListRows = 5;
            Game.pageOffset = 0;
            Game.itemChoiceIndex = 0;
            Game.buildItemChoices(Game.itemListRows, (byte)2);
            break;
         case 5:
            Game.moveCount = 0;
            Game.pageOffset = 0;
            Game.itemChoiceIndex = 0;
            Game.unitListRows = 5;
            Game.buildUnitChoices(5, false, (byte)2);
            // With itemPageState non-zero the first listed unit becomes active; otherwise no unit
            // is active.
            if (Game.itemPageState != 0) {
               Game.activeUnit = Game.generals[Game.generalChoices[0]];
            } else {
               Game.activeUnit = null;
            }
            break;
         case 6:
            Game.moveCount = 0;
            Game.waitCount = 0;
         }
      case 0:
      case 1:
      }

   }

   /**
    * When the canvas comes back on the title menu, its music resumes looping. Other phases stay
    * silent until they play something.
    */
   protected void showNotify() {
      if (this.phase == 2) {
         this.playCurrent(true);
      }

   }

   /**
    * Clearing gameThread ends the loop at its next check. This method is synchronized on the same
    * monitor as startGame.
    */
   public final synchronized void stopThread() {
      this.gameThread = null;
   }

   /**
    * Halts the current track if one is set, and keeps it as screenMusic.
    */
   private void stopMusic() {
      if (this.screenMusic != null) {
         this.screenMusic.halt();
      }

   }

}
