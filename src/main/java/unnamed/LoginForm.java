/*
 * Builds the one MIDP form used for login, opponent entry, server settings and the user agreement,
 * choosing its fields by a static mode, and saves the entered values in a record store named
 * user.db. The constructor records the mode and the owning GameLogic in static fields and builds
 * the matching fields. commandAction then reads that mode on a worker thread to check input, save
 * records and move to the next screen. Field references are static, so the static save, read and
 * accessor methods act on whichever form was built last. Each record access opens the store, sets
 * it up or rebuilds it as needed, and closes it again.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LoginForm
        extends Form
        implements CommandListener {

    /**
     * Selects the form's content and what OK does: 1 login, 2 and 3 opponent entry, 4 server
     * settings, 5 agreement; other values get only the two commands.
     */
    public static int mode = 1;
    public static GameLogic midlet;
    public static TextField nameField;
    public static TextField passwordField;
    /**
     * Open only between an openRecords call and its closeRecords call; null between record
     * accesses.
     */
    private static RecordStore store = null;
    private static TextField serverField;
    private static TextField portField;
    private static TextField opponentField;
    /**
     * Stays null unless the login form was built without a Restore application property;
     * submitLogin treats null as unchecked.
     */
    private static ChoiceGroup restoreChoice = null;
    private static ChoiceGroup agreeChoice;
    private Command okCommand;
    private Command backCommand;

    /**
     * Shows a separate form asking for a nickname; it replaces the static nameField, which
     * NickPromptListener reads when OK is chosen.
     */
    public static void showNickPrompt() {
        Form form = new Form(Strings.get("enter_nick"));
        // Constraint 4 is TextField.URL, limiting input to URL-style characters, with at most 8
        // characters.
        nameField = new TextField(Strings.get("u_name"), "", 8, 4);
        form.append(nameField);

        Command cancelCommand = new Command(Strings.get("cancel"), Command.CANCEL, 1);
        Command okCommand = new Command("OK", Command.OK, 1);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(new NickPromptListener(cancelCommand, okCommand));
        GameLogic.getDisplay().setCurrent(form);
    }

    /**
     * super(s) sets the title; the switch picks the content, and both commands are added whatever
     * the mode.
     */
    public LoginForm(GameLogic gamelogic, int formMode, String s) {
        super(s);
        midlet = gamelogic;
        mode = formMode;
        switch (formMode) {
            case 1:
                createLoginForm();
                break;

            case 2:
            case 3:
                createOpponentForm();
                break;

            case 4:
                createServerFields(true);
                break;

            case 5:
                createAgreementForm();
                break;
        }
        okCommand = new Command("OK", Command.OK, 1);
        backCommand = new Command(Strings.get("back"), Command.BACK, 2);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    private void createLoginForm() {
        try {
            append(Strings.get("login_text"));
            // Prefills name and password from records 2 and 3; readRecord returns an empty string
            // on failure, so a broken store still gives an editable form. 65536 is
            // TextField.PASSWORD, which masks the input.
            nameField = new TextField(Strings.get("u_name"), readRecord(2), 8, 4);
            passwordField = new TextField(Strings.get("pswd"), readRecord(3), 10, 65536);
            append(nameField);
            append(passwordField);
            // The checkbox appears only when the application descriptor has no Restore property.
            String s = midlet.gameMIDlet.getAppProperty("Restore");
            if (s == null) {
                restoreChoice = new ChoiceGroup(null, 2);
                restoreChoice.append(Strings.get("reg_new_u"), null);
                append(restoreChoice);
            }
            // Server and port fields are created but not appended, so submitLogin and
            // saveLoginRecords can use the stored values without showing them.
            createServerFields(false);

            return;
        } catch (Exception exception) {
            Alert.log((new StringBuffer("CreateLoginForm failed - ")).append(exception.toString()).toString());
            return;
        }
    }

    /**
     * Starts the opponent field empty, discarding any value set earlier through setOpponentName.
     */
    private void createOpponentForm() {
        append(Strings.get("opp_desc"));
        opponentField = new TextField(Strings.get("opponent"), "", 8, 4);
        append(opponentField);
    }

    private void createAgreementForm() {
        try {
            append(Strings.get("agree_txt"));
            // Type 2 is ChoiceGroup.MULTIPLE, giving a single checkbox that is tested later with
            // isSelected(0).
            agreeChoice = new ChoiceGroup(null, 2);
            agreeChoice.append(Strings.get("agree_cnfrm"), null);
            append(agreeChoice);

            return;
        } catch (Exception exception) {
            Alert.log((new StringBuffer("CreateAgreementForm failed - ")).append(exception.toString()).toString());
            exception.printStackTrace();
            return;
        }
    }

    private void createServerFields(boolean servListMode) {
        serverField = new TextField(Strings.get("serverA"), readRecord(4), 64, 4);
        // The port field uses constraint 5, TextField.DECIMAL, and holds up to 5 characters.
        portField = new TextField(Strings.get("port"), readRecord(5), 5, 5);
        if (servListMode) {
            append(serverField);
            append(portField);
        }
    }

    /**
     * Checks the login fields and starts the network login; the checks run in order, and the first
     * failure shows an alert and stops.
     */
    public final void submitLogin() {
        if (nameField.size() == 0 || passwordField.size() == 0) {
            new Alert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badlogin"));
            return;
        }
        // An empty server or an empty port replaces both fields with the built-in defaults before
        // the connection string is built.
        if(serverField.size() == 0 || portField.size() == 0) {
            serverField.setString("play.host.example");
            portField.setString("6077");
        }
        if (!isValidName(nameField.getString())) {
            new Alert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
            return;
        }
        // The password must pass isValidName only when the checkbox exists and is checked;
        // otherwise any characters are accepted.
        if (!isValidName(passwordField.getString()) && restoreChoice != null && restoreChoice.isSelected(0)) {
            new Alert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badpswd"));
            return;
        }
        try {

            String s = (new StringBuffer("socket://")).append(serverField.getString()).append(":").append(portField.getString()).toString();
            // Login kind 6 is used when the checkbox is absent or unchecked, and kind 7 when it is
            // checked.
            if (restoreChoice == null || !restoreChoice.isSelected(0)) {
                ((NetworkSession) GameLogic.netGame).login(6, s, nameField.getString(), passwordField.getString());
            }
            else {
                ((NetworkSession) GameLogic.netGame).login(7, s, nameField.getString(), passwordField.getString());
            }
            return;

        } catch (IOException ioexception) {
            Alert.log(ioexception.toString());
        }
        // Reached only after an IOException from login; it puts this form back on screen so the
        // user can try again.
        GameLogic.setScreen(this);
    }

    /**
     * Returns an empty string both when no opponent field exists yet and when the field is empty.
     */
    public static String getOpponentName() {
        if(opponentField == null) {
            return "";
        }
        if(opponentField.size() > 0) {
            return opponentField.getString();
        }
        return "";
    }

    /**
     * Creates the field on first use so a name can be stored before any opponent form has been
     * built.
     */
    public static void setOpponentName(String s) {
        if(opponentField == null) {
            opponentField = new TextField(Strings.get("opponent"), s, 8, 4);
        } else {
            opponentField.setString(s);
        }
    }

    /**
     * Writes name, password, server and port to records 2 to 5 as strings; the four fields must
     * exist, as they do once the login form has been built.
     */
    public static void saveLoginRecords()
            throws RecordStoreException, Exception {
        openRecords();
        if (store.getNumRecords() > 0) {
            byte data[] = DataUtils.toBytes(nameField.getString());
            store.setRecord(2, data, 0, data.length);
            data = DataUtils.toBytes(passwordField.getString());
            store.setRecord(3, data, 0, data.length);
            data = DataUtils.toBytes(serverField.getString());
            store.setRecord(4, data, 0, data.length);
            data = DataUtils.toBytes(portField.getString());
            store.setRecord(5, data, 0, data.length);
        }
        closeRecords();
    }

    /**
     * Writes only the server and port, to records 4 and 5.
     */
    public static void saveServerRecords()
            throws RecordStoreException, Exception {
        openRecords();
        if (store.getNumRecords() > 0) {
            byte data[] = DataUtils.toBytes(serverField.getString());
            store.setRecord(4, data, 0, data.length);
            data = DataUtils.toBytes(portField.getString());
            store.setRecord(5, data, 0, data.length);
        }
        closeRecords();
    }

    private static void saveNameRecord()
            throws RecordStoreException, Exception {
        openRecords();
        if (store.getNumRecords() > 0) {
            byte data[] = DataUtils.toBytes(nameField.getString());
            store.setRecord(2, data, 0, data.length);
        }
        closeRecords();
    }

    public static void saveOpponentRecord()
            throws RecordStoreException, Exception {
        openRecords();
        if (store.getNumRecords() > 0) {
            byte data[] = DataUtils.toBytes(opponentField.getString());
            store.setRecord(6, data, 0, data.length);
        }
        closeRecords();
    }

    /**
     * Stores GameState.restoreFlag as an int in record 7.
     */
    public static void saveRestoreRecord()
            throws RecordStoreException, Exception {
        openRecords();
        if (store.getNumRecords() > 0) {
            byte data[] = DataUtils.intToBytes(GameState.restoreFlag);
            store.setRecord(7, data, 0, data.length);
        }
        closeRecords();
    }

    /**
     * Reads record 7 back as an int; an empty store or any exception gives 0.
     */
    public static int readRestoreFlag() {
        byte data[] = null;
        int i = 0;
        try {
            LoginForm.openRecords();
            if (store.getNumRecords() != 0) {
                data = store.getRecord(7);
                i = DataUtils.bytesToInt(data);
            }
            LoginForm.closeRecords();
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
            return 0;
        } catch (Exception exception) {
            return 0;
        }
        return i;
    }

    /**
     * Reads the string stored under the given record id, returning an empty string for an empty
     * store or any failure.
     */
    public static String readRecord(int id) {
        byte data[];
        String s = "";
        data = null;
        try {
            openRecords();
            if (store.getNumRecords() != 0) {
                data = store.getRecord(id);
                s = DataUtils.fromBytes(data);
            }
            closeRecords();
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
            return "";
        } catch (Exception exception) {
            return "";
        }
        return s;
    }

    /**
     * Opens the store if needed, fills an empty one with defaults and then checks its version. A
     * version other than 1, or an error while reading it, deletes the store and recreates it with
     * default records, losing the saved values.
     */
    private static void openRecords()
            throws RecordStoreException, Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("user.db", true);
        }
        if (store.getNumRecords() == 0) {
            initRecords();
        }
        try {
            if (SettingsStore.getVersion(store) != 1) {
                closeRecords();
                RecordStore.deleteRecordStore("user.db");
                store = RecordStore.openRecordStore("user.db", true);
                initRecords();
            }
        } catch (Exception exception) {
            Alert.log("Can't retrieve user data RMS version!");
            closeRecords();
            RecordStore.deleteRecordStore("user.db");
            store = RecordStore.openRecordStore("user.db", true);
            initRecords();

            return;
        }

    }

    /**
     * Writes the version header through SettingsStore, then adds six records in a fixed order that
     * the read and save methods address as ids 2 to 7: name, password, server, port, opponent and
     * restore flag.
     */
    private static void initRecords()
            throws Exception {
        SettingsStore.writeHeaderByte(store, 1, false);
        byte data[] = DataUtils.toBytes("");
        store.addRecord(data, 0, data.length);
        byte value[] = DataUtils.toBytes("");
        store.addRecord(value, 0, value.length);
        try {
            // If the conversion throws NullPointerException, value keeps the earlier empty-string
            // bytes, so a record is still added and the later ids do not shift.
            value = DataUtils.toBytes("play.host.example");
        } catch (NullPointerException e) {}

        store.addRecord(value, 0, value.length);
        try {
            value = DataUtils.toBytes("6077");
        } catch(NullPointerException e) {}
        store.addRecord(value, 0, value.length);
        data = DataUtils.toBytes("");
        store.addRecord(data, 0, data.length);
        data = DataUtils.intToBytes(GameState.restoreFlag);
        store.addRecord(data, 0, data.length);
    }

    /**
     * Closing also clears the field, so the next openRecords opens the store again.
     */
    private static void closeRecords()
            throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    // Accepts only ASCII letters, digits and '-'
    public static boolean isValidName(String s) {
        // Walks the string with a do-while and stops at the first rejected character; for "ab_1"
        // the '_' at index 2 sets the flag to false and the loop ends.
        int i = 0;
        boolean flag = true;
        do {
            if (s.charAt(i) != '-' && (s.charAt(i) < '0' || s.charAt(i) > '9') && (s.charAt(i) < 'A' || s.charAt(i) > 'Z') && (s.charAt(i) < 'a' || s.charAt(i) > 'z')) {
                flag = false;
            }
            i++;
        }
        while (i < s.length() && flag);
        return flag;
    }

    /**
     * OK does its work on a new thread so record store and network calls stay off the UI event
     * thread; Back is handled inline.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            (new Thread() {

                public final void run() {
                    try {
                        // Uses the static mode, which the most recently built form set.
                        switch (mode) {
                            case 1:
                                submitLogin();
                                return;

                            case 2:
                                // In mode 2 the opponent name is optional; if one is given it must
                                // be valid and is saved, and the game starts either way. Record
                                // store and I/O errors from saving are ignored.
                                if (getOpponentField().size() > 0) {
                                    if (!isValidName(getOpponentField().getString())) {
                                        new Alert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
                                        return;
                                    }
                                    try {
                                        saveOpponentRecord();
                                    } catch (RecordStoreException recordstoreexception) {
                                    } catch (IOException ioexception) {
                                    }
                                }
                                midlet.startGame(4);
                                return;

                            case 3:
                                try {
                                    // Mode 3 saves the opponent before any check, so a name
                                    // rejected below is still stored.
                                    saveOpponentRecord();
                                } catch (RecordStoreException recordstoreexception1) {
                                } catch (IOException ioexception1) {
                                }
                                // NetworkSession.stage decides the step: stage 1 starts game 5
                                // without needing a name, stage 2 needs a non-empty valid name
                                // before starting game 6, and any other stage does nothing.
                                switch (NetworkSession.stage) {
                                    default:
                                        return;

                                    case 1:
                                        midlet.startGame(5);
                                        return;

                                    case 2:
                                        if (getOpponentField().size() == 0) {
                                            new Alert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badopp"));
                                            return;
                                        }
                                        break;
                                }
                                if (!isValidName(getOpponentField().getString())) {
                                    new Alert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
                                    return;
                                } else {
                                    midlet.startGame(6);
                                    return;
                                }

                            case 4:
                                // Mode 4 fills in the defaults as submitLogin does, saves the
                                // server records and rebuilds the multiplayer menu before showing
                                // it.
                                if (getServerField().size() == 0 || getPortField().size() == 0) {
                                    getServerField().setString("play.host.example");
                                    getPortField().setString("6077");
                                }
                                try {
                                    saveServerRecords();
                                } catch (RecordStoreException recordstoreexception2) {
                                } catch (IOException ioexception2) {
                                }
                                midlet.menuScreen.buildMultGameMenu();
                                midlet.showMenu();
                                return;

                            case 5:
                                // Mode 5 goes on to the login page only if the agreement box is
                                // checked; otherwise it returns to the menu.
                                if (getAgreeChoice().isSelected(0)) {
                                    midlet.showLoginPage();
                                } else {
                                    midlet.showMenu();
                                }
                                return;
                        }
                    } catch(Exception e) {
                        // Any other exception ends the worker without a message and leaves the
                        // current screen as it is.
                        return;
                    }

                }
            }).start();
        } else if (command == backCommand) {
            // Back returns to the running game's screen, or to the menu when no game is running.
            if(GameLogic.running) {
                midlet.showBackScreen();
            } else {
            midlet.setScreen(midlet.menuScreen);
            }
        }

    }

    /**
     * Public entry point that NickPromptListener uses to save only record 2.
     */
    public static void saveNameOnly() throws RecordStoreException, Exception {
        saveNameRecord();
    }

    public static ChoiceGroup getAgreeChoice() {
        return agreeChoice;
    }

    public static TextField getOpponentField() {
        return opponentField;
    }

    public static TextField getServerField() {
        return serverField;
    }

    public static TextField getPortField() {
        return portField;
    }

}
