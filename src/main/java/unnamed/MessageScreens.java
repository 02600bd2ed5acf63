/*
 * Builds and drives the messaging screens: a per-contact chat history, a single news form for the
 * available()==7 session, a free-text write box, a new-message form, an add-contact form and a
 * list of canned templates. All of it is static state behind one shared CommandListener. init must
 * run first, because it creates the Command objects and the instance that every screen registers
 * as its listener. The show methods set screenState, and often currentTitle, which doubles as the
 * contact name passed to MessageStore, before handing a screen to the owner. commandAction
 * branches on that state to decide what send, back, clear and the save/delete contact command
 * mean. Outgoing text goes either to GameLogic.netGame.sendChatMessage or, through
 * MessageStore.lastMessage, to MessageStore.sendMessage.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MessageScreens
        implements CommandHandler, CommandListener {

    private MessageScreens() {
    }

    /**
     * Must be called before any show method, since each of them adds these static commands and
     * registers instance as the listener.
     */
    public static void init(GameLogic gameLogic) {
        owner = gameLogic;
        createCommands();
        instance = new MessageScreens();
    }

    /**
     * Write and send share OK priority 1 but never appear on the same screen: write sits only on
     * the chat and news forms, and send only on the write box, the new-message form and the
     * template list.
     */
    private static void createCommands() {
        writeCommand = new Command(Strings.get("write"), Command.OK, 1);
        sendCommand = new Command(Strings.get("send"), Command.OK, 1);
        saveCommand = new Command(Strings.get("save"), Command.SCREEN, 1);
        backCommand = new Command(Strings.get("back"), Command.BACK, 2);
        templateCommand =
                new Command(Strings.get("template"), Command.SCREEN, 1);
        clearCommand = new Command(Strings.get("clear"), Command.SCREEN, 2);
    }

    /**
     * Rebuilds the chat form from scratch on every call, so messages stored since the last call
     * appear. When contact is null it is looked up by contactId, and its name becomes currentTitle
     * for later sends and clears.
     */
    public static void showChat(int contactId, Contact contact) {
        screenState = 1;
        String messageBody = new String();
        String prefix = null;
        if (contact == null) {
            contact = MessageStore.getContact(contactId);
        }
        currentTitle = contact.name;
        Vector messages = MessageStore.takeMessages(contactId);
        chatForm = new Form(currentTitle);
        // Walks the vector from its last element to its first, so element 0 ends up at the bottom
        // of the form. Each line reads as name, date, colon and text, and the sender is
        // GameState.myName for outgoing messages.
        for (int i = messages.size() - 1; i >= 0; --i) {
            Message message = (Message) messages.elementAt(i);
            prefix = message.outgoing ? GameState.myName : contact.name;
            messageBody =
                    prefix + " " + message.date + ": " + message.text + "\n";
            chatForm.append(messageBody);
        }
        chatForm.addCommand(backCommand);
        chatForm.addCommand(writeCommand);
        addSaveCommand(chatForm, contact);
        chatForm.addCommand(clearCommand);
        chatForm.setCommandListener(instance);
        owner.setScreen(chatForm);
    }

    /**
     * On the first call the news form is created but the write box is shown instead, so the user
     * starts by typing. Later calls show the existing form with its accumulated items.
     */
    public static void showNews() {
        screenState = 1;
        currentTitle = GameState.opponentName;
        if (newsForm == null) {
            newsForm = new Form(currentTitle);
            newsForm.addCommand(backCommand);
            newsForm.addCommand(writeCommand);
            newsForm.addCommand(clearCommand);
            newsForm.setCommandListener(instance);
            showWriteBox();
        } else {
            owner.setScreen(newsForm);
        }
    }

    /**
     * May run before showNews: it creates the news form lazily with the same commands but does not
     * change the current screen.
     */
    public static void appendNewsItem(String newsText, String date) {
        if (newsForm == null) {
            newsForm = new Form(GameState.opponentName);
            newsForm.addCommand(backCommand);
            newsForm.addCommand(writeCommand);
            newsForm.addCommand(clearCommand);
            newsForm.setCommandListener(instance);
        }
        StringItem si =
                new StringItem(null, GameState.opponentName + " " + date + ": "
                + newsText + "\n");
        // Inserting at index 0 keeps the newest item on top.
        newsForm.insert(0, si);
    }

    /**
     * Opens a fresh 255-character TextBox titled with currentTitle. The save/delete contact
     * command is added only when the lookup by currentTitle yields a non-null contact, because
     * addSaveCommand returns early on null.
     */
    public static void showWriteBox() {
        screenState = 2;
        textBox = new TextBox(currentTitle, "", 255, 0);
        textBox.addCommand(sendCommand);
        textBox.addCommand(templateCommand);
        addSaveCommand(textBox, MessageStore.getContact(
                MessageStore.findContactId(currentTitle)));
        textBox.addCommand(backCommand);
        textBox.setCommandListener(instance);
        owner.setScreen(textBox);
    }

    /**
     * toField holds at most 8 characters under the URL constraint and is prefilled with to. Both
     * fields are statics because commandAction reads them when send or a template is chosen.
     */
    public static void showNewMessage(String to) {
        screenState = 3;
        currentTitle = to;
        Form form = new Form(Strings.get("new_msg"));
        toField = new TextField(Strings.get("to"), currentTitle, 8,
                TextField.URL);
        form.append(toField);
        textField = new TextField(Strings.get("text"), "", 255, 0);
        form.append(textField);
        form.addCommand(sendCommand);
        form.addCommand(templateCommand);
        form.addCommand(backCommand);
        form.setCommandListener(instance);
        owner.setScreen(form);
    }

    /**
     * Reuses toField for the user name, which the save branch of commandAction checks with
     * LoginForm.isValidName.
     */
    public static void showAddContact() {
        screenState = 4;
        Form addContactForm = new Form(Strings.get("add_cont"));
        toField = new TextField(Strings.get("u_name"), "", 8, TextField.URL);
        addContactForm.append(toField);
        addContactForm.addCommand(saveCommand);
        addContactForm.addCommand(backCommand);
        addContactForm.setCommandListener(instance);
        owner.setScreen(addContactForm);
    }

    /**
     * Records the screen it was opened from in previousState, so back and send can act for that
     * screen. inTemplateScreen makes getInputText read the list instead of a text field. The
     * entries templ0 to templ7 come from Strings.
     */
    private static void showTemplates() {
        previousState = screenState;
        screenState = 5;
        inTemplateScreen = true;
        templateList = new List(Strings.get("template"), List.IMPLICIT);
        for (int i = 0; i < 8; i++) {
            templateList.append(Strings.get("templ" + i), null);
        }
        templateList.addCommand(sendCommand);
        templateList.addCommand(backCommand);
        templateList.setCommandListener(instance);
        owner.setScreen(templateList);
    }

    /**
     * Picks the contact command's label from contact.state: state 0 offers save and sets
     * contactUnsaved, and state 1 offers delete and clears it. The contactCommand branch of
     * commandAction relies on this flag to know which way to toggle.
     */
    private static void addSaveCommand(Screen form, Contact contact) {
        if (contact == null) {
            return; // Bluetooth: the opponent is no contact
        }
        switch (contact.state) {
            case 0:
                contactUnsaved = true;
                contactCommand =
                        new Command(Strings.get("save_con"), Command.SCREEN, 3);
                break;
            case 1:
                contactUnsaved = false;
                contactCommand =
                        new Command(Strings.get("del_con"), Command.SCREEN, 3);
                break;
            default:
                break;
        }
        form.addCommand(contactCommand);
    }

    /**
     * The template flag is checked before screenState, so a template chosen from the new-message
     * form still yields the template code.
     */
    private static String getInputText() {
        if (inTemplateScreen) {
            int templateIndex = templateList.getSelectedIndex();
            return buildTemplateCode(83, templateIndex);
        }
        switch (screenState) {
            case 3:
                return textField.getString();
        }
        return textBox.getString();
    }

    // Encodes a template as '\u00a9', the type character and a 3-digit index
    private static String buildTemplateCode(int type, int contentIndex) {
        // Indices outside 0..999 return an empty string, which commandAction rejects as an empty
        // message.
        if (contentIndex < 0 || contentIndex > 999) {
            return "";
        }
        String prefix = "000";
        String temp = prefix + String.valueOf(contentIndex);
        temp = temp.substring(temp.length() - 3, temp.length());
        String templateString = "\u00a9" + (char) type + temp;
        return templateString;
    }

    /**
     * Expects at least five characters in the layout buildTemplateCode writes. Char 1 selects the
     * type and chars 2-4 are parsed as the index, so a code ending in S005 resolves to
     * Strings.get("templ5"). Any other type yields an empty string, and a shorter string or a
     * non-digit index throws.
     */
    public static String resolveTemplate(String template) {
        String resolved = "";
        byte type = (byte) template.charAt(1);
        int contentIndex = Integer.valueOf(template.substring(2, 5))
                .intValue();
        switch (type) {
            case 83: // 'S'
                resolved = Strings.get("templ" + contentIndex);
                break;
        }
        return resolved;
    }

    /**
     * Send and the implicit list selection share one path. It splits on whether the text is for
     * the new-message form, directly or through its template list, or for an open chat or news
     * conversation.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == sendCommand || command == List.SELECT_COMMAND) {
            if (screenState == 3 || screenState == 5 && previousState == 3) {
                // lastMessage keeps the raw input, so a template is stored as its code rather than
                // its resolved text.
                MessageStore.lastMessage = getInputText();
                if (toField.size() == 0
                        || MessageStore.lastMessage.length() == 0) {
                    (new Thread() {
                        public final void run() {
                            new Alert(GameLogic.getDisplay(),
                                    Strings.get("error"), Strings.get("badmsg"));
                        }
                    }).start();
                } else {
                    // The name is upper-cased before it is added with state 1. The id is then
                    // looked up by that same upper-case name so showChat opens the right
                    // conversation.
                    String contactName = toField.getString().toUpperCase();
                    MessageStore.addContact(contactName, (byte) 1);
                    int contactId = MessageStore.findContactId(contactName);
                    MessageStore.sendMessage(contactName);
                    showChat(contactId, null);
                }
            } else {
                String inputText = getInputText();
                if (inputText.length() == 0) {
                    (new Thread() {
                        public final void run() {
                            new Alert(GameLogic.getDisplay(),
                                    Strings.get("error"), Strings.get("badmsg"));
                        }
                    }).start();
                } else {
                    screenState = 1;
                    String text = inputText;
                    // Only the locally shown line is resolved; in both branches below, the raw
                    // code is what gets sent.
                    if (inputText.charAt(0) == '\u00a9') {
                        text = resolveTemplate(inputText);
                    }
                    Form where = chatForm;
                    if (GameLogic.netGame.available() == 7) {
                        String date =
                                DataUtils.formatDate(System.currentTimeMillis());
                        // Own lines go on top of the news form, matching the newest-first order of
                        // appendNewsItem.
                        newsForm.insert(0, new StringItem(null,
                                GameState.myName + " " + date + ": " + text
                                + "\n"));
                        GameLogic.netGame.sendChatMessage(currentTitle,
                                System.currentTimeMillis(), inputText);
                        where = newsForm;
                        inTemplateScreen = false;
                    } else {
                        inTemplateScreen = false;
                        MessageStore.lastMessage = inputText;
                        MessageStore.sendMessage(currentTitle);
                        int contactId = MessageStore.findContactId(currentTitle);
                        // showChat replaces chatForm with a new object, so where is assigned after
                        // the call to show the rebuilt form containing the message just stored.
                        showChat(contactId, null);
                        where = chatForm;
                    }
                    owner.setScreen(where);
                }
            }
        } else if (command == writeCommand) {
            showWriteBox();
        } else if (command == templateCommand) {
            showTemplates();
        } else if (command == backCommand) {
            switch (screenState) {
                case 1:
                    // In the available()==7 session, leaving the chat ends the session: the
                    // animation stops and the owner shows its back screen.
                    if (GameLogic.netGame.available() == 7) {
                        // bt
                        BoardScreen.stopAnimation();
                        GameScreen.endSession();
                        owner.showBackScreen();
                    } else {
                        MessageStore.openNextMessage();
                    }
                    break;
                case 2:
                    // Returns to the conversation the write box came from: the news form in the
                    // available()==7 session, or chatForm while its title still equals
                    // currentTitle. Otherwise it falls back to MessageStore.openNextMessage.
                    if (GameLogic.netGame.available() == 7 || chatForm != null
                            && chatForm.getTitle().equals(currentTitle)) {
                        screenState = 1;
                        Form where = chatForm;
                        if (GameLogic.netGame.available()
                                == 7) {
                            // bt
                            where = newsForm;
                        }
                        owner.setScreen(where);
                    } else {
                        MessageStore.openNextMessage();
                    }
                    break;

                case 5:
                    // Clearing the flag first makes later getInputText calls read the text fields
                    // again. previousState decides which screen is rebuilt, and state 2 gets a
                    // fresh TextBox.
                    inTemplateScreen = false;
                    switch (previousState) {
                        case 3:
                            showNewMessage(toField.getString());
                            break;
                        case 2:
                            showWriteBox();
                            break;
                        default:
                            Alert.show("Wrong back from Template screen!");
                            MessageStore.openNextMessage();
                            break;
                    }
                    break;

                case 3:
                case 4:
                    MessageStore.openNextMessage();
                    break;
            }
        } else if (command == contactCommand) {
            // The contact command sits on chatForm or on the write box, depending on screenState.
            // The old object is removed before contactCommand is replaced, since removal needs
            // that same object.
            Displayable where = chatForm;
            if (screenState == 2) {
                where = textBox;
            }
            where.removeCommand(contactCommand);
            if (contactUnsaved) {
                MessageStore.markSaved();
                contactCommand =
                        new Command(Strings.get("del_con"), Command.SCREEN, 3);
            } else {
                MessageStore.markUnsaved();
                contactCommand =
                        new Command(Strings.get("save_con"), Command.SCREEN, 3);
            }
            // Flipping the flag after the swap keeps it in step with the label now shown.
            contactUnsaved = !contactUnsaved;
            where.addCommand(contactCommand);
        } else if (command == saveCommand) {
            // An empty or invalid name raises an error alert and leaves the form open. A valid
            // name is upper-cased and stored with state 1.
            if (toField.size() == 0 || (!LoginForm
                    .isValidName(toField.getString()))) {
                (new Thread() {
                    public final void run() {
                        new Alert(GameLogic.getDisplay(), Strings.get("error"),
                                Strings.get("badname"));
                    }
                }).start();
            } else {
                String contactName = toField.getString().toUpperCase();
                MessageStore.addContact(contactName, (byte) 1);
                MessageStore.openNextMessage();
            }
        } else if (command == clearCommand) {
            // In the available()==7 session only the displayed news lines are removed. Otherwise
            // the stored messages for currentTitle are deleted before the form is emptied. Both
            // branches do nothing if their form was never built.
            if (GameLogic.netGame.available() == 7) {
                // bt
                if (newsForm == null) {
                    return;
                }
                newsForm.deleteAll();
            } else {
                if (chatForm == null) {
                    return;
                }

                MessageStore.deleteMessages(currentTitle);
                chatForm.deleteAll();
            }
        }
    }

    /**
     * The single listener registered on every screen, created in init.
     */
    private static MessageScreens instance;
    public static boolean inTemplateScreen = false;
    // 1 chat, 2 write box, 3 new message, 4 add contact, 5 templates
    public static int screenState = -1;
    /**
     * The screen the template list was opened from, read by back and send while screenState is 5.
     */
    public static int previousState = -1;
    /**
     * True while contactCommand carries the save label, false while it carries delete.
     */
    private static boolean contactUnsaved;

    private static GameLogic owner;
    private static Command writeCommand = null;
    private static Command sendCommand = null;
    private static Command backCommand = null;
    private static Command contactCommand = null;
    private static Command templateCommand = null;
    private static Command saveCommand = null;
    private static Command clearCommand = null;
    /**
     * Title of the current conversation, also used as the contact name for MessageStore lookups
     * and as the chat recipient.
     */
    public static String currentTitle;
    private static TextBox textBox = null;
    private static TextField toField;
    private static TextField textField;
    /**
     * Rebuilt by every showChat call, whereas newsForm is created once and keeps its items until
     * cleared.
     */
    public static Form chatForm;
    public static Form newsForm;
    private static List templateList;

    /**
     * A plain record passed from MessageStore to showChat, where name labels incoming lines and
     * becomes currentTitle.
     */
    public static final class Contact {
        public int id;
        public String name;
        public byte state; // 1 saved, 0 kept only while it has messages
    }

    /**
     * date is a preformatted string inserted verbatim into chat lines, and contactId ties a
     * message to its Contact.
     */
    public static final class Message {
        public int contactId;
        public String text;
        public String date;
        public boolean isNew;
        public boolean outgoing; // set for the lines we send
    }
}
