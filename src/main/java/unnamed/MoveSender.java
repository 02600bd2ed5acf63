/*
 * Answers game messages on the device itself: write() turns each request into a reply passed to
 * GameLogic.handleMessage, or saves and loads through SaveSlotScreen. Dice come from
 * DataUtils.nextRandom, and a BoardSolver heuristic decides the computer's doubling. endTurn()
 * either offers a double (29) or clears the dice and asks for a roll (28).
 */
package unnamed;

public final class MoveSender implements CommandHandler, ByteStream {

	private GameLogic sender = null;
	private GameLogic channel = null;

	public MoveSender(GameLogic sender) {
		this.sender = sender;
		this.channel = sender;
	}

	public final void close() {
	}

	public final int endTurn(byte[] b) {
		try {
			byte[] data = new byte[1];
			// BoardSolver is loaded with the current board and dice before heuristic() is
			// consulted.
			BoardSolver.initBoards(BackgammonBoard.board, BackgammonBoard.dice);

			// the computer offers a double when the position evaluates above 110 and the cube is below 5
			if (GameLogic.cubeOwner != 0
					&& BoardSolver.heuristic(BackgammonBoard.board) > 110
					&& GameLogic.cubeValue < 5) {

				data[0] = 29;
				channel.handleMessage(data);
			} else {
				BackgammonBoard.setDieValue(-1, (byte) 3);

				data[0] = 28;
				GameLogic.mode.write(data);
			}
		} catch (Exception e) {
			Alert.show("Error move sending!\n" + e.toString());
			e.printStackTrace();
		}
		return 0;
	}

	public final int available() {
		return 0;
	}

	public final int write(final byte[] b) {
		int random = 0;
		switch (b[0]) {
		case 27: // roll two different dice
			final byte[] data = new byte[3];
			data[0] = 27;
			// Rerolls until the two dice differ; each die is nextRandom(5) plus one.
			do {
				random = DataUtils.nextRandom(5);
				data[1] = (byte) (random + 1);
				random = DataUtils.nextRandom(5);
				data[2] = (byte) (random + 1);
			} while (data[1] == data[2]);
			channel.handleMessage(data);
			break;

		case 28:
			final byte[] dice = new byte[3];
			dice[0] = 28;
			dice[1] = (byte) (DataUtils.nextRandom(5) + 1);
			dice[2] = (byte) (DataUtils.nextRandom(5) + 1);
			channel.handleMessage(dice);
			break;

		case 29:
			// Against the computer, the answer comes from a separate thread: 30 when the board's
			// heuristic is below -70, otherwise 31. Other game types pass the message back
			// unchanged.
			switch (GameLogic.gameType) {
			case 0: // against the computer
				final Thread h = new Thread() {
					// the computer answers the double
					public void run() {
						byte[] rdata = new byte[1];
						rdata[0] = 31;
						if (BoardSolver.heuristic(BackgammonBoard.board) < -70)
							rdata[0] = 30;
						channel.handleMessage(rdata);
					}
				};
				h.start();
				break;

			default:
				channel.handleMessage(b);
			}
			break;

		case 30:
			channel.handleMessage(b);
			break;

		case 31:
			switch (GameLogic.gameType) {
			case 0: // against the computer
				// In game type 0, message 31 clears the dice and requests a new roll through
				// GameLogic.mode.
				BackgammonBoard.setDieValue(-1, (byte) 3);
				final byte[] roll = new byte[1];
				roll[0] = 28;
				GameLogic.mode.write(roll);
				break;

			default:
				channel.handleMessage(b);
			}
			break;

		case 7: // save
			SaveSlotScreen.saveGame();
			MessagePopup.show(Strings.get("saved"), true);
			sender.showBackScreen();
			break;

		case 8: // load
			// Reads the record at slot -1 and hands its bytes to loadGame.
			byte[] saved = SaveSlotScreen.readRecord(-1);
			sender.loadGame(saved);
			break;

		default:
		}
		return 0;
	}
}
