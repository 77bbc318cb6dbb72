/*
 * Reuses one form for a scrolling info ticker, an acknowledgeable dialog or warning, and an error
 * whose command exits the application. Each show method swaps this form onto the display and keeps
 * the displayable returned by swapScreen in returnTo, which the OK command swaps back to.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

public final class MessageForm extends Form implements CommandListener {
  private final Command okCommand = new Command("了解", Command.CANCEL, 11);
  private final Command exitCommand = new Command("終了", Command.CANCEL, 12);
  private Displayable returnTo;
  
  public MessageForm() { super(""); }
  
  public final void showInfo(String title, String body) {
    setTitle(title);
    setTicker(new Ticker(body));
    // Clears the body of the previous message, so only the ticker carries the text.
    this.deleteAll();
    // Unlike showForm, this adds no command or listener of its own.
    returnTo = YoMeek.swapScreen(this);
  }
  
  private final void showForm(String title, String body, Command command) {
    setTitle(title);
    setTicker(null);
    this.deleteAll();
    this.append(body);
    this.addCommand(command);
    setCommandListener(this);
    returnTo = YoMeek.swapScreen(this);
  }
  
  public final void showWarning(String warning, Displayable returnTo) {
    showDialog("YoMeek Warning", warning, returnTo);
  }
  
  public final void showDialog(String title, String body, Displayable returnTo) {
    showForm(title, body, okCommand);
    // Runs after showForm, so a non-null argument overrides what swapScreen returned, and null
    // keeps it.
    if (returnTo != null) { this.returnTo = returnTo; } // otherwise the existing returnTo will
                                                    // continue to be the value
  }
  
  public final void showError(String error) { showForm("YoMeek Error", error, exitCommand); }
  
  public final void commandAction(Command c, Displayable d) {
    if (c == okCommand) {
      // Removing the OK command and the listener leaves the form bare for its next use, where
      // showForm adds the command that message needs.
      removeCommand(okCommand);
      setCommandListener(null);
      YoMeek.swapScreen(returnTo);
    } else if (c == exitCommand) {
      YoMeek.exit();
    }
  }
} // MessageForm
