/*
 * The MIDlet entry point. The constructor records the instance and shows a new DataModel screen.
 * The static helpers use that instance to quit the application or to replace the displayed screen,
 * returning the screen that was replaced.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class YoMeek extends MIDlet {
    public YoMeek() {
        instance = this;
        Display.getDisplay(this).setCurrent(new DataModel());
    }

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	static public YoMeek instance = null;

	/** アプリ終了 */
	static public void exit() {
		instance.notifyDestroyed();
	}

    /** 画面切り替え(前の画面を返す) */
    static public Displayable swapScreen(Displayable now)
    {
        // Works only after the constructor has set instance.
        Display disp = Display.getDisplay(instance);
        Displayable old = disp.getCurrent();
        disp.setCurrent(now);
        return old;
    }
}
