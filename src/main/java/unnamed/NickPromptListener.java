/*
 * Handles the commands of the nickname form built by LoginForm.showNickPrompt. Cancel returns to
 * the menu. OK checks LoginForm.nameField on a new thread, stores the upper-cased name in
 * GameState.nickName, saves it, shows the menu and then queues selectMode(7).
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class NickPromptListener implements CommandListener {

    /**
     * Keeps the exact Command objects so commandAction can compare them by identity.
     */
    public NickPromptListener(Command cancelCommand, Command okCommand) {
        super();
        this.cancelCommand = cancelCommand;
        this.okCommand = okCommand;
    }

            public final void commandAction(Command command, Displayable displayable) {
                if (command == cancelCommand) {
                    GameLogic.getInstance().setScreen(GameLogic.getInstance().menuScreen);
                    return;
                }
                if (command == okCommand) {
                    Thread thread = new Thread() {
                        public final void run() {
                            // An empty name shows the login error and an invalid one shows the
                            // name error; either stops before anything is set or saved.
                            if(LoginForm.nameField.size() == 0) {
                                new Alert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badlogin"));
                                return;
                            }
                            if (!LoginForm.isValidName(LoginForm.nameField.getString())) {
                                new Alert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
                                return;
                            }
                            GameState.nickName = LoginForm.nameField.getString().toUpperCase();
                            try {
                                // A save failure is only printed; the nickname stays set and the
                                // flow goes on.
                                LoginForm.saveNameOnly();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // the menu shows first, so that selectMode(7) finds it current as from the menu
                            GameLogic.setScreen(GameLogic.getInstance().menuScreen);
                            // callSerially runs selectMode(7) later on the display's event thread
                            // rather than on this worker thread.
                            GameLogic.getDisplay().callSerially(new Runnable() {
                                public void run() {
                                    GameLogic.getInstance().selectMode(7);
                                }
                            });
                        }
                    };
                    thread.start();
                }
            }

    private final Command cancelCommand;
    private final Command okCommand;
}
