/*
 * Shows a two-option exclusive choice for the map orientation and preloads it from the model's
 * orientation index in loadSettings. The OK command writes the selected index back to the model
 * before calling dismiss(true), while cancel calls dismiss(false) and leaves the model untouched.
 * loadSettings must run before any command arrives, since commandAction uses the model it stores.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** 東456館小マップの表示方向を設定するダイアログです */
public final class MapSettingsForm extends Form implements CommandListener {
  private final Command settingsCommand = new Command("設定", Command.OK, 1);
  private final Command cancelCommand = new Command("中止", Command.CANCEL, 1);
  private ChoiceGroup orientationChoice = new ChoiceGroup("東456館小マップの表示方向", Choice.EXCLUSIVE);
  private DataModel model;
  
  public MapSettingsForm() {
    super("洋ミケ設定");
    orientationChoice.append("拡大マップと同方向", null);
    orientationChoice.append("地形的に正しい(?)方向", null);
    append(orientationChoice);
    this.addCommand(settingsCommand);
    this.addCommand(cancelCommand);
    this.setCommandListener(this);
  }
  
  public final void loadSettings(DataModel model) {
    this.model = model;
    // The model's orientation value is used directly as the option index, so 0 picks the first
    // appended option and 1 the second.
    orientationChoice.setSelectedIndex(this.model.orientation, true);
  }
  
  public final void commandAction(Command c, Displayable d) {
    if (c == cancelCommand) {
      model.dismiss(false);
    } else { // "Save" is selected
      model.orientation = orientationChoice.getSelectedIndex();
      model.dismiss(true);
    }
  }
} // MapSettingsForm
