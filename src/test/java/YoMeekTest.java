/*
 * Runs the YoMeek MIDlet inside a headless emulator whose temporary home holds a copy of
 * stubs/card as its file system, then drives screens by calling their command listeners and key
 * handlers directly. current synchronises with the display thread before reading the shown screen,
 * and waitFor polls it until the expected screen appears. Before each test a new DataModel starts
 * with the checks store deleted, choosing the sample folder through the file browser when settings
 * do not reopen it. The tests cover loading, search, the space picker, mark and comment
 * persistence, checklist export and the small map's orientation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs YoMeek in MicroEmulator's headless phone and drives its screens as the phone does. */
public class YoMeekTest {
    /**
     * The e/yomeek folder inside the emulated file system; tests also create sibling folders
     * beside it.
     */
    static Path card; // the sample data folder on the phone's memory card
    DataModel model;

    @BeforeClass
    public static void startPhone() throws Exception {
        // A fresh temporary home keeps the emulator's record stores and files to this run;
        // user.home must be set before the emulator starts.
        Path home = Files.createTempDirectory("yomeek");
        Path fs = Files.createDirectories(home.resolve(".microemulator"));
        try (Stream<Path> files = Files.walk(Paths.get("stubs/card"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Files.walk lists each directory before its contents, so copying a directory
                // first creates it for the files that follow.
                Files.copy(p, fs.resolve("filesystem").resolve(Paths.get("stubs/card").relativize(p).toString()));
            }
        }
        fs = fs.resolve("filesystem");
        card = fs.resolve("e/yomeek");
        System.setProperty("user.home", home.toString());
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", "YoMeek"});
    }

    /** A new DataModel on screen, as at start, with no marks stored. */
    @Before
    public void newList() throws Exception {
        // Deleting checks starts every test with no marks; settings are kept, so restart usually
        // reopens the sample folder.
        RecordWriter.deleteStore("checks");
        model = restart();
        // itemCount 0 means the stored settings gave no catalogue, as after a test that deletes
        // settings.
        if (model.itemCount == 0) {
            chooseFolder("e/", "yomeek/", "catalog.csv");
        }
    }

    static DataModel restart() throws Exception {
        // The constructor runs the same settings and catalogue loading as at start.
        DataModel m = new DataModel();
        YoMeek.swapScreen(m);
        return waitFor(DataModel.class);
    }

    static Displayable current() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the display events already queued, so getCurrent reflects screen
        // changes requested before; the wait is at most 5 s.
        Display.getDisplay(YoMeek.instance).callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        return Display.getDisplay(YoMeek.instance).getCurrent();
    }

    static <T> T waitFor(Class<T> screen) throws Exception {
        // Up to 100 polls of 50 ms; if the screen never appears the cast fails.
        for (int i = 0; i < 100 && !screen.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        return screen.cast(current());
    }

    /** Gives the screen's command with that label, as the soft button does. */
    static void press(Displayable screen, String label) throws Exception {
        // Searches superclasses too and fires the first Command field with a matching label.
        for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                if (f.getType() == Command.class && ((Command) f.get(screen)).getLabel().equals(label)) {
                    ((CommandListener) screen).commandAction((Command) f.get(screen), screen);
                    return;
                }
            }
        }
        throw new AssertionError("no command " + label);
    }

    static void select(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // Selects the entry and then sends SELECT_COMMAND, as choosing from an implicit
                // list does.
                list.setSelectedIndex(i, true);
                ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    MenuCanvas menu() throws Exception {
        press(model, "メニュー");
        return waitFor(MenuCanvas.class);
    }

    void chooseFolder(String... entries) throws Exception {
        // Key 6 picks menu item 6, data selection; each entry is then chosen in the file browser
        // in turn.
        menu().keyPressed(Canvas.KEY_NUM6);
        for (String entry : entries) {
            select(waitFor(FileBrowser.class), entry);
        }
        // Lets the load started on return to the list finish.
        current();
    }

    /** The circles in the list, sorted. */
    int[] sortedRows() {
        // Only the first getItemCount entries of rows are results.
        int[] found = Arrays.copyOf(model.rows, model.getItemCount());
        Arrays.sort(found);
        return found;
    }

    /** The file connections that the phone holds open. */
    static int openFiles() throws Exception {
        // Reads the emulator's private openConnection list by reflection.
        Object files = org.microemu.microedition.ImplFactory.getCGFImplementation("file:///");
        Field list = files.getClass().getDeclaredField("openConnection");
        list.setAccessible(true);
        return ((java.util.List<?>) list.get(files)).size();
    }

    String dialogText() throws Exception {
        Form form = waitFor(MessageForm.class);
        // The title and the first StringItem's text, joined by '|'.
        return form.getTitle() + "|" + (form.size() > 0 ? ((StringItem) form.get(0)).getText() : "");
    }

    @Test
    public void choosingTheSampleFolderLoadsTheCatalogue() throws Exception {
        // Without settings the model starts with no catalogue.
        RecordWriter.deleteStore("settings");
        model = restart();
        assertEquals(0, model.itemCount);
        MenuCanvas menu = menu();
        // A disabled item and a key past the seven items both leave the menu shown.
        menu.keyPressed(Canvas.KEY_NUM1); // 検索: disabled without data
        menu.keyPressed(Canvas.KEY_NUM8); // past the last item
        assertTrue(current() instanceof MenuCanvas);
        int open = openFiles();
        chooseFolder("e/", "yomeek/", "catalog.csv");
        assertEquals(40, waitFor(DataModel.class).itemCount);
        // An unchanged count means loading closed every file it opened, the failed index reads
        // included.
        assertEquals(open, openFiles()); // the listed folders and the absent index files are closed
        assertEquals(40, model.getItemCount());
        model.keyPressed(model.getKeyCode(Canvas.FIRE));
        assertTrue(dialogText().contains("ねこまんま堂"));
        assertEquals(40, restart().itemCount); // the folder is stored in settings
    }

    @Test
    public void anUnreadableCatalogueGivesTheErrorForm() throws Exception {
        // Marks circle 0 with 2, which is saved at once.
        model.keyPressed(Canvas.KEY_NUM2);
        Files.createDirectories(card.resolveSibling("broken"));
        Files.write(card.resolveSibling("broken/catalog.csv"), "Header,x\r\n".getBytes());
        chooseFolder("e/", "broken/", "catalog.csv");
        // The failed load shows the error and keeps the earlier folder, as folder is set only
        // after a full parse.
        assertTrue(dialogText().startsWith("YoMeek Error|"));
        YoMeek.swapScreen(model);
        editComment("決定"); // stores the checks again
        // The comment edit saves checks under the still-held folder, so mark 2 comes back after
        // restart.
        assertEquals(2, restart().marks[0]); // kept with the catalogue still held
    }

    Form search(boolean[] days, boolean[] targets, int method, String keyword) throws Exception {
        menu().keyPressed(Canvas.KEY_NUM1);
        Form form = waitFor(SearchForm.class);
        // Item 0 holds the days, 1 the targets, 2 the method (0 prefix, 1 substring) and 3 the
        // keyword.
        for (int i = 0; i < 2; i++) {
            ((ChoiceGroup) form.get(0)).setSelectedIndex(i, days[i]);
            ((ChoiceGroup) form.get(1)).setSelectedIndex(i, targets[i]);
        }
        ((ChoiceGroup) form.get(2)).setSelectedIndex(method, true);
        ((TextField) form.get(3)).setString(keyword);
        press(form, "検索");
        current();
        return form;
    }

    @Test
    public void prefixSearchFindsTheNamesOfOneDayAcrossSections() throws Exception {
        search(new boolean[] {true, false}, new boolean[] {true, false}, 0, "ねこ");
        waitFor(DataModel.class);
        assertArrayEquals(new int[] {0, 2, 4, 6, 9}, sortedRows()); // in index0_0_0 and index0_0_1, not ねずみ or 12/31
    }

    @Test
    public void substringSearchFindsAuthorsOfBothDays() throws Exception {
        search(new boolean[] {true, true}, new boolean[] {false, true}, 1, "山田");
        waitFor(DataModel.class);
        assertArrayEquals(new int[] {6, 20, 28}, sortedRows()); // not the circle 山田屋
    }

    @Test
    public void emptyOrMissingKeywords() throws Exception {
        Form form = search(new boolean[] {true, true}, new boolean[] {true, true}, 0, "");
        // An empty keyword keeps the search form shown; 200 ms gives it time to switch if it were
        // going to.
        Thread.sleep(200);
        assertTrue(current() == form);
        press(form, "中止");
        search(new boolean[] {true, true}, new boolean[] {true, true}, 1, "存在しない");
        waitFor(DataModel.class);
        // A keyword with no match leaves all 40 circles listed.
        assertEquals(40, model.getItemCount());
    }

    @Test
    public void spacePickerMovesTheCursorOnTheCursorsDay() throws Exception {
        for (int i = 0; i < 25; i++) {
            // 25 moves reach row 25, so selectedDay becomes 1.
            model.keyPressed(model.getKeyCode(Canvas.DOWN)); // to 12/31
        }
        menu().keyPressed(Canvas.KEY_NUM2);
        List picker = waitFor(StationPicker.class);
        press(picker, "中止");
        // Cancelling the picker leaves the cursor where it was.
        assertEquals(25, waitFor(DataModel.class).cursor);
        menu().keyPressed(Canvas.KEY_NUM2);
        select(waitFor(StationPicker.class), "ア -");
        assertEquals(Arrays.asList("ア -", "カ -"), Arrays.asList(entries(picker)));
        select(picker, "ア -");
        assertEquals(Arrays.asList("5 -", "10 -", "20 -"), Arrays.asList(entries(picker)));
        select(picker, "10 -");
        waitFor(DataModel.class);
        // The picker resolves on selectedDay, so the match comes from day 1.
        assertEquals(26, model.rows[model.cursor]); // ア11a 本の虫, not ア12a of 12/30
        assertEquals(1, model.selectedDay);
    }

    static String[] entries(List list) {
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = list.getString(i);
        }
        return s;
    }

    void editComment(String command) throws Exception {
        menu().keyPressed(Canvas.KEY_NUM3);
        Form form = waitFor(CommentEditForm.class);
        ((TextField) form.get(5)).setString("絶対");
        press(form, command);
        waitFor(DataModel.class);
    }

    @Test
    public void marksAndCommentsSurviveANewDataModel() throws Exception {
        // Marks circle 0 with 3 before the comment edits.
        model.keyPressed(Canvas.KEY_NUM3);
        editComment("中止");
        assertEquals("余裕があれば", model.checks[3].comment);
        editComment("決定");
        model = restart();
        assertEquals(3, model.marks[0]);
        assertEquals("絶対", model.checks[3].comment);
        // Key 0 clears the mark and saves it at once.
        model.keyPressed(Canvas.KEY_NUM0);
        assertEquals(0, (model = restart()).marks[0]);
        model.keyPressed(Canvas.KEY_NUM3);
        Files.copy(card.resolve("catalog.csv"), Files.createDirectories(card.resolveSibling("other")).resolve("catalog.csv"),
                StandardCopyOption.REPLACE_EXISTING);
        chooseFolder("e/", "other/", "catalog.csv");
        // The other folder's catalogue gets no marks, since the stored folder differs; returning
        // to yomeek restores mark 3 from the same stored record.
        assertEquals(0, model.marks[0]); // the marks belong to the other catalogue
        chooseFolder("e/", "yomeek/", "catalog.csv");
        assertEquals(3, model.marks[0]);
    }

    String export(String name) throws Exception {
        menu().keyPressed(Canvas.KEY_NUM5);
        TextBox box = waitFor(TextInputBox.class);
        // The box opens with the default file name.
        assertEquals("checklist.csv", box.getString());
        box.setString(name);
        press(box, "決定");
        return dialogText();
    }

    @Test
    public void checklistHoldsTheMarkedCircles() throws Exception {
        // Marks row 0 with 9, then row 21 with 1.
        model.keyPressed(Canvas.KEY_NUM9);
        for (int i = 0; i < 21; i++) {
            model.keyPressed(model.getKeyCode(Canvas.DOWN));
        }
        model.keyPressed(Canvas.KEY_NUM1);
        assertTrue(export("out.csv").contains("file:///e/yomeek/out.csv"));
        assertEquals("9,12月30日(火),Ａ01a,ねこまんま堂,田中一郎,\r\n1,12月31日(水),Ａ10b,ねこ日和,阿部聡,最優先\r\n",
                new String(Files.readAllBytes(card.resolve("out.csv")), Charset.forName("Shift_JIS")));
        char[] longName = new char[200];
        Arrays.fill(longName, 'a');
        // Passes if opening with a 200-character name and a 256 limit throws nothing.
        new TextInputBox().open("書出ファイル名", new String(longName), 256, model); // past the box's first 128
    }

    @Test
    public void anEmptyFileNameGivesTheWarning() throws Exception {
        model.keyPressed(Canvas.KEY_NUM1);
        String[] before = card.toFile().list();
        assertTrue(export("").startsWith("YoMeek Warning|"));
        // No file is written into the card folder and catalog.csv keeps its full size.
        assertArrayEquals(before, card.toFile().list());
        assertTrue(new File(card.toFile(), "catalog.csv").length() > 1000);
    }

    void mapSettings(int choice, String command) throws Exception {
        menu().keyPressed(Canvas.KEY_NUM4);
        Form form = waitFor(MapSettingsForm.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(choice, true);
        press(form, command);
        waitFor(DataModel.class);
    }

    @Test
    public void mapOrientationIsStored() throws Exception {
        // 設定 stores the choice, 中止 leaves the stored value unchanged.
        mapSettings(1, "設定");
        assertEquals(1, restart().orientation);
        mapSettings(0, "中止");
        assertEquals(1, restart().orientation);
        mapSettings(0, "設定");
        assertEquals(0, restart().orientation);
    }

    /** The x of the small map's filled bar (-1: no map). */
    int filledBarX() {
        // Paints offscreen and scans pixel row 30 for five consecutive 0x0000c0 pixels, the 5-px
        // filled bar; an outlined bar has blue only at its two edges on that row.
        Image image = Image.createImage(model.getWidth(), model.getHeight());
        model.paint(image.getGraphics());
        int[] row = new int[model.getWidth()];
        image.getRGB(row, 0, row.length, 0, 30, row.length, 1);
        String blue = "";
        for (int x = 0; x < row.length; x++) {
            blue += (row[x] & 0xffffff) == 0x0000c0 ? "b" : "-";
        }
        return blue.indexOf("bbbbb");
    }

    @Test
    public void smallMapMirrorsWithTheOrientation() throws Exception {
        assertEquals(-1, filledBarX()); // Ａ01a is not in 東456館
        for (int i = 0; i < 6; i++) {
            model.keyPressed(model.getKeyCode(Canvas.DOWN)); // ア12a, the first block of 東456館
        }
        int left = filledBarX();
        // Mirroring moves the first block's bar from the left end to the right end.
        model.orientation = 1;
        int right = filledBarX();
        assertTrue(left >= 0 && right > left + 20);
    }
}
