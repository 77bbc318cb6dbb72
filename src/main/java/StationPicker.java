import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** three-step picker: category, island name, then space number */
public final class StationPicker extends List implements CommandListener {
  private static final String[] categoryLabels = { "Ａ -", "ア -", "あ -" };
  private int categoryIndex, lineIndex, stationIndex, step, firstSpeed;
  private final Command cancelCommand = new Command("中止", Command.EXIT, 1);
  private DataModel model;
  public int result = 0; // -1 when cancelled
  private Displayable returnTo;

  public StationPicker() {
    super("", List.IMPLICIT); // set title in later steps
    addCommand(cancelCommand);
    setCommandListener(this);
  }

  /** This instance may be re-used. This method arranges this instance in
   * usable state. */
  public final void open(DataModel model) {
    this.model = model;
    lineIndex = this.model.selectedLine;
    step = 0;
    refresh();
    returnTo = model;
    YoMeek.swapScreen(this);
  }

  /** update the list based on new step value. */
  private final void refresh() {
    deleteAll();
    switch (step) {
    case 0: // category selection
      setTitle("大分類を選択");
      for (int i = 0; i < categoryLabels.length; i++) {
        append(categoryLabels[i], null);
      }
      break;
    case 1: // line selection
      setTitle("島名を選択");
      for (int i = model.lineStarts[categoryIndex]; i < model.lineStarts[categoryIndex + 1]; i += 5) {
        append(model.lines[i].name + " -", null);
      }
      break;
    default: // speed pattern selection
      setTitle("スペース番号を選択");
      firstSpeed = model.speedAt(model.stations[lineIndex][stationIndex].startIndex);
      int lastSpeed = model.speedAt(model.stations[lineIndex][stationIndex].endIndex - 1);
      append(firstSpeed + " -", null);
      for (int i = 10; i < lastSpeed; i += 10) {
        append(i + " -", null);
      }
      break;
    }
  }

  public final void commandAction(Command c, Displayable s) {
    if (c == cancelCommand) { result = -1; YoMeek.swapScreen(returnTo); } else {
      boolean refresh = true;
      switch (step) {
      case 0: categoryIndex = getSelectedIndex(); step = 1; break; // line names
      case 1: stationIndex = model.lineStarts[categoryIndex] + getSelectedIndex() * 5; step = 2; break; // station
      default: { // speed selected
        int speed, i = getSelectedIndex();
        if (i == 0) { speed = firstSpeed; } else { speed = i * 10; }
        result = model.resolve(lineIndex, stationIndex, speed, 0);
        refresh = false;
        YoMeek.swapScreen(returnTo);
      }
      } // switch (step)
      if (refresh) { refresh(); }
    }
  }
} // StationPicker
