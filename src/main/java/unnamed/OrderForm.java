/*
 * Builds a form in one of two modes, buying (1) or telling a friend (2). Each mode gets a Back
 * command, plus Buy or Send when SMS sending is possible. Buy leads to a warning whose OK sends
 * friendText to friendMessage; Send sends a text to the number typed in. sendOrder() sends on a
 * worker thread behind a progress gauge, then shows a sent or failed form. Every form uses this
 * object as its listener, so Back from any of them returns to the host's menu screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class OrderForm extends Form implements CommandListener {

	private final String backLabel = Strings.get("back"); // Back_btn
	private final String buyLabel = Strings.get("buy"); // Buy_btn
	private final String sendLabel = Strings.get("send"); // Send_btn

	public static String friendText = "xxx"; // message text
	public static String friendMessage = "yyy"; // recipient number
	public static String buyNote = "...";
	/**
	 * Combined with isSmsAvailable() to decide whether Buy and Send are offered.
	 */
	public static boolean smsSupported = true;

	private int mode;
	private GameLogic host;
	private static TextField friendField;

	public OrderForm(final GameLogic host, final int mode, final String title) {
		super(title);
		this.host = host;
		this.mode = mode;

		final boolean showSend = smsSupported && isSmsAvailable();
		switch (this.mode) {
		case 1: // buy
			showBuyForm(showSend);
			break;
		case 2: // tell a friend
			showFriendForm(showSend);
			break;
		}
		// and set commands listener
		this.setCommandListener(this);
	}

	private void showBuyForm(final boolean showSend) {
		final StringBuffer str = new StringBuffer();
		str.append(Strings.get("game_buy_1"));
		if (showSend) {
			str.append(' ');
			str.append(Strings.get("game_buy_press"));
		}
		str.append(' ');
		str.append(Strings.get("game_buy_2"));
		str.append(' ');
		str.append(friendText);
		str.append(' ');
		str.append(Strings.get("game_buy_3"));
		str.append(' ');
		str.append(friendMessage);
		str.append(".\n");

		this.append(str.toString());
		this.append(buyNote);

		if (showSend) {
			this.addCommand(new Command(buyLabel, Command.OK, 1));
		}

		this.addCommand(new Command(backLabel, Command.BACK, 1));
	}

	private void showFriendForm(final boolean showSend) {
		final StringBuffer str = new StringBuffer();
		str.append(Strings.get("friend_text"));

		// Only this form sets the static field and offers Send, so commandAction() reads it only
		// after it exists.
		friendField = new TextField(Strings.get("friend_label"), "",
				12, TextField.PHONENUMBER);

		this.append(str.toString());
		this.append(friendField);

		if (showSend) {
			this.addCommand(new Command(sendLabel, Command.OK, 1));
		}

		this.addCommand(new Command(backLabel, Command.BACK, 1));
	}

	private void showWarning() {
		final Form newForm = new Form(Strings.get("order_warn_title"));
		newForm.append(Strings.get("order_warn"));
		newForm.addCommand(new Command("OK", Command.OK, 1));
		newForm.addCommand(new Command(backLabel, Command.BACK, 2));
		newForm.setCommandListener(this);
		GameLogic.setScreen(newForm);
	}

	private void showOrderSent() {
		String text = "";
		String source = "";
		// The message key depends on mode, so one result form serves both flows.
		switch (mode) {
		case 1:
			source = "order_sended";
			text = Strings.get(source);
			break;

		case 2:
			source = "order_sended1";
			text = Strings.get(source);
			break;
		}

		final Form newForm = new Form(Strings.get("order_sended_title"));
		newForm.append(text);
		newForm.addCommand(new Command(backLabel, Command.BACK, 1));
		newForm.setCommandListener(this);
		GameLogic.setScreen(newForm);
	}

	private void showOrderFailed() {
		final Form newForm = new Form(Strings.get("order_failed_title"));
		newForm.append(Strings.get("order_failed"));
		newForm.addCommand(new Command(backLabel, Command.BACK, 1));
		newForm.setCommandListener(this);
		GameLogic.setScreen(newForm);
	}

	private void sendOrder(final String number, final String text) {
		final Thread h = new Thread() {

			public void run() {
				Form f = new Form(Strings.get("order_progress"));
				final Gauge g = new Gauge("", false, 60, 0);
				f.append(g);
				GameLogic.setScreen(f);

				final SmsSender sender = new SmsSender(number, text);
				sender.send();

				// Polls once a second, advancing the gauge one of its 60 steps. It stops early
				// once the sender thread has ended with sent set. Either way, sender.success picks
				// the result form.
				int i = 0;
				// wait up to 60 seconds for the message to go out
				while (i++ < 60) {
					try {
						synchronized (this) {
							this.wait(1000);
						}
					} catch (final InterruptedException e) {
						break;
					}
					g.setValue(i);
					if (!sender.isAlive() && sender.sent)
						break;
				}
				if (sender.success)
					OrderForm.showSentForm(OrderForm.this);
				else
					OrderForm.showFailedForm(OrderForm.this);
			}
		};
		h.start();
	}

	/**
	 * Returns true only if the messaging API class loads; any exception gives false.
	 */
	private static boolean isSmsAvailable() {
		try {
			Class.forName("javax.wireless.messaging.Message");
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Labels are compared by reference, so a command matches only when getLabel() returns the same
	 * String instance that built it: a label field, or the interned "OK" literal.
	 */
	public final void commandAction(final Command c, final Displayable s) {
		// redirect all 'back' command here
		if (c.getLabel() == backLabel) {
			GameLogic.setScreen(host.menuScreen);
		} else

		// redirect all 'buy' command here
		if (c.getLabel() == buyLabel) {
			showWarning();
		} else

		// redirect all 'ok' command here
		if (c.getLabel() == "OK") {
			sendOrder(friendMessage, friendText);
		} else

		// redirect all 'send' command here
		if (c.getLabel() == sendLabel) {
			// load default message
			String text = GameLogic.getInstance().gameMIDlet.getAppProperty("Friend-Text");
			if (text == null)
				text = Strings.get("sms_text");

			// load friend number
			sendOrder(friendField.getString().trim(), text);
		}
	}

	public static void showSentForm(final OrderForm parent) {
		parent.showOrderSent();
	}

	public static void showFailedForm(final OrderForm parent) {
		parent.showOrderFailed();
	}
}
