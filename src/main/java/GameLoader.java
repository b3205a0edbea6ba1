/*
 * Loads battle, shop, menu and scroll assets and runs move computations on a background thread for
 * a battle screen. Callers pick a task with startWithState or prepareMove; both clear loadDone,
 * store loadState and start a new thread that enters run, which switches on loadState. States -1
 * and -2 compute moves and return at once. The asset states set loadProgress to 100, block until
 * shownProgress reaches 100, reset loadState to -1 and then raise loadDone. loadMap builds the
 * stage grids from a map file and crops only the tile images the map uses.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/*
 * This class for Battle Screen game stage Load & Unload
 * Manager some stage load
 */
public final class GameLoader implements Runnable {
	/**
	 * Screen whose fields every load fills; run and loadMap also reach it through the GameScreen
	 * alias gs, so BattleScreen is a GameScreen.
	 */
	private BattleScreen game;
	/**
	 * Holds only the most recent worker; each start creates a new Thread, and release drops the
	 * reference without stopping it.
	 */
	private Thread thread = null;
	/**
	 * Branch selector for run; -1 is both the initial value and the value run restores after an
	 * asset load.
	 */
	private byte loadState = -1; //current load state
	
	public GameLoader(BattleScreen g) {
		game = g;
	}
	
	/*
	 * Map Load & Unload
	 */
	public final void loadMap() {
		GameScreen gs = game;
		// Tile ids 0 to 59 come from map0.png and ids 60 to 119 from the stage tileset, hence 120
		// slots.
		gs.tileImages = new Image[120];
		try {
			//load stage data
			DataInputStream di = Game.openStream("/map" + Game.stageIndex + ".dat");
			// Stage stats give data[0] the stage tileset number, data[1] the column count and
			// data[2] the row count.
			byte[] data = Game.getStageStats();
			Game.tileCols = data[1];
			Game.tileRows = data[2];
			
			//compute map size
			Game.mapWidth = 24 * Game.tileCols;
			// Tiles are 24 pixels square, so 20 columns give a map 480 pixels wide.
			Game.mapHeight = 24 * Game.tileRows;
			//compute scroll range
			Game.maxScrollX = Game.mapWidth - 240;
			// The view is 240 pixels wide, so 480 wide gives maxScrollX 240; an 8 column map gives
			// 192 - 240 = -48, clamped below to 0 so no scrolling happens.
			Game.maxScrollY = Game.mapHeight - Game.viewHeight;
			if(Game.maxScrollX < 0)
				Game.maxScrollX = 0;
			if(Game.maxScrollY < 0)
				Game.maxScrollY = 0;
			
			// Two back buffers the size of the view.
			game.backBuffers[0] = Image.createImage(240, Game.viewHeight);
			game.backBuffers[1] = Image.createImage(240, Game.viewHeight);
			gs.tileImages = new Image[120];
			
			// All four grids are indexed [row][column].
			Game.terrainGrid = new byte[Game.tileRows][Game.tileCols];
			Game.reachableTiles = new boolean[Game.tileRows][Game.tileCols];
			Game.tileGrid = new byte[Game.tileRows][Game.tileCols];
			Game.attackableTiles = new boolean[Game.tileRows][Game.tileCols];
			// battleOver ends up true only for stages 1, 5 and 12.
			Game.battleOver = false;
			//initialize some map data after loading map if need
			switch(Game.stageIndex) {
			// Marks every column of row 29, so this stage needs at least 30 rows; otherwise the
			// index exception reaches the outer catch and the rest of the load is skipped.
			case 1:
				for(byte i=0; i<Game.tileCols; i++) {
					Game.attackableTiles[29][i] = true;
			    }
				Game.battleOver = true;
				break;
				
			// Marks column 0 of every row.
			case 5:
				for(byte i=0; i<Game.tileRows; i++) {
					Game.attackableTiles[i][0] = true;
			    }
				Game.battleOver = true;
				break;
				
			case 12:
				Game.attackableTiles[0][6] = true;
				Game.battleOver = true;
				break;
			}
			//read map tile data
			boolean[] usedTiles = new boolean[120];
			// Terrain bytes are stored row by row; if a read fails the message is logged and tile
			// cropping still runs with the tiles seen so far.
			try {
				for(int j=0; j<Game.tileRows; j++) {
					for(int i=0; i<Game.tileCols; i++) {
						Game.terrainGrid[j][i] = di.readByte();
						// Each byte is used as an index, so ids must lie in 0..119; a negative or
						// larger byte throws and ends reading through the catch below.
						usedTiles[Game.terrainGrid[j][i]] = true;
				    }
			    }
				di.close();
			}catch(Exception e) {
				Game.logMessage("map:" + Game.stageIndex + " data is load failed.");
			}
			//load map tiles
			Image tileSet = Game.loadImage("/map0.png");
			// Shared tiles are cropped at their own index, and only when the map uses them.
			for(byte i=0; i<60; i++) {
				if(usedTiles[i] == true)
					gs.tileImages[i] = Game.cropTile(i, tileSet);
			}
			// Stage tiles are cropped at id minus 60, so id 75 takes frame 15 of the stage
			// tileset.
			tileSet = Game.loadImage("/map" + data[0] + ".png");
			for(byte i=60; i<usedTiles.length; i++) {
				if(usedTiles[i]==true)
					gs.tileImages[i]=Game.cropTile((byte)(i-60), tileSet);
			}
		}catch(Exception e) {
	    }
	}
	/**
	 * Reads a text file of two-byte chars (DataInputStream.readChar): two digits giving the line
	 * count, CR LF, then lines each ending in CR LF. A '#' ends reading early; lines after it stay
	 * null.
	 */
	public static String[] readLines(String pathname) {
		//read file head parameter
		DataInputStream di = Game.openStreamSkipHeader(pathname);
		String[] lines = null;
		//readLines text file
		try {
			// Digits "12" give ('1'-'0')*10 + ('2'-'0') = 12 lines, so counts run from 0 to 99.
			lines=new String[(di.readChar()-'0')*10+(di.readChar()-'0')];  //line number
			di.readChar();
			di.readChar();  //skip char '\r''\n'
			for(int i=0;i<lines.length;i++) {  //readLines every line
				lines[i]="";
				char ch;
				while((ch=di.readChar())!='\r') {  //readLines string until end charactor '\r'	or meet need charactor '#'
			    	// Returning here still runs the finally block, so the stream is closed; the
			    	// current line keeps the text read before the '#'.
			    	if (ch=='#') return lines;
			    	lines[i]+=ch;
			    }
			    di.readChar();  //skip char '\n' at the end of the line
		    }
		}catch(IOException ioe) {
			// Any IOException, including end of file, leaves the array partly filled, or null if
			// the count itself could not be read.
			Game.logMessage("text:" + pathname + " is load failed.");
	    }finally {
			Game.closeStream(di);
		}
		return lines;
	}
	/**
	 * Clears the terrain grid, tile images and back buffers; the other grids stay until loadMap
	 * replaces them.
	 */
	public final void unloadMap() {
		Game.terrainGrid = null;
		game.tileImages = null;
		game.backBuffers[0] = null;
		game.backBuffers[1] = null;
		System.gc();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		GameScreen gs = game;
		try {
			// Any exception in a branch jumps past the switch to the progress step.
			switch(loadState) {
			// States -2 and -1 return before the progress wait, so loadState is not reset and no
			// progress value changes.
			case -2:
				game.planMove();
				gs.loadDone = true;
				return;
			case -1:
				game.computeMoveRange();
				gs.loadDone = true;
				return;
			// game.ready guards a one-time load: unitSprites is indexed [army][unit
			// type][animation], filled for two armies and eleven types.
			case 3: //battle game load
				if(!game.ready) {
					for(byte i=0; i<2; i++) { //army id
						//footman
						gs.unitSprites[i][0][0] = new Sprite("/role/footman_sword_" + i + "_0.png", 3, -1, 0, false, new byte[]{0, 1, 2, 0});
						gs.unitSprites[i][0][1] = new Sprite("/role/footman_sword_" + i + "_1.png", 3, 0, 0, false, new byte[]{0, 1, 0, 2});
						gs.unitSprites[i][0][2] = new Sprite("/role/footman_sword_" + i + "_2.png", 3, 1, 1, true, new byte[]{0, 1, 2, 0});
						//goth
						gs.unitSprites[i][1][0] = new Sprite("/role/footman_goth_" + i + "_0.png", 4, 0, 0, false, new byte[]{0, 1, 2, 3});
						gs.unitSprites[i][1][1] = new Sprite("/role/footman_goth_" + i + "_1.png", 4, 0, 0, false, new byte[]{0, 1, 2, 3});
						gs.unitSprites[i][1][2] = new Sprite("/role/footman_goth_" + i + "_2.png", 4, 2, 0, true, new byte[]{0, 1, 2, 3});
						//bowman
						gs.unitSprites[i][2][0] = new Sprite("/role/footman_bow_" + i + "_0.png", 3, 0, 0, false, new byte[]{0, 1, 0, 2});
						gs.unitSprites[i][2][1] = new Sprite("/role/footman_bow_" + i + "_1.png", 4, 0, 0, false, new byte[]{0, 1, 2, 3});
						gs.unitSprites[i][2][2] = new Sprite("/role/footman_bow_" + i + "_2.png", 3, 0, 0, true, new byte[]{0, 1, 0, 2});
						//cavalry
						gs.unitSprites[i][3][0] = new Sprite("/role/cavalry_lance_" + i + "_0.png", 3, 3, 5, false, new byte[]{0, 1, 2, 1});
						gs.unitSprites[i][3][1] = new Sprite("/role/cavalry_lance_" + i + "_1.png", 3, 3, 5, false, new byte[]{0, 1, 2, 1});
						gs.unitSprites[i][3][2] = new Sprite("/role/cavalry_lance_" + i + "_2.png", 4, 7, 3, true, new byte[]{0, 1, 2, 3});
						//bow cavalry
						gs.unitSprites[i][4][0] = new Sprite("/role/cavalry_bow_" + i + "_0.png", 3, 0, 0, false, new byte[]{0, 1, 1, 2});
						gs.unitSprites[i][4][1] = new Sprite("/role/cavalry_bow_" + i + "_1.png", 4, 0, 0, false, new byte[]{0, 1, 2, 3});
						gs.unitSprites[i][4][2] = new Sprite("/role/cavalry_bow_" + i + "_2.png", 3, 0, 1, true, new byte[]{0, 1, 1, 2});
						//counsellor
						gs.unitSprites[i][5][0] = new Sprite("/role/footman_counsellor_" + i + "_0.png", 3, -1, 0, false, new byte[]{0, 1, 2, 0});
						gs.unitSprites[i][5][2] = new Sprite("/role/footman_counsellor_" + i + "_2.png", 3, 1, 0, true, new byte[]{0, 1, 0, 2});
						// Counsellor and doctor have no slot 1 sheet, so slot 1 shares the slot 2
						// sprite object.
						gs.unitSprites[i][5][1] = gs.unitSprites[i][5][2];
						//doctor
						gs.unitSprites[i][6][0] = new Sprite("/role/footman_doctor_" + i + "_0.png", 3, -2, 1, false, new byte[]{0, 1, 0, 2});
						gs.unitSprites[i][6][2] = new Sprite("/role/footman_doctor_" + i + "_2.png", 4, -3, 0, true, new byte[]{0, 1, 2, 3});
						gs.unitSprites[i][6][1] = gs.unitSprites[i][6][2];
						//mangonel
						gs.unitSprites[i][7][0] = new Sprite("/role/mangonel_" + i + "_0.png", 3, -2, 0, false, new byte[]{0, 1, 0, 2});
						gs.unitSprites[i][7][1] = new Sprite("/role/mangonel_" + i + "_1.png", 3, -2, -1, false, new byte[]{0, 1, 0, 2});
						gs.unitSprites[i][7][2] = new Sprite("/role/mangonel_" + i + "_2.png", 4, 0, -1, true, new byte[]{0, 1, 2, 3});
						//aga
						gs.unitSprites[i][8][0] = new Sprite("/role/aga_" + i + "_0.png", 3, -3, 3, false, new byte[]{0, 1, 2, 0});
						gs.unitSprites[i][8][1] = new Sprite("/role/aga_" + i + "_1.png", 3, 0, 4, false, new byte[]{0, 1, 1, 2});
						gs.unitSprites[i][8][2] = new Sprite("/role/aga_" + i + "_2.png", 4, 1, 3, true, new byte[]{0, 1, 2, 3});
				    }
					//GuanYu
					gs.unitSprites[0][9][0] = new Sprite("/role/guanyu_0.png", 3, 0, 7, false, new byte[]{0, 1, 2, 0});
					gs.unitSprites[0][9][1] = new Sprite("/role/guanyu_1.png", 3, 3, 5, false, new byte[]{0, 1, 2, 0});
					gs.unitSprites[0][9][2] = new Sprite("/role/guanyu_2.png", 4, 9, 2, true, new byte[]{0, 1, 2, 3});
					//LvBu
					gs.unitSprites[0][10][0] = new Sprite("/role/lvbu_0.png", 3, -1, 5, false, new byte[]{0, 1, 2, 1});
					gs.unitSprites[0][10][1] = new Sprite("/role/lvbu_1.png", 3, 2, 5, false, new byte[]{0, 1, 2, 1});
					gs.unitSprites[0][10][2] = new Sprite("/role/lvbu_2.png", 4, 6, 6, true, new byte[]{0, 1, 2, 3});
					//both armies share the special unit sprites
					gs.unitSprites[1][9][0] = gs.unitSprites[0][9][0];
					gs.unitSprites[1][9][1] = gs.unitSprites[0][9][1];
					gs.unitSprites[1][9][2] = gs.unitSprites[0][9][2];
					gs.unitSprites[1][10][0] = gs.unitSprites[0][10][0];
					gs.unitSprites[1][10][1] = gs.unitSprites[0][10][1];
					gs.unitSprites[1][10][2] = gs.unitSprites[0][10][2];
					//load unit end sprites
					gs.endSprites[0] = new Sprite("/role/footman_sword_end.png", 4, 0, 1, false);
					gs.endSprites[1] = new Sprite("/role/footman_goth_end.png", 4, 0, 0, false);
					gs.endSprites[2] = new Sprite("/role/footman_bow_end.png", 4, 0, 0, false);
					gs.endSprites[3] = new Sprite("/role/cavalry_lance_end.png", 4, 3, 1, false);
					gs.endSprites[4] = new Sprite("/role/cavalry_bow_end.png", 4, 0, 1, false);
					gs.endSprites[5] = new Sprite("/role/footman_counsellor_end.png", 4, 0, 0, false);
					gs.endSprites[6] = new Sprite("/role/footman_doctor_end.png", 4, -2, 0, false);
					gs.endSprites[7] = new Sprite("/role/mangonel_end.png", 4, 0, -3, false);
					gs.endSprites[8] = new Sprite("/role/aga_end.png", 4, 0, 3, false);
					gs.endSprites[9] = new Sprite("/role/guanyu_end.png", 4, 4, 2, false);
					gs.endSprites[10] = new Sprite("/role/lvbu_end.png", 4, 3, 5, false);
					//Load effect
					gs.effectSprites[0] = new Sprite("/eff_fire.png", 3, -3, 1, false);
					gs.effectSprites[1] = new Sprite("/eff_water.png", 4, -1, 7, false);
					gs.effectSprites[2] = new Sprite("/eff_wind.png", 3, 3, 1, false);
					gs.effectSprites[3] = new Sprite("/eff_chop.png", 3, -4, -4, false);
					gs.effectSprites[4] = new Sprite("/eff_cure.png", 3, -3, -4, false);
					gs.effectSprites[5] = new Sprite("/eff_stone.png", 3, 5, 11, false);
					//load unit select mark
					gs.cursorAnim = new Sprite("/unit_select.png", 1, 0, 0, false);
					//load area images
					gs.moveAreaImage = Game.loadImage("/move_area.png");
					gs.attackAreaImage = Game.loadImage("/attack_area.png");
					gs.targetAreaImage = Game.loadImage("/target_area.png");
					gs.statusBar = Game.loadImage("/frame_down.png");
					// ready is set before the sounds load, so if a SoundPlayer constructor throws,
					// the sounds are not tried again on later loads.
					game.ready = true;
					//load sound effects
					gs.attackSound = new SoundPlayer("/sound_eff_attack.mid");
					gs.magicSound = new SoundPlayer("/sound_eff_magic.mid");
					gs.healSound = new SoundPlayer("/sound_eff_cure.mid");
					gs.levelUpSound = new SoundPlayer("/sound_eff_lvup.mid");
					gs.musicE = new SoundPlayer("/sound_eff_win.mid");
					gs.musicF = new SoundPlayer("/sound_eff_failed.mid");
					gs.screenMusic = null;
				}
				// levelSub 1 resumes the current battle with the existing map; any other value
				// frees the old map, loads the new one and then calls loadStage, in that order.
				if(gs.levelSub==1) {
					gs.resumeBattle();
				} else { //load new map and start
					unloadMap();
					loadMap();
					game.loadStage();
				}
				break;
			case 4: //shop stage load
				// Shop images load once per shopLoaded flag, but recruits are reinitialised on
				// every shop load.
				if(!gs.shopLoaded) {
					//load shop menu
					gs.townIcons=new Sprite("/sel_menu.png",6,9,0,false);
					gs.townSelectAnim=new Sprite("/sel_menu_select1.png",3,10,0,false);
					gs.cursorArrow=new Sprite("/sel_menu_select0.png",1,3,0,false);
					gs.screenBuffer=Image.createImage(240,320);
					//load pictures shopFace pubFace cureFace backSel
					gs.shopSign=Game.loadImage("/facia_shop.png");
					gs.barracksSign=Game.loadImage("/facia_pub.png");
					gs.clinicSign=Game.loadImage("/facia_cure.png");
					gs.townBackground=Game.loadImage("/back_select.png");
					gs.shopLoaded=true;
				}
				Game.initRecruits();
				break;
			case 2: //menu stage load
				// Besides the menuLoaded flag, each field is loaded only while it is still null,
				// and the background music is set on every menu load.
				if(!gs.menuLoaded) {
					//load menu image
					gs.menuBackground=Game.loadImageOnce("/menu.png",gs.menuBackground,20);
					//load menu buttons pictures gs.menuBar gs.arrowLeft
					if(gs.menuBar==null) gs.menuBar=new Sprite("/menu_word.png",7,24,0,false);
					if(gs.arrowLeft==null) gs.arrowLeft=new Sprite("/menu_target.png",1,0,0,true);
					//load helpText aboutText from help.txt and about.txt
					if(gs.pauseLines==null) gs.pauseLines=Game.wrapText(Game.readStringTable("/help.txt")[0],150,gs.normalFont,true);
					if(gs.choiceLines==null) gs.choiceLines=Game.wrapText(Game.readStringTable("/about.txt")[0],150,gs.normalFont,true);
					//load bgm_music
					gs.bgmMusic=new SoundPlayer("/sound_back.mid");
					gs.menuLoaded=true;
				}
				//play bgm music
				gs.setMusic(gs.bgmMusic);
				break;
			// This state has no loaded flag, so its sprites are recreated each time it runs; only
			// the images go through loadImageOnce.
			case 5: //scroll stage load
				//load pictures scroll up side, down side
				gs.arrowUp=new Sprite("/arrow_up.png",2,6,0,false);
				gs.arrowDown=new Sprite("/arrow_down.png",2,6,0,false);
				gs.cornerTop=new Sprite("/corner_up.png",1,0,0,true);
				gs.cornerBottom=new Sprite("/corner_down.png",1,0,0,true);
				gs.tileTop=Game.loadImageOnce("/paper_up.png",gs.tileTop,5);
				gs.tileBottom=Game.loadImageOnce("/paper_down.png",gs.tileBottom,5);
				gs.panelTile=new Sprite("/scroll.png",3,10,0,true);
				gs.backdrop=Game.loadImageOnce("/menu_back.png",gs.backdrop,30);
				gs.portraits=Game.splitTileSheet(3, 4, 32, 32, Game.loadImage("/photos.png"));  //photos
				break;
			}
		}catch(Exception e) {
		}
		// Reached by every state except -1 and -2, including states with no case, which load
		// nothing.
		Game.loadProgress = 100;
		//wait until the progress value reaches 100
		synchronized(this) {
			try {
				// The loader blocks until shownProgress reaches 100, which startWithState resets to 0;
				// the progress display must drive it upward, and the value is polled every 50 ms.
				while(Game.shownProgress < 100) {
					// Nothing in this class calls notify, so each wait ends after its 50 ms
					// timeout and the condition is checked again.
					wait(50);
			    }
			}catch(InterruptedException e) {
		    }
		}
		// Resets to the default state so a later run without an explicit state computes the
		// move range.
		loadState = -1;
		// Set last, after loadState is reset, so a caller that sees loadDone can start the next
		// task.
		gs.loadDone = true;
	}
	/**
	 * Unlike startWithState, this leaves the progress values and frame delay untouched.
	 */
	public final void prepareMove(boolean playerMove) {  //run the move task on a background thread
		thread = new Thread(this);
		// Cleared before the thread starts, so a caller polling loadDone cannot see the previous
		// task's true.
		game.loadDone = false;
		// true computes the player's move range (-1), false plans the AI's move (-2).
		loadState = (byte)(playerMove ? -1 : -2);
		thread.start();
	}
	public final void startWithState(byte state) {  //start run load thread with state
		thread = new Thread(this);
		game.loadDone = false;
		loadState = state;
		// Both progress values start at 0 so that run's wait lasts until the display reaches 100
		// again.
		Game.loadProgress = 0;
		Game.shownProgress = 0;
		// A 10 ms frame delay is used while loading; release sets it back to 100.
		Game.frameDelay = 10;
		thread.start();
	}
	public final void release() {
		// Only the reference is dropped; a running worker finishes its current task.
		thread = null;
		Game.frameDelay = 100;
	}
}
