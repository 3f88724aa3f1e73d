/*
 * Keeps the game's shared static state: settings flags, high-score and stat tables, sprite images,
 * language strings and the music player. open must run before the score methods, because it sizes
 * the parallel arrays, records the store name and loads record 1 through loadRecords. saveRecords
 * writes the same byte layout back, and insertEntry calls it after each change. text only works
 * after loadLang has filled langStrings. saveGame and loadGame keep career progress in a separate
 * "gamedata" store, and both must read and write fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

class Resources {
	/**
	 * Zero-length byte array.
	 */
	public static final byte[] EMPTY_BYTES = new byte[0];

	// Global properties
	public static boolean vibrationOn = false;
	/**
	 * Persisted as the second boolean of record 1; playMusic does nothing while it is false.
	 */
	public static boolean soundEnabled = true;

	// High scores
	public static int scores[];
	/**
	 * Parallel to scores, scoreIcons and scoreNames: index i is rank i in every one, and
	 * insertEntry shifts all four together.
	 */
	public static byte scoreModes[];
	public static byte scoreIcons[];
	public static String scoreNames[];
	public static String statNames[];
	public static int statValues[];

	// Save/load status.
	private static RecordStore recordStore;
	/**
	 * Set by open; a byte, so at most 127 entries, and every loop over it uses a byte counter.
	 */
	private static byte scoreCount;
	private static byte statCount;
	private static String storeName;

	// Special images.
	public static Image tileImages[];
	/**
	 * Filled by loadImages with 13 images in fixed slots; callers pick a sprite by its slot
	 * number.
	 */
	public static Image sprites [];
	public static Image menuTopImage;
	public static Image menuBottomImage;
	public static Image splashImage;

	// Language.
	private static String langStrings[];

	// Buffer used for scores.
	public static StringBuffer textBuffer = new StringBuffer();


	/**
	 * Images load in slot order, so if createImage throws IOException on a missing file, the
	 * earlier slots are already filled and the later ones stay null.
	 */
	public static void loadImages()
			throws IOException {
		sprites=new Image[13];
		sprites [0]=Image.createImage("/a1.png");
		sprites [1]=Image.createImage("/a2.png");
		sprites [2]=Image.createImage("/a3.png");
		sprites [3]=Image.createImage("/a4.png");
		sprites [4]=Image.createImage("/a5.png");
		sprites [5]=Image.createImage("/a6.png");
		sprites [6]=Image.createImage("/a7.png");
		sprites [7]=Image.createImage("/s1.png");
		sprites [8]=Image.createImage("/exp.png");
		sprites [9]=Image.createImage("/b01.png");
		sprites [10]=Image.createImage("/b02.png");
		sprites [11]=Image.createImage("/b03.png");
		sprites [12]=Image.createImage("/ups.png");
		// Both entries stay null after this call.
		tileImages = new Image[2];
	}

	public static void init() throws Exception {
	}
	
	/**
	 * Stays -1 until a player has been built, which tells playMusic whether there is an old player
	 * to stop and deallocate.
	 */
	public static int currentSong = -1;
	public static int maxVolume = 80;
	public static boolean musicOn = true;
	/**
	 * Written with its full name because the bare name Player in this class refers to the game
	 * type taken by saveGame and loadGame.
	 */
	public static javax.microedition.media.Player musicPlayer;
      
	/**
	 * If song differs from currentSong, any old player is released and a new looping MIDI player
	 * is built from a resource named after song (4 gives /CarRacer2_4.mid). If song matches, the
	 * existing player is only started again. Any exception is swallowed, and currentSong is left
	 * as it was.
	 */
	public static synchronized void playMusic(int songIndex) {
				int song=4;
                System.out.println("1");		
				if (soundEnabled) {
                    try {
		Object os = new Object();		
                System.out.println("2");
		if (song!= currentSong){
		if (currentSong != -1) {
				    musicPlayer.stop();
					musicPlayer.deallocate();
    	             }
                   System.out.println("3");
    	InputStream is = os.getClass().getResourceAsStream("/CarRacer2_"+song+".mid");
    	             System.out.println("4");
                  
                   musicPlayer = Manager.createPlayer(is, "audio/midi");
    	             // The player must be realized before getControl returns its controls, and its
    	             // loop count must be set before start.
    	             musicPlayer.realize();
    	             
    	             System.out.println("5");
    	             // A loop count of -1 makes the player repeat without end.
    	             musicPlayer.setLoopCount(-1);
    	             VolumeControl vc = (VolumeControl) ((Controllable) musicPlayer).getControl("javax.microedition.media.control.VolumeControl");
                  vc.setLevel(30);
		}
		musicPlayer.start();
		
		// Set only after start succeeds, so a failed build means the next call tries again.
		currentSong = song;
	}
					catch (Exception e) {}
				}
             
         }
   
         /**
          * Returns early when no player has ever been built. Otherwise it stops and releases the
          * player but leaves currentSong and musicPlayer set, and any error is swallowed.
          */
         public static void stopMusic() {
            try {
                if(musicPlayer == null)
                    return;

                if (currentSong != -1)
                    if(musicPlayer.getState() == javax.microedition.media.Player.STARTED)
                        musicPlayer.stop();

                musicPlayer.stop();
                musicPlayer.deallocate();
            } catch (Exception ex) {
            }
        }

	public static void loadLang()
			throws Exception {
		Object os = new Object();
		// lang.dat holds an int count followed by that many strings in DataInputStream UTF format.
		InputStream is = os.getClass().getResourceAsStream("/lang.dat");
		
		if (is == null) {
			is = os.getClass().getResourceAsStream("/lang.dat");
			if (is == null) 
				throw new Exception();
		}
		
		DataInputStream dis = new DataInputStream(is);
		
		if (dis == null)
			throw new Exception();
		
		int text_count = dis.readInt();
		langStrings = new String[text_count];
		
		for (short i = 0; i < text_count; i++) 
			langStrings[i] = dis.readUTF();
		
		dis.close();
		is = null;
		os = null;
	}

	/**
	 * Ids are offset by 128, so id -128 reads langStrings[0] and id 0 reads langStrings[128]; an
	 * out-of-range id throws ArrayIndexOutOfBoundsException.
	 */
	public static String text(final short id) {
		return langStrings[128 + id];
	}

	/**
	 * Open the record store and load saved records.
	 */
	public static void open(final String storeName, final byte scoreCount, final byte statCount) {
		Resources.storeName = storeName;


		Resources.scoreCount = scoreCount;

		// Fresh arrays replace any earlier ones, so the tables hold only what loadRecords reads
		// next.
		scores = new int[Resources.scoreCount];
		scoreModes = new byte[Resources.scoreCount];
        scoreIcons = new byte[Resources.scoreCount];
		scoreNames = new String[Resources.scoreCount];

		Resources.statCount = statCount;

		statValues = new int[Resources.statCount];
		statNames = new String[Resources.statCount];

		loadRecords();
	}

	/**
	 * Load and create any existing game records.
	 */
	private static void loadRecords() {
		try {
			// The create flag makes an empty store on first run; the branch below then adds a
			// default record, so getRecord(1) has data to read.
			recordStore = RecordStore.openRecordStore(storeName, true);
			byte[] data = null;

			// The layout is two booleans, then scoreCount entries of int, byte, byte and UTF, then
			// statCount entries of int and UTF. If the counts differ from those the record was
			// written with, the reads misalign or hit end of stream, and the catch hides it.
			if (recordStore.getNumRecords() < 1) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream(baos);

				// Initialize all the properties to their default values.
				dos.writeBoolean(vibrationOn);
				dos.writeBoolean(soundEnabled);

				for (byte i = 0 ; i < scoreCount ; ++i) {
					dos.writeInt(0);
                    // The byte written first is read back as the icon and the second as the mode,
                    // so rank 2 starts with icon 0 and mode 8.
                    dos.writeByte(i % 2);
                    dos.writeByte((10 - i));
					dos.writeUTF("---");
				}

				for (byte i = 0 ; i < statCount ; ++i) {
					dos.writeInt(0);
					dos.writeUTF("---");
				}

				data = baos.toByteArray();
				recordStore.addRecord(data, 0, data.length);

				dos.close();
				baos.close();
			}

			// Load the records into our variables.
			data = recordStore.getRecord(1);

			final ByteArrayInputStream bais = new ByteArrayInputStream(data);
			final DataInputStream dis = new DataInputStream(bais);

			vibrationOn = dis.readBoolean();
			soundEnabled = dis.readBoolean();

			for (byte i = 0 ; i < scoreCount ; ++i) {
				scores[i] = dis.readInt();
                scoreIcons[i] = dis.readByte();
                scoreModes[i] = dis.readByte();
				scoreNames[i] = dis.readUTF();
			}

			for (byte i = 0 ; i < statCount ; ++i) {
				statValues[i] = dis.readInt();
				statNames[i] = dis.readUTF();
			}

			dis.close();
			bais.close();

			recordStore.closeRecordStore();
		}
		catch (Exception e) {}
	}

	/**
	 * Update high scores and game properties and save them into the record
	 * store.
	 */
	public static void saveRecords() {
		// setRecord needs record 1 to exist already, which open ensures through loadRecords. A
		// null score or stat name makes writeUTF throw, and the catch here swallows that.
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			byte[] data = null;

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);

			dos.writeBoolean(vibrationOn);
			dos.writeBoolean(soundEnabled);

			for (byte i = 0 ; i < scoreCount ; ++i) {
				dos.writeInt(scores[i]);
                dos.writeByte(scoreIcons[i]);
                dos.writeByte(scoreModes[i]);
				dos.writeUTF(scoreNames[i]);
			}

			for (byte i = 0 ; i < statCount ; ++i) {
				dos.writeInt(statValues[i]);
				dos.writeUTF(statNames[i]);
			}

			data = baos.toByteArray();
			recordStore.setRecord(1, data, 0, data.length);

			recordStore.closeRecordStore();
		}
		catch (Exception e) {}
	}

	/**
	 * Search for a slot in the scores or stats for a new entry value.
	 */
	public static int findSlot(final boolean score, final byte index, final int value) {
		// Expects scores in descending order and returns the first rank whose score is strictly
		// lower. With scores {500, 300, 100}, a value of 300 gives rank 2 and 50 gives -1.
		if (score) {
			for (byte i = 0 ; i < scoreCount ; ++i) {
				if (scores[i] < value)
					return i;
			}
		}
		else {
			// Stat indexes are 1-based: index 3 checks statValues[2] and returns 3 if the new
			// value is at least as large.
			if (statValues[index - 1] <= value)
				return index;
		}

		return -1;
	}

	/**
	 * Insert the specified entry into the scores or stats and save them.
	 */
	public static void insertEntry(final boolean score, final int value, final byte type, final byte index, final String name) {
		if (score) {
			for (int i = 0 ; i < scoreCount ; ++i) {
				// Takes the first rank the value ties or beats and moves the later ranks down one,
				// dropping the last. With {500, 300, 100} and value 300, the new entry lands at
				// rank 1 and the result is {500, 300, 300}. If the value beats no rank, nothing is
				// written or saved.
				if (value >= scores[i]) {
					for (byte j = (byte) (scoreCount - 1) ; j > i ; --j) {
						scores[j] = scores[j - 1];
                        scoreIcons[j] = scoreIcons[j - 1];
               	        scoreModes[j] = scoreModes[j - 1];
						scoreNames[j] = scoreNames[j - 1];
					}

					scores[i] = value;
                    scoreIcons[i] = type;
                    scoreModes[i] = index;
                    
                    // Indexes of 11 and above are stored relative to 10, so 11 becomes 1 and 12
                    // becomes 2; lower indexes are stored as given.
                    if (index >= 11)
                    	scoreModes[i] = (byte) (index - 11 + 1);
                    
					scoreNames[i] = name;

					saveRecords();

					return;
				}
			}
		}
		else {
			// Overwrites the stat without comparing values; callers check with findSlot first.
			statNames[index - 1] = name;
			statValues[index - 1] = value;

			saveRecords();
		}
	}

	/**
	 * Format the scores or stats for display.
	 */
	public static String formatTable(final boolean score) {
		// The shared buffer is emptied before and after use, so it holds nothing between calls.
		textBuffer.delete(0, textBuffer.length());
		final byte num = score ? scoreCount : statCount;

		for (int i = 0 ; i < num ; ++i) {
			if (score) {
				textBuffer.append("\\l").append(scoreNames[i]).append(" \\r").append(scores[i]).append('\n');
			}
			else {
				// Each stat takes two lines: a label from text(-90 + i), which is langStrings[38 +
				// i], then the name and value, marked with the same \l and \r pairs used for
				// scores.
				textBuffer.append("\\l").append(text((short) (-90 + i))).append('\n').append("\\l").append(statNames[i]).append(" \\r").append(statValues[i]).append('\n');
			}                                                       
		}

		final String ret = textBuffer.toString();
		textBuffer.delete(0, textBuffer.length());

		return ret;
	}

	/**
	 * Index 11 and above selects slot 1 of the start arrays and startItems 3 to 5; a lower index
	 * selects slot 0 and startItems 0 to 2. For example, index 12 copies the current money into
	 * startMoney[1].
	 */
	public static void saveGame(final Player g, final byte index) throws Exception {
		// Record store stuff. The data will saved in record 1.
        final RecordStore rs = RecordStore.openRecordStore("gamedata", true);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);

        // Convert the game properties into values.
        if (index >= 11) {
        Player.startContinues[1] = Player.continues;
    	Player.startMoney[1] = Player.money;
    	Player.startScore[1] = Player.score;
   	 	Player.startRadar[1] = Player.hasRadar;
   	 	
   	 	g.startItems[3] = g.items[0];
   	 	g.startItems[4] = g.items[1];
   	 	g.startItems[5] = g.items[2];
        } else {
    	Player.startContinues[0] = Player.continues;
    	Player.startMoney[0] = Player.money;
    	Player.startScore[0] = Player.score;
    	Player.startRadar[0] = Player.hasRadar;
    	
    	g.startItems[0] = g.items[0];
    	g.startItems[1] = g.items[1];
    	g.startItems[2] = g.items[2];
        }

        // Write all the game properties to the stream.
        dos.writeByte(Player.startContinues[0]);
        dos.writeByte(Player.startContinues[1]);		
        dos.writeInt(Player.startScore[0]);
        dos.writeInt(Player.startScore[1]);
        dos.writeInt(Player.startMoney[0]);
        dos.writeInt(Player.startMoney[1]);
        dos.writeBoolean(Player.startRadar[0]);
        dos.writeBoolean(Player.startRadar[1]);

        // Write all of the part properties.
        for (int i = 0 ; i < g.startItems.length ; ++i)
            dos.writeByte(g.startItems[i]);

        if (index <= 10)
            g.careerLevels[0] = index;
        else
            g.careerLevels[1] = index;

        dos.writeByte(g.careerLevels[0]);
        dos.writeByte(g.careerLevels[1]);

        // Math.max returns an int, so it is cast back to byte; each best level only ever rises.
        g.bestLevels[0] = (byte) Math.max(g.careerLevels[0], g.bestLevels[0]);
        g.bestLevels[1] = (byte) Math.max(g.careerLevels[1], g.bestLevels[1]);

        dos.writeByte(g.bestLevels[0]);
        dos.writeByte(g.bestLevels[1]);

        // Convert the stream into a byte array for recording.
        final byte data[] = baos.toByteArray();

        // The first save adds the record, which gets id 1, and later saves overwrite id 1.
        if (rs.getNumRecords() == 0)
            rs.addRecord(data, 0, data.length);
        else {
        	rs.setRecord(1, data, 0, data.length);
        }

        // Close the data streams and the record store.
        dos.close();
        baos.close();		
        rs.closeRecordStore();
	}

	public static byte loadGame(final Player g) throws Exception {
		// Return value: 0 when saved progress beyond the first levels exists, -1 otherwise.
		int ret = -1;

		// The create flag means a first call makes an empty store and returns -1 without changing
		// g.
		final RecordStore rs = RecordStore.openRecordStore("gamedata", true);

		if (rs.getNumRecords() > 0) {
			// Get the data from the record store and load it in a stream.
			final byte data[] = rs.getRecord(1);
			final ByteArrayInputStream bais = new ByteArrayInputStream(data);
			final DataInputStream dis = new DataInputStream(bais);
				// Read the game properties from the stream.
				Player.startContinues[0] = dis.readByte();
	            Player.startContinues[1] = dis.readByte();			
	            Player.startScore[0] = dis.readInt();
	            Player.startScore[1] = dis.readInt();
	            Player.startMoney[0] = dis.readInt();
	            Player.startMoney[1] = dis.readInt();
	            Player.startRadar[0] = dis.readBoolean();
	            Player.startRadar[1] = dis.readBoolean();
	
	            // Read the part properties from the stream.
	            for (int i = 0 ; i < g.startItems.length ; ++i)
	                    g.startItems[i] = dis.readByte();
			
			g.careerLevels[0] = dis.readByte();
			g.careerLevels[1] = dis.readByte();
			
			g.bestLevels[0] = dis.readByte();
			g.bestLevels[1] = dis.readByte();
			
			// For example, careerLevels of {1, 12} gives 0, while {1, 11} leaves -1.
			if (g.careerLevels[0] > 1 || g.careerLevels[1] > 11)
				ret = 0;

			dis.close();
			bais.close();
		}

		rs.closeRecordStore();

	    return (byte) ret;
	}
}
