/*
 * An LCDUI form for editing the comments of checks 1 to 9 in a DataModel, with each row showing a
 * 20x10 swatch filled with that check's color, followed by a text field holding its comment.
 * show() rebuilds the rows from the model and puts the form on screen. OK writes all nine comments
 * back and then calls saveChecks once. Cancel discards the edits, and both commands return to the
 * model object itself as the previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * チェックコメント編集画面
 */
public final class CommentEditForm extends Form implements CommandListener {
    public CommentEditForm() {
        super("チェックコメントの編集");
        // Slot 0 of both arrays stays unused; slots 1 to 9 are created once here and reused by
        // every buildForm call, with comments capped at 64 characters.
        for (int i = 1; i < 10; i++) {
            images[i] = Image.createImage(20, 10);
            textFields[i] = new TextField("", null, 64, TextField.ANY);
        }
        this.setCommandListener(this);
    }

    public final void show(DataModel dataModel) {
        data = dataModel;
        buildForm();
        returnTo = data;
        YoMeek.swapScreen(this);
    }

    private void buildForm() {
        // Clears the items from a previous show so the nine rows are not appended a second time.
        this.deleteAll();

        for (int i = 1; i < 10; i++) {
            // The swatch is repainted on every show because a check's color may differ between
            // calls.
            Graphics g = images[i].getGraphics();
            g.setColor(data.checks[i].color);
            g.fillRect(0, 0, 20, 10);
            textFields[i].setString(data.checks[i].comment);
            this.append(images[i]);
            this.append(textFields[i]);
        }

        addCommand(okCommand);
        addCommand(cancelCommand);
    }

    private void saveValues() {
        for (int i = 1; i < 10; i++) {
            data.setCheckComment(i, textFields[i].getString());
        }
        data.saveChecks();
    }

    public final void commandAction(Command command, Displayable disp) {
        if (command == cancelCommand) {
            // nothing
        } else if (command == okCommand) {
            saveValues();
        }
        // Any command, including one other than OK or cancel, leaves the form; only OK saves.
        YoMeek.swapScreen(returnTo);
    }

    private DataModel data;
    private Displayable returnTo;

    private final Command okCommand = new Command("決定", Command.OK, 1);
    private final Command cancelCommand = new Command("中止", Command.CANCEL, 1);
    private Image[] images = new Image[10];
    private TextField[] textFields = new TextField[10];
}
