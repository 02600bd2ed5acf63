/*
 * Keeps win, loss, gammon and point totals for each game variant in an int array and saves them in
 * a record store. load picks the variant, array size and store name from GameLogic.gameType, then
 * fills scores from the given bytes or from the stored record. recordMove updates the totals after
 * a game and calls save, which turns them into bytes for writeRecord, and getLines formats them as
 * label|value rows. load must run first, since it creates scores and sets fileName.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Statistics implements CommandHandler
{
	private static final String fileName_2P = "stat_s.db";
	private static final String fileName_BT = "stat_bt.db";
	private static final String fileName_HS = "stat_hs.db";
	/**
	 * Stays empty until load picks one of the three store names.
	 */
	private static String fileName = "";

	/* ---- Statistics ---- */
	/*
	 * 0 g amount
	 * 1 ME won
	 * 2 ME won gammon
	 * 3 unused
	 * 4 ME lost
	 * 5 ME lost gammon
	 * 6 unused
	 * 7 ME points amount
	 * ----------------
	 * 8 HE g amount
	 * 9 HE won
	 * 10 HE won gammon
	 * 11 unused
	 * 12 HE lost
	 * 13 HE lost gammon
	 * 14 unused
	 * 15 HE points amount
	 */
	private static int variant;
	/**
	 * Eight counters, or sixteen in variant 2, where indices 8 to 15 hold the second side's
	 * counts.
	 */
	public static int[] scores;
	/**
	 * Shared by the read and write helpers; closeStore sets it back to null.
	 */
	private static RecordStore store = null;

	public static void load(byte[] data)
	{
		scores = new int[(GameLogic.gameType == 2 ? 16 : 8)];

		switch(GameLogic.gameType)
		{
			case 0:
				variant = 0;
				fileName = fileName_2P;
				break;

			case 2:
				variant = 2;
				fileName = fileName_HS;
				break;

			case 4:
			case 7:
				variant = 7;
				fileName = fileName_BT;
				break;

			// Other game types keep the variant and fileName set by an earlier call.
			default:
		}

		ByteArrayInputStream bin;
		DataInputStream din;

		// With no bytes passed in, the stored record is read; a null or empty result leaves every
		// counter at 0.
		if(data == null)
		{
			data = readRecord();
		}

		if(data != null && data.length > 0)
		{
			bin = new ByteArrayInputStream(data);
			din = new DataInputStream(bin);

			try
			{
				int lastItemIndex = 7;

				if(variant == 2)
				{
					lastItemIndex = 15;
				}

				// Each counter is a big-endian int as written by save, so variant 2 needs 64 bytes
				// and the others 32; a shorter record ends in an EOFException that is printed, and
				// the counters read so far are kept.
				for(int i = 0; i <= lastItemIndex; i++)
				{
					scores[i] = din.readInt();
				}

				din.close();
				bin.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static String[] getLines()
	{
		int i = 0;
		// Variant 2 needs 19 rows: a heading, six totals, a spacer, a second heading and six more
		// totals. Otherwise only six of the eight entries are filled and the other two stay null.
		int sz = 8;

		if(variant == 2)
		{
			sz += 11;
		}

		String[] s = new String[sz];

		if(variant == 2)
		{
			s[(i++)] = Strings.get("white") + "| ";
		}

		s[(i++)] = Strings.get("s_g_amount") + "|" + scores[0];
		s[(i++)] = Strings.get("s_win") + "|" + scores[1];
		s[(i++)] = "   " + Strings.get("s_gammon") + "|" + scores[2];
		s[(i++)] = Strings.get("s_loose") + "|" + scores[4];
		s[(i++)] = "   " + Strings.get("s_gammon") + "|" + scores[5];

		// When the network game reports 4, the points total is labelled as a rating.
		if(GameLogic.netGame != null && GameLogic.netGame.available() == 4)
		{
			s[(i++)] = Strings.get("s_rating") + "|" + scores[7];
		}
		else
		{
			s[(i++)] = Strings.get("s_points") + "|" + scores[7];
		}

		if(variant == 2)
		{
			s[(i++)] = " | ";
			s[(i++)] = Strings.get("black") + "| ";
			s[(i++)] = Strings.get("s_g_amount") + "|" + scores[8];
			s[(i++)] = Strings.get("s_win") + "|" + scores[9];
			s[(i++)] = "   " + Strings.get("s_gammon") + "|" + scores[10];
			s[(i++)] = Strings.get("s_loose") + "|" + scores[12];
			s[(i++)] = "   " + Strings.get("s_gammon") + "|" + scores[13];
			s[i] = Strings.get("s_points") + "|" + scores[15];
		}

		return s;
	}

	public static void recordMove(byte player, int mode)
	{
		// player is the winning color and mode 2 marks a gammon. A win adds 1, or 2 for a gammon,
		// and a loss subtracts mode; when the cube is set, both are multiplied by 2 to the power
		// cubeValue + 1, so a gammon at cubeValue 1 adds 2 times 4, which is 8.
		int value = 1;
		scores[0]++;

		switch(player)
		{
			case 0:
				// Color 0 winning counts for the local side in variants 0 and 2, and in variant 7
				// only when it is the local color.
				if(variant == 0 || variant == 2 || (variant == 7 && player == GameLogic.myColor))
				{
					scores[1]++;

					switch(mode)
					{
						case 2:
							value = 2;
							scores[2]++;
							break;
					}

					if(GameLogic.cubeValue != -1)
					{
						value *= DataUtils.power(2, GameLogic.cubeValue + 1);
					}

					scores[7] += value;
				}
				else if(variant == 7)
				{
					scores[4]++;

					switch(mode)
					{
						case 2:
							scores[5]++;
							break;
					}

					value = mode;

					if(GameLogic.cubeValue != -1)
					{
						value *= DataUtils.power(2, GameLogic.cubeValue + 1);
					}

					scores[7] -= value;
				}

				// In variant 2 the second side loses the same game and gives up the points value
				// just computed.
				if(variant == 2)
				{
					scores[12]++;
					scores[8]++;

					switch(mode)
					{
						case 2:
							scores[13]++;
							break;
					}

					scores[15] -= value;
				}

				break;

			case 1:
				// Color 1 winning is a local loss in variant 0, and in variant 7 when the local
				// side has the other color.
				if(variant == 0 || (variant == 7 && player != GameLogic.myColor))
				{
					scores[4]++;

					switch(mode)
					{
						case 2:
							scores[5]++;
							break;
					}

					value = mode;

					if(GameLogic.cubeValue != -1)
					{
						value *= DataUtils.power(2, GameLogic.cubeValue + 1);
					}

					scores[7] -= value;
				}
				else if(variant == 7)
				{
					if(player == GameLogic.myColor)
					{
						scores[1]++;

						switch(mode)
						{
							case 2:
								value = 2;
								scores[2]++;
								break;
						}

						if(GameLogic.cubeValue != -1)
						{
							value *= DataUtils.power(2, GameLogic.cubeValue + 1);
						}

						scores[7] += value;
					}
				}
				else if(variant == 2)
				{
					// In variant 2 one game adds both to the second side's wins and to the local
					// losses, moving value from one points total to the other.
					scores[8]++;
					scores[4]++;
					scores[9]++;

					switch(mode)
					{
						case 2:
							value = 2;
							scores[5]++;
							scores[10]++;
							break;
					}

					if(GameLogic.cubeValue != -1)
					{
						value *= DataUtils.power(2, GameLogic.cubeValue + 1);
					}

					scores[15] += value;
					scores[7] -= value;
				}
		}

		save();
	}

	private static void save()
	{
		// Writes 8 or 16 ints in order and stores them; stream and store failures are only
		// printed, so callers never see an exception.
		byte[] data = null;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		int max = 7;

		try
		{
			if(variant == 2)
			{
				max = 15;
			}

			for(int i = 0; i <= max; i++)
			{
				d.writeInt(scores[i]);
			}

			data = b.toByteArray();
			d.close();
			b.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			if(data != null)
			{
				writeRecord(data);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void reset()
	{
		// Zeroes as many counters as save writes, then stores the zeros at once.
		int max = 7;

		if(variant == 2)
		{
			max = 15;
		}

		for(int i = 0; i <= max; i++)
		{
			scores[i] = 0;
		}

		save();
	}

	/* ---- RecordStore methods ---- */
	/**
	 * Write data into RMS
	 * 
	 * @param data
	 * @throws RecordStoreException
	 */
	private static void writeRecord(byte[] data) throws RecordStoreException, Exception
	{
		// Creates the store if it is missing. The version byte 1 and the CRC16 of data go through
		// SettingsStore first; the set branch overwrites the data at record 3, and the add branch
		// fills a new store.
		store = RecordStore.openRecordStore(fileName, true);

		try
		{
			if(store.getNumRecords() != 0)
			{
				SettingsStore.writeHeaderByte(store, 1, true);
				SettingsStore.writeShort(store, Checksum.crc16(data), true, 2);
				store.setRecord(3, data, 0, data.length);
			}
			else
			{
				SettingsStore.writeHeaderByte(store, 1, false);
				SettingsStore.writeShort(store, Checksum.crc16(data), false, 2);
				store.addRecord(data, 0, data.length);
			}
		}
		finally
		{
			// Closing in finally keeps the store from staying open when a write throws; the
			// exception still reaches save.
			closeStore();
		}
	}

	/**
	 * Read data from RMS
	 * 
	 * @return data
	 */
	private static byte[] readRecord()
	{
		byte[] data = null;

		try
		{
			store = RecordStore.openRecordStore(fileName, true);

			// An empty store gives null, so load keeps the counters at zero.
			if(store.getNumRecords() != 0)
			{
				if(SettingsStore.getVersion(store) == 1)
				{
					// check checksum
					data = store.getRecord(3);

					// Data whose CRC16 differs from the stored value is dropped and logged, and
					// the counters start at zero.
					if(Checksum.crc16(data) == SettingsStore.readShort(store, 2))
					{
					}
					else
					{
						data = null;
						Alert.log("Statistics.loadData(): Invalid RMS data checksum!");
					}
				}
				else
				{
					// A store with any other version is closed and deleted, so the next save
					// rebuilds it.
					closeStore();
					RecordStore.deleteRecordStore(fileName); // remove old version rms

					Alert.log("Statistics.loadData(): Invalid RMS version!\nOld RMS has been deleted.");
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while reading deletes the whole store; errors during the delete are
			// ignored.
			data = null;

			try
			{
				closeStore();
				RecordStore.deleteRecordStore(fileName);
			}
			catch(RecordStoreException rse)
			{
			}

			Alert.log("Load saved data error! Old RMS has been deleted.");
		}
		finally
		{
			// closeStore does nothing once store is null, so this call after an earlier close has
			// no effect.
			closeStore();
		}
		return data;
	}

	/**
	 * Closes the record store
	 */
	private static void closeStore()
	{
		// Sets store to null after closing so that a repeated call does nothing; a failure to
		// close is only logged.
		try
		{
			if(store != null)
			{
				store.closeRecordStore();
				store = null;
			}
		}
		catch(RecordStoreException e)
		{
			Alert.log("Statistics: Error closing RMS!");
		}
	}
}
