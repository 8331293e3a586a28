/*
 * Builds one of three screens, picked by constructor: a settings form (nick plus two on/off
 * flags), a presence status picker, and a yes/no answer to the subscription request at the head of
 * Pica.pendingEvents. All three route their commands to commandAction, which tells the screens
 * apart by which Command object fired. Changes go out through Pica.session; status and nick
 * changes then show Pica.worker, started with code 7. Subscription answers consume the queue head
 * and open a fresh form for the next request until the queue is empty, then set Pica.needsRefresh.
 */
package pica;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import utils.WebUtils;

public final class OptionsForm extends Form implements CommandListener {
    Displayable previous;
    // settings screen
    private TextField nickField;
    private Command saveCommand;
    private Command backCommand;
    private static ChoiceGroup firstOption;
    private static ChoiceGroup secondOption;
    // status screen; also reused for the subscription answer choices
    public ChoiceGroup statusChoice;
    private Command applyCommand;

    /**
     * Order matters: commandAction maps index 0 to "accept" and 1 to "deny".
     */
    private static final String[] answerChoices = new String[] {
        Pica.strings[107], Pica.strings[108]
    };
    private Command answerCommand;
    private String jid;
    /**
     * Status index shown when the screen opened; apply compares against it to skip sending an
     * unchanged status.
     */
    private int selectedStatus;

    // settings screen
    public OptionsForm() {
        super(Pica.strings[109]);

        previous = Pica.statusBar;

        // Prefilled with the current nick (Pica.lastInput), at most 130 characters.
        nickField = new TextField(Pica.strings[110], Pica.lastInput, 130, TextField.ANY);
        append(nickField);

        firstOption = new ChoiceGroup("", Choice.MULTIPLE);
        firstOption.append(Pica.strings[111], null);
        // Starts from the login screen's stored flag; saveCommand writes the checkbox state back
        // there.
        firstOption.setSelectedIndex(0, Pica.loginScreen.firstOptionEnabled);
        append(firstOption);

        secondOption = new ChoiceGroup("", Choice.MULTIPLE);
        secondOption.append(Pica.strings[112], null);
        secondOption.setSelectedIndex(0, Pica.loginScreen.secondOptionEnabled);
        append(secondOption);

        saveCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        this.backCommand = new Command(Pica.strings[1], Command.BACK, 0);
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    // subscription request screen; the request is stored as "jid#nick"
    public OptionsForm(String title, Displayable previous) {
        super(title);

        // Stays false while requests are pending; answerRequest sets it to true only once the
        // queue is empty.
        Pica.needsRefresh = false;
        this.previous = previous;

        // Precondition: the queue is non-empty and its head contains '#'. For example,
        // "a%b@host#Bob" gives jid "a%b@host" and nick "Bob"; without '#', substring(0, -1)
        // throws.
        String subscriptionRequest = (String) Pica.pendingEvents.elementAt(0);
        int index = subscriptionRequest.indexOf("#");
        showRequest(subscriptionRequest.substring(0, index), subscriptionRequest.substring(index + 1));
    }

    // status screen
    public OptionsForm(Displayable previous) {
        super(Pica.strings[113]);

        this.previous = previous;

        append(WebUtils.formatDate(new Date()));
        append("\n");
        append(Pica.lastInput + " (" + Pica.loginScreen.userName + ")\n");
        statusChoice = new ChoiceGroup(Pica.strings[114], Choice.EXCLUSIVE);
        statusChoice.append(Pica.strings[115], null);
        statusChoice.append(Pica.strings[116], null);
        statusChoice.append(Pica.strings[117], null);
        statusChoice.append(Pica.strings[118], null);
        // Maps view modes 4, 5, 6 and 9 to indices 0 to 3, the same order commandAction turns into
        // status texts; any other mode selects index 0.
        int index = 0;
        switch (Pica.viewMode) {
        case 4: index = 0; break;
        case 5: index = 1; break;
        case 6: index = 2; break;
        case 9: index = 3; break;
        }
        statusChoice.setSelectedIndex(index, true);
        selectedStatus = index;
        append(statusChoice);
        // Only this screen gets applyCommand; the request screen has no back command at all.
        initCommands();
    }

    private void initCommands() {
        backCommand = new Command(Pica.strings[1], Command.BACK, 0);
        addCommand(backCommand);
        applyCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        addCommand(applyCommand);
        setCommandListener(this);
    }

    private void showRequest(String jid, String nick) {
        this.jid = jid;
        // Shows the part before the first '@' with '%' turned into '@': "a%b@host" displays as
        // "a@b". A jid without '@' makes substring(0, -1) throw.
        String prompt = jid.substring(0, jid.indexOf('@')).replace('%', '@');
        prompt = prompt + "(" + nick + ") " + Pica.strings[160];
        statusChoice = new ChoiceGroup(prompt, Choice.EXCLUSIVE, answerChoices, null);
        append(statusChoice);
        answerCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        addCommand(answerCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // update status
        if (c == applyCommand) {
            try {
                // Index 0 sends an empty status text; 1 to 3 send "busy", "away" and "iv".
                switch (statusChoice.getSelectedIndex()) {
                case 0: Pica.pendingText = ""; break;
                case 1: Pica.pendingText = "busy"; break;
                case 2: Pica.pendingText = "away"; break;
                case 3: Pica.pendingText = "iv"; break;
                }
                // Same choice as on opening: return to the status bar without any network call.
                if (selectedStatus == statusChoice.getSelectedIndex()) {
                    Pica.display.setCurrent(Pica.statusBar);
                } else {
                    Pica.session.sendStatus(Pica.lastInput, Pica.pendingText);
                    // The worker gets code 7 and this screen as the current display before it is
                    // started and shown.
                    Pica.worker.setMessage(7, Pica.display.getCurrent());
                    Pica.worker.startTask();
                    Pica.display.setCurrent(Pica.worker);
                }
            } catch (Exception e) {
                // The alert returns to this form after it is dismissed, so the user can retry.
                showError(e, this);
            }
        } else {
            if (c == backCommand) {
                Pica.display.setCurrent(previous);
            } else {
                if (c == answerCommand) {
                    // answer subscription request
                    try {
                        // answerRequest already catches and reports its own failures.
                        switch (statusChoice.getSelectedIndex()) {
                        case 0: answerRequest("accept", jid, previous); break;
                        case 1: answerRequest("deny", jid, previous); break;
                        }
                    } catch (Exception e) {
                    }
                } else {
                    if (c == saveCommand) {
                        // Flags are saved before the nick is handled, so they persist even if the
                        // nick change fails.
                        Pica.loginScreen.firstOptionEnabled = firstOption.isSelected(0);
                        Pica.loginScreen.secondOptionEnabled = secondOption.isSelected(0);
                        Pica.loginScreen.saveSettings();
                        try {
                            String newNick = nickField.getString();
                            // Compared before trimming: an all-blank entry differs from the
                            // current nick and is replaced by the login user name; an identical
                            // entry just returns to the status bar.
                            if (!Pica.lastInput.equals(newNick)) {
                                if (newNick.trim().length() == 0) {
                                    newNick = Pica.loginScreen.userName;
                                }
                                Pica.session.changeNick(newNick);
                                Pica.worker.setMessage(7, Pica.display.getCurrent());
                                Pica.worker.startTask();
                                Pica.display.setCurrent(Pica.worker);
                            } else {
                                Pica.display.setCurrent(Pica.statusBar);
                            }
                        } catch (Exception e) {
                            showError(e, this);
                        }
                    }
                }
            }
        }
    }

    private static void answerRequest(String result, String jid, Displayable previous) {
        try {
            Pica.session.answerSubscription(result, jid);
            // Reached only if answerSubscription did not throw; on failure the request stays at
            // the head of the queue.
            Pica.pendingEvents.removeElementAt(0);
            if (Pica.pendingEvents.isEmpty()) {
                Pica.needsRefresh = true;
                Pica.display.setCurrent(previous);
            } else {
                // The next request opens on a new form titled by strings[101], keeping the same
                // return screen.
                Pica.display.setCurrent(new OptionsForm (Pica.strings[101], previous));
            }
        } catch (Exception e) {
            showError(e, Pica.display.getCurrent());
        }
    }

    private static void showError(Exception e, Displayable next) {
        // The error alert is shown first; the display moves to next once it is dismissed.
        Pica.display.setCurrent(new Alert(null, e.toString(), null, AlertType.ERROR), next);
    }
}
