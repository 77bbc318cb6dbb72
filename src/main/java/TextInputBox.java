/*
 * A reusable text-entry screen. open sets the title, length limit and starting text, shows the
 * box, and remembers where to return. commandAction stores the entered text in result, or null on
 * cancel, then shows that screen again. Callers read result once control is back on their screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * テキスト入力画面
 */
public final class TextInputBox extends TextBox implements CommandListener {
    public TextInputBox() {
        super("", "", 128, TextField.ANY);
        addCommand(cancelCommand);
        addCommand(okCommand);
        this.setCommandListener(this);
    }

    public void open(String title, String str, int maxSize, Displayable returnTo_) {
        setTitle(title);
        // The limit is set before the text so the new string is checked against the new limit;
        // setString throws IllegalArgumentException if str is longer.
        setMaxSize(maxSize);
        setString(str);
        returnTo = returnTo_;
        YoMeek.swapScreen(this);
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == cancelCommand) {
            result = null;
        } else if (cmd == okCommand) {
            result = getString();
        }
        YoMeek.swapScreen(returnTo);
    }

    /** 戻る先画面 */
    private Displayable returnTo;

    /** 入力結果(中止時はnull) */
    public String result;

    private final Command cancelCommand = new Command("中止", Command.EXIT, 1);
    private final Command okCommand = new Command("決定", Command.OK, 1);
}
