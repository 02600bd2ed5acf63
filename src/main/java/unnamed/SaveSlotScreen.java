/*
 * Shows five save slots, plus an autosave entry when loading, and moves the running backgammon
 * game into or out of one record of an RMS store chosen by GameLogic.gameType. fileName, slot and
 * recordStore are static. The constructor or saveToAutoSlot must set fileName, and runCommand or
 * saveToAutoSlot must set slot, before saveGame, readRecord or loadGame use them. saveGame packs
 * game and board state into a byte array that writeRecords stores in the chosen record. loadGame
 * reads the same layout back in the same order, then remaps state for the joining side and
 * restores the board cues. Each store access opens the store and, on its normal path, closes it
 * through closeStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveSlotScreen extends CustomList
        implements CommandHandler {
    private static int mode; // 1 for saving, 2 for loading

    /**
     * Record id used by writeRecords, and by readRecord when it is passed -1: 1 to 5 for user
     * slots, 6 for autosave.
     */
    private static int slot;
    /**
     * Keeps its previous value when gameType matches none of the cases that set it.
     */
    private static String fileName = "";
    private static RecordStore recordStore = null;
    private static GameLogic owner;

    /**
     * Builds one list item per slot, labeled with the saved date from readSlotName or with empty
     * and the slot number. In load mode, empty slots are passed to checkItem, and an autosave item
     * is appended at index 5 so that selecting it maps to slot 6.
     */
    public SaveSlotScreen(GameLogic game, String text, int mode) {
        super(text);
        SaveSlotScreen.mode = mode;
        owner = game;
        // each game type keeps its saves in its own store
        switch (GameLogic.gameType) {
            case 0:
                fileName = "sg_s.db";
                break;
            case 2:
                fileName = "sg_hs.db";
                break;
            case 4:
            case 7:
                fileName = "sg_bt.db";
                break;
            default:
                break;
        }
        String title;
        for (int i = 1; i <= NUMBER_OF_SLOTS; i++) {
            if (hasRecord(i)) {
                title = readSlotName(i);
                appendItemWithId(title, 1);
            } else {
                title = Strings.get("empty") + " " + i;
                appendItemWithId(title, 1);
                if (mode == LOAD) {
                    checkItem(i - 1);
                }
            }
        }
        if (mode == LOAD) {
            appendItemWithId(Strings.get("autosave"), 1);
            // With no autosave record, item 5 is passed to checkItem too. If autosave exists but
            // slot 1 is empty, the autosave item is preselected and cursor is reset to 0.
            if (!hasRecord(AUTOSAVE_SLOT)) {
                checkItem(NUMBER_OF_SLOTS);
            } else if (!hasRecord(1)) {
                selectIndex(NUMBER_OF_SLOTS, true);
                cursor = 0;
            }
        }
        setTopMargin(65);
        setScrollPosition(-1);
        setCommand(new Command(Strings.get("back"), Command.BACK, 2), 1);
        setCommand(new Command(
                Strings.get("select"), Command.SCREEN, 1), 2);
    }

    /**
     * Write order: the date string, the two player names for gameType 4, a difficulty byte for
     * gameType 0, state, sub-state, a packed flag byte, the cube value, a move-data length byte,
     * the move data, then board, dice and diceUsed as raw bytes. loadGame reads in exactly this
     * order, so any change must be made on both sides.
     */
    public static void saveGame() {
        byte[] buf = new byte[1];
        byte[] savedData = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        String date = DataUtils.formatDate(System.currentTimeMillis());
        try {
            DataUtils.writeString(baos, date);
            if (GameLogic.gameType == 4) {
                DataUtils.writeString(baos, GameState.myName);
                DataUtils.writeString(baos, GameState.opponentName);
            }
            if(GameLogic.gameType == 0) {
            	buf[0] = (byte) SettingsStore.getDifficulty();
            	baos.write(buf);
            }
            
            buf[0] = (byte) GameLogic.getState();
            baos.write(buf);
            buf[0] = (byte) GameLogic.getSubState();
            baos.write(buf);
            buf[0] = 0;
            // Bit 0 holds turn, bit 1 myColor and bit 2 doubling; for example, turn 1, myColor 0
            // and doubling true give 1|0|4 = 5. Only a cubeOwner of 1 sets bit 3.
            buf[0] = (byte) (GameLogic.turn | (GameLogic.myColor << 1)
                    | (GameLogic.doubling ? 4 : 0));
            if (GameLogic.cubeOwner == 1) {
                buf[0] |= (byte) (GameLogic.cubeOwner << 3);
            }
            // Bit 4 stores (diceMode>>>1)-1: diceMode 4 gives 1<<4 = 16 and diceMode 2 gives 0. A
            // diceMode of 0 sets nothing and reads back as 2.
            if (BackgammonBoard.diceMode != 0) {
                buf[0] |= (byte) ((BackgammonBoard.diceMode >>> 1) - 1 << 4);
            }
            // moveIndex fills bits 5-7, so only values 0..7 survive the round trip.
            buf[0] |= (byte) (BackgammonBoard.moveIndex << 5);
            baos.write(buf);
            buf[0] = GameLogic.cubeValue;
            baos.write(buf);
            // The length is one byte and loadGame reads it back as a signed byte, so moveData must
            // stay under 128 bytes.
            buf[0] = (byte) GameLogic.moveData.length;
            baos.write(buf);
            baos.write(GameLogic.moveData);
            baos.write(BackgammonBoard.board);
            baos.write(BackgammonBoard.dice);
            baos.write(BackgammonBoard.diceUsed);
            savedData = baos.toByteArray();
            dos.close();
            baos.close();
        } catch (IOException e) {
            Alert.show("Can't save game's data!");
            e.printStackTrace();
        }
        try {
            writeRecords(savedData);
        } catch (RecordStoreException e) {
            Alert.show("Can't save game's data!");
            e.printStackTrace();
        }
    }
    
    /**
     * On a fresh store, first adds six empty records so that ids 1 to 6 all exist, because
     * setRecord only replaces an existing id. The finally block closes the store even when
     * setRecord fails.
     */
    private static void writeRecords(byte[] rec) 
        throws RecordStoreException {
            recordStore = 
                RecordStore.openRecordStore(fileName, true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    byte[] b = new byte[0];
                    for (int i = 1; i <= AUTOSAVE_SLOT; ++i) {
                        recordStore.addRecord(b, 0, b.length);
                    }
                }
                recordStore.setRecord(slot, rec, 0, rec.length);
            } finally {
                closeStore();
            }
        }
   
    /**
     * Chooses the same store name per game type as the constructor, then writes to slot 6 without
     * building a list.
     */
    public static void saveToAutoSlot(GameLogic game) {
        owner = game;
       
        switch (GameLogic.gameType) {
            case 0:
                fileName = "sg_s.db";
                break;
            case 2:
            	fileName = "sg_hs.db";
            	break;
            case 4:
            case 7:
                fileName = "sg_bt.db";
                break;
            default:
                break;
        }
        slot = AUTOSAVE_SLOT;
        saveGame();
    }

    /**
     * The leading int is taken as a byte count and that many bytes are skipped, which drops the
     * saved date.
     */
    public static void loadGame(byte[] data) {
        DataInputStream dis = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);
        try {
            int dif = dis.readInt();
            dis.skipBytes(dif);
            if (GameLogic.gameType == 4) {
                // Names are adopted only when joinMode is 1. Otherwise they are read and discarded
                // so the stream stays aligned.
                try {
                    if (GameLogic.joinMode == 1) {
                        GameState.myName = DataUtils.readString(dis);
                        GameState.opponentName = DataUtils.readString(dis);
                    } else {
                        DataUtils.readString(dis);
                        DataUtils.readString(dis);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Alert.show("Error: can't load players' names!");
                }
            }
            // The difficulty byte is skipped here, not applied.
            if (GameLogic.gameType == 0) {
            	dis.readByte();
            }
            GameLogic.setState(dis.readByte());
            GameLogic.setSubState(dis.readByte());
            // Unpacks the flag byte written by saveGame. Bit 3 gives cubeOwner 0 or 1, and a
            // cubeValue of -1 read below overrides it to -1.
            byte commonMask = dis.readByte();
            GameLogic.turn = (byte) (commonMask & 1);
            GameLogic.myColor = (byte) ((commonMask & 2) >>> 1);
            GameLogic.doubling = (byte) ((commonMask & 4) >>> 2) == 1;
            GameLogic.cubeOwner = (byte) ((commonMask & 8) >>> 3);
            // Bit 4 maps back through (bit+1)<<1, so 0 gives diceMode 2 and 1 gives 4.
            BackgammonBoard.diceMode =
                    (byte) (((commonMask & 16) >>> 4) + 1 << 1);
            // The mask is 7<<5 = 224, since + binds tighter than <<.
            BackgammonBoard.moveIndex = (byte) ((commonMask & (4 + 2 + 1 << 5))
                    >>> 5);
            GameLogic.cubeValue = dis.readByte();
            if (GameLogic.cubeValue == -1) {
                GameLogic.cubeOwner = -1;
            }
            int moveLen = dis.readByte();
            GameLogic.moveData = new byte[moveLen];
            dis.readFully(GameLogic.moveData, 0, moveLen);
            // Reads moveData[1] as the move count, so the saved move data needs at least two
            // bytes.
            BackgammonBoard.moveCount = GameLogic.moveData[1];
            // Board, dice and diceUsed are read at the fixed sizes 26, 4 and 2, which must match
            // the array lengths saveGame wrote.
            dis.readFully(BackgammonBoard.board, 0, 26);
            dis.readFully(BackgammonBoard.dice, 0, 4);
            dis.readFully(BackgammonBoard.diceUsed, 0, 2);
            dis.close();
            bais.close();
        } catch (IOException e) {
            Alert.show("Error: SavingScreen: can't load the game!");
            e.printStackTrace();
        }
        // When mode.available() is 7 and joinMode is 2, the loaded state is remapped. States 1 and
        // 10 become 3 with sub-state 0, and state 3 becomes 1 if doubling is set, else 10, with
        // sub-state 1.
        if (GameLogic.mode.available() == 7
                && GameLogic.joinMode == 2) {
            switch (GameLogic.getState()) {
                case 1:
                case 10:
                    GameLogic.setState(3);
                    GameLogic.setSubState(0);
                    break;
                case 3:
                    GameLogic.setState(GameLogic.doubling ? 1 : 10);
                    GameLogic.setSubState(1);
                    break;
            }
        }
        // Restores the board cues for the resumed state. For states 7 and 10, counter 27 is set
        // only in state 10 and only when cubeOwner differs from 1 - turn.
        int state = GameLogic.getState();
        switch (state) {
            case 1:
                PathPlanner.selectIndex(
                        BackgammonBoard.farthestChecker(GameLogic.turn));
                if (BackgammonBoard.moveIndex > 0) {
                    BackgammonBoard.setCounter(26, (byte) 0);
                }
                BackgammonBoard.announceTurn();
                break;
            case 3:
                BackgammonBoard.setDieValue(-1, (byte) 1);
                BackgammonBoard.announceTurn();
                break;
            case 7:
            case 10:
                BackgammonBoard.setCounter(28, (byte) 2);
                if (GameLogic.cubeOwner != 1 - GameLogic.turn
                        && state != 7) {
                    BackgammonBoard.setCounter(27, (byte) 0);
                }
                PathPlanner.selectIndex(28);
                BackgammonBoard.setDieValue(-1, (byte) 1);
                if (state == 10) {
                    BackgammonBoard.showStatus(Strings.get("rolldices"), "");
                } else {
                    BackgammonBoard.showStatus(Strings.get("rolldices1"), "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * A recordId of -1 reads the static slot. Returns null when the store is empty or a store
     * error occurs.
     */
    public static byte[] readRecord(int recordId) {
        byte[] buf = null;
        try {
            recordStore = RecordStore.openRecordStore(fileName, true);
            if (recordStore.getNumRecords() == 0) {
                closeStore();
                return buf;
            }
            int rec;
            if (recordId == -1) {
                rec = slot;
            } else {
                rec = recordId;
            }
            buf = recordStore.getRecord(rec);
            closeStore();
        } catch (RecordStoreException e) {
            Alert.show("Load saved data error!");
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * A record counts as present only when it has content, so the zero-length records pre-filled
     * by writeRecords read as empty. Store errors give false.
     */
    private static boolean hasRecord(int i) {
        try {
            recordStore =
                    RecordStore.openRecordStore(fileName, true);
            if (recordStore.getNumRecords() != 0) {
                byte[] buf = recordStore.getRecord(i);
                if (buf != null && buf.length > 0) {
                    closeStore();
                    return true;
                }
                closeStore();
            } else {
                closeStore();
                return false;
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens with createIfNecessary set, so the named store exists after the call. Returns true
     * only when the store holds records.
     */
    public static boolean storeExists(String filename) {
        try {
            recordStore = RecordStore.openRecordStore(filename, true);
            if (recordStore.getNumRecords() == 0) {
                closeStore();
                return false;
            } else {
                closeStore();
                return true;
            }
        } catch (RecordStoreException e) {
        }
        return false;
    }

    /**
     * Nulls the field after closing, so the next call opens the store anew and a second close does
     * nothing.
     */
    private static void closeStore() throws RecordStoreException {
        if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    /**
     * Takes the record's first field as an int length and builds the label from byte 6 onward; a
     * stored int of 12 yields the 10 bytes at offsets 6-15.
     */
    private static String readSlotName(int i) {
        byte[] buf = readRecord(i);
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bais);
        int stsLen = 0;
        try {
            stsLen = dis.readInt();
            dis.close();
            bais.close();
        } catch (IOException ioe) {
        }
        return new String(buf, 6, stsLen - 2); // past the int length and writeUTF's own length
    }

    /**
     * Select or the left command maps the list index to a slot: index 0 gives slot 1, and the
     * autosave item at index 5 gives slot 6. Loading starts the game in a mode chosen by gameType.
     * Saving sends a one-byte LOAD_GAME_MESSAGE through GameLogic.mode rather than writing here.
     * Any other command returns to the menu.
     */
    public final void runCommand(Command command) {
        if (command == List.SELECT_COMMAND || command == leftCommand) {
            slot = selectedIndex + 1;
            switch (mode) {
                case LOAD:
                    switch (GameLogic.gameType) {
                        case 0:
                            owner.startGame(1);
                            break;
                        case 2:
                        	owner.startGame(3);
                        	break;
                        case 4:
                        case 7:
                            owner.startGame(8);
                            break;
                        default:
                            break;
                    }
                    break;
                case SAVE:
                    byte[] buf = new byte[1];
                    buf[0] = LOAD_GAME_MESSAGE;
                    GameLogic.mode.write(buf);
                    break;
                default:
                    break;
            }
        } else {
            owner.setScreen(owner.menuScreen);
        }
    }

    /**
     * Slot ids 1 to 5 are user slots and 6 is autosave, matching the six records writeRecords
     * creates.
     */
    private final static int SAVE = 1;
    private final static int LOAD = 2;
    private final static int AUTOSAVE_SLOT = 6;
    private final static byte LOAD_GAME_MESSAGE = 7;
    private final static int NUMBER_OF_SLOTS = 5;
}
