import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** three-step picker: category, island name, then space number */
public final class StationPicker extends List implements CommandListener {
  private static final String[] categoryLabels = { "Ａ -", "ア -", "あ -" };
  /**
   * step 0 picks a category, 1 a block, and any higher value a space number.
   */
  private int categoryIndex, dayIndex, blockIndex, step, firstNumber;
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
    dayIndex = this.model.selectedDay;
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
    case 1: // block selection
      setTitle("島名を選択");
      // blockStarts[c] to blockStarts[c + 1] bounds category c's blocks, and only every fifth one
      // is listed. commandAction maps the choice back as index * 5.
      for (int i = model.blockStarts[categoryIndex]; i < model.blockStarts[categoryIndex + 1]; i += 5) {
        append(model.blocks[i].name + " -", null);
      }
      break;
    default: // space number selection
      setTitle("スペース番号を選択");
      firstNumber = model.spaceNumberAt(model.circleRanges[dayIndex][blockIndex].startIndex);
      int lastNumber = model.spaceNumberAt(model.circleRanges[dayIndex][blockIndex].endIndex - 1);
      append(firstNumber + " -", null);
      // Entries are firstNumber, then each multiple of 10 below lastNumber. First 3 and last 42
      // give 3, 10, 20, 30, 40.
      for (int i = 10; i < lastNumber; i += 10) {
        append(i + " -", null);
      }
      break;
    }
  }

  public final void commandAction(Command c, Displayable s) {
    // Cancel at any step leaves the picker with result -1 rather than going back a step.
    if (c == cancelCommand) { result = -1; YoMeek.swapScreen(returnTo); } else {
      boolean refresh = true;
      switch (step) {
      case 0: categoryIndex = getSelectedIndex(); step = 1; break; // block names
      case 1: blockIndex = model.blockStarts[categoryIndex] + getSelectedIndex() * 5; step = 2; break; // space numbers
      default: { // space number selected
        int number, i = getSelectedIndex();
        // Entry 0 is the first space number; any other entry i stands for i * 10.
        if (i == 0) { number = firstNumber; } else { number = i * 10; }
        // result is set before swapping back to returnTo, and the list is not rebuilt.
        result = model.resolve(dayIndex, blockIndex, number, 0);
        refresh = false;
        YoMeek.swapScreen(returnTo);
      }
      } // switch (step)
      if (refresh) { refresh(); }
    }
  }
} // StationPicker
