/*
 * Shows the circle list on a canvas and holds the catalogue, loaded from a data folder's
 * catalog.csv, in parallel per-circle arrays. The constructor reads the stored folder and map
 * orientation from the "settings" record store. When catalog.csv still exists there, it calls
 * load, which fills days, blocks, checks and circles, builds day-by-block ranges, reads the first
 * two bytes of every index file, restores marks and saves settings. The list shows rows, a
 * selection of circle numbers filled by setItemCount or by clearResults and addResult, and keys
 * move the cursor, set marks or open a detail dialog. Menu choices open other screens and record
 * in opened the one whose result showNotify inspects when this canvas is shown again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** メイン画面(サークル一覧)とカタログデータ */
public final class DataModel extends Canvas implements CommandListener {
    /** 開催日 */
    static final class Day {
        /**
         * Filled from a Day row of catalog.csv; dayLabel formats month, day and weekday from it.
         */
        public int year, month, day;
        public String weekday;
    }

    /** 島(ブロック) */
    static final class Block {
        /**
         * Used as the prefix of every space label of the block.
         */
        public String name;
    }

    /** ある日のある島のサークル番号の範囲 */
    static final class CircleRange {
        /**
         * Half-open range [startIndex, endIndex) into the per-circle arrays; equal values mean
         * that day has no circle in that block.
         */
        public int startIndex, endIndex;
    }

    /** チェック色とコメント */
    static final class Check {
        /**
         * color is the RGB painted as the mark square; comment is shown in the detail dialog and
         * written to the checklist.
         */
        public int color;
        public String comment;
    }

    /**
     * Menu items 1 to 5 need a catalogue, so they stay disabled until load enables them; data
     * selection and exit stay usable.
     */
    public DataModel() {
        menu.listener = this;
        menu.setTitle("メニュー");
        for (int i = 0; i < menuLabels.length; i++) {
            menu.addItem(i + 1, menuLabels[i]);
        }
        for (int i = 1; i <= 5; i++) {
            menu.disableItem(i); /* データが無い間は使えない */
        }
        addCommand(menuCommand);
        setCommandListener(this);

        // Any failure reading settings leaves storedFolder null, so no catalogue is loaded and
        // paint shows the prompt.
        String storedFolder = null;
        RecordStoreReader reader = null;
        try {
            reader = new RecordStoreReader("settings");
            if (reader.hasNext()) {
                reader.advance();
                storedFolder = reader.readString();
                orientation = reader.readInt();
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        // A folder whose catalog.csv has disappeared is not loaded, and a load that throws is
        // ignored, leaving the list empty.
        if (storedFolder != null && FileReader.fileExists(storedFolder + "catalog.csv")) {
            try {
                load(storedFolder);
            } catch (Exception ignored) {
            }
        }
    }

    /** カタログ(catalog.csv)と索引の先頭を読む */
    private void load(String dataFolder) throws Exception {
        // Cleared first so a load that throws part way leaves the list with no rows.
        rowCount = 0;
        FileReader reader = new FileReader(fileBuffer, dataFolder + "catalog.csv");
        try {
            // The header gives the day, block and circle counts in that order; every row starts
            // with its type name, which is skipped.
            reader.skipFields(1); /* Header */
            dayCount = reader.readIntField();
            int blockCount = reader.readIntField();
            int count = reader.readIntField();

            days = new Day[dayCount];
            for (int d = 0; d < dayCount; d++) {
                reader.skipFields(1); /* Day */
                days[d] = new Day();
                days[d].year = reader.readIntField();
                days[d].month = reader.readIntField();
                days[d].day = reader.readIntField();
                days[d].weekday = reader.readField();
            }

            blocks = new Block[blockCount];
            // blockStarts[c] ends as one past the last block whose category is below c, the first
            // block of category c when blocks come grouped by ascending category. Example:
            // categories 0,0,1,1,1,2 give {0,2,5,6}.
            blockStarts = new int[4];
            for (int b = 0; b < blockCount; b++) {
                reader.skipFields(1); /* Block */
                int category = reader.readIntField();
                blocks[b] = new Block();
                blocks[b].name = reader.readField();
                for (int c = category + 1; c < 4; c++) {
                    blockStarts[c] = b + 1;
                }
            }

            // Nine Color rows, each giving the checks index it fills; index 0 is the unmarked
            // state and is only read when a mark is above 0.
            for (int k = 1; k < 10; k++) {
                reader.skipFields(1); /* Color */
                Check check = checks[reader.readIntField()] = new Check();
                check.color = reader.readColorField();
                // One field between the color and the comment is skipped.
                reader.skipFields(1);
                check.comment = reader.readField();
                if (check.comment == null) {
                    check.comment = ""; /* TextFieldにnullは渡せない */
                }
            }

            // Parallel arrays indexed by circle number; marks starts all zero and is only filled
            // by loadChecks or the mark keys.
            circleDays = new int[count];
            circleBlocks = new int[count];
            spaceNumbers = new int[count];
            sides = new int[count];
            names = new String[count];
            authors = new String[count];
            marks = new int[count];
            for (int i = 0; i < count; i++) {
                reader.skipFields(1); /* Circle */
                circleDays[i] = reader.readIntField();
                circleBlocks[i] = reader.readIntField();
                spaceNumbers[i] = reader.readIntField();
                sides[i] = reader.readIntField();
                names[i] = reader.readField();
                authors[i] = reader.readField();
            }

            // Needs circles sorted by day then block: one cursor i walks all circles once and each
            // range takes the run matching (d, b). Example: circles with days 0,0,1 and blocks
            // 0,1,0 and two blocks give [0,1) and [1,2) for day 0, [2,3) and [3,3) for day 1.
            circleRanges = new CircleRange[dayCount][blockCount];
            for (int d = 0, i = 0; d < dayCount; d++) {
                for (int b = 0; b < blockCount; b++) {
                    CircleRange range = circleRanges[d][b] = new CircleRange();
                    range.startIndex = i;
                    while (i < count && circleDays[i] == d && circleBlocks[i] == b) {
                        i++;
                    }
                    range.endIndex = i;
                }
            }
            itemCount = count;
        } finally {
            reader.close();
        }
        // Set only after the catalogue parsed without an exception, so indexPath, loadChecks and
        // saveSettings switch to the new folder only then.
        folder = dataFolder; /* 読めたカタログだけを保存先にする */

        // Two targets by each day by 64 sections; readHead returns zeros for absent files, so
        // every slot holds a two-byte array.
        indexHeads = new byte[2][dayCount][64][];
        for (int target = 0; target < 2; target++) {
            for (int date = 0; date < dayCount; date++) {
                for (int section = 0; section < 64; section++) {
                    indexHeads[target][date][section] = readHead(indexPath(date, target, section));
                }
            }
        }

        searchForm = new SearchForm();
        searchForm.populate(this);
        // Needs folder and the new marks array, so it runs after both are set.
        loadChecks();
        for (int i = 1; i <= 5; i++) {
            menu.enableItem(i);
        }
        // Holds at least 50 entries even for a small catalogue.
        rows = new int[Math.max(itemCount, 50)];
        // Lists every circle in catalogue order; updateResults then puts the cursor on the first
        // row.
        setItemCount(itemCount);
        updateResults();
        // Stores the folder so the next start reopens this catalogue.
        saveSettings();
    }

    /** 索引ファイルの先頭2バイト(無い場合は0,0) */
    private byte[] readHead(String filePath) {
        // Stays zero when opening or reading throws, since the exception is swallowed; the reader
        // is closed in every case.
        byte[] head = new byte[2];
        FileReader reader = null;
        try {
            reader = new FileReader(fileBuffer, filePath);
            reader.readBytes(head, 2);
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return head;
    }

    public String indexPath(int date, int target, int section) {
        return folder + "index" + date + "_" + target + "_" + section + ".dat";
    }

    /** 保存されたチェック色・コメント・マークを読む */
    private void loadChecks() {
        RecordStoreReader reader = null;
        try {
            // The layout matches saveChecks: nine color and comment pairs, then the folder, the
            // mark count and the marks.
            reader = new RecordStoreReader("checks");
            if (reader.hasNext()) {
                reader.advance();
                for (int k = 1; k < 10; k++) {
                    checks[k].color = reader.readInt();
                    checks[k].comment = reader.readString();
                }
                // Marks come back only when stored under the same folder string; otherwise they
                // stay zero from load.
                if (folder.equals(reader.readString())) { /* マークは同じカタログの時だけ */
                    for (int i = 0, count = reader.readInt(); i < count; i++) {
                        marks[i] = reader.readInt();
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Writes the layout loadChecks reads; the mark keys call it at once so each change persists,
     * and failures are swallowed.
     */
    public void saveChecks() {
        RecordWriter writer = null;
        try {
            writer = new RecordWriter("checks", true);
            for (int k = 1; k < 10; k++) {
                writer.writeInt(checks[k].color);
                writer.writeUTF(checks[k].comment);
            }
            writer.writeUTF(folder);
            writer.writeInt(itemCount);
            for (int i = 0; i < itemCount; i++) {
                writer.writeInt(marks[i]);
            }
            writer.saveNewRecord();
        } catch (Exception ignored) {
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /** データフォルダと小マップの向きを保存する */
    private void saveSettings() {
        RecordWriter writer = null;
        try {
            // Read back by the constructor in the same order: folder string, then orientation.
            writer = new RecordWriter("settings", true);
            writer.writeUTF(folder);
            writer.writeInt(orientation);
            writer.saveNewRecord();
        } catch (Exception ignored) {
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public void setCheckComment(int check, String comment) {
        checks[check].comment = comment;
    }

    public int spaceNumberAt(int circle) {
        return spaceNumbers[circle];
    }

    /** circleRanges[day][block]の中で(number, side)以降の最初のサークル */
    public int resolve(int day, int block, int number, int side) {
        int i = circleRanges[day][block].startIndex;
        while (i < circleRanges[day][block].endIndex - 1 && spaceNumbers[i] * 2 + sides[i] < number * 2 + side) {
            i++;
        }
        return i;
    }

    public int getItemCount() {
        // The number of rows shown, not the catalogue size itemCount.
        return rowCount;
    }

    public void clearResults() {
        rowCount = 0;
    }

    public void addResult(int circle) {
        // Appends after clearResults; updateResults then shows the new rows.
        rows[rowCount++] = circle;
    }

    public void updateResults() {
        // Back to the first row; setCursor also resets the scroll position.
        setCursor(0);
        repaint();
    }

    /** カタログ全体の先頭n件の表示に戻す */
    public void setItemCount(int n) {
        // n must not exceed rows.length; row i shows circle i.
        for (int i = 0; i < n; i++) {
            rows[i] = i;
        }
        rowCount = n;
    }

    private void setCursor(int row) {
        // Clamps into [0, rowCount-1], giving 0 when there are no rows, then scrolls top so the
        // cursor is visible. Example: 10 page rows, top 0, row 12 gives top 3.
        cursor = Math.max(0, Math.min(row, rowCount - 1));
        if (cursor < top) {
            top = cursor;
        }
        if (cursor >= top + pageRows()) {
            top = cursor - pageRows() + 1;
        }
        if (rowCount > 0) {
            // The header shows the day of the cursor's circle.
            selectedDay = circleDays[rows[cursor]];
        }
    }

    private int pageRows() {
        // One row's height is kept for the header.
        return getHeight() / font.getHeight() - 1;
    }

    private String dayLabel(int d) {
        return days[d].month + "月" + days[d].day + "日(" + days[d].weekday + ")";
    }

    /** スペース表記(例: シ05a) */
    private String spaceLabel(int circle) {
        // Example: block ア, number 5, side 1 give "ア05b"; numbers of two or more digits get no
        // padding.
        return blocks[circleBlocks[circle]].name + (spaceNumbers[circle] < 10 ? "0" : "") + spaceNumbers[circle]
                + (sides[circle] == 0 ? "a" : "b");
    }

    protected void paint(Graphics g) {
        int width = getWidth(), rowHeight = font.getHeight();
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0x306030);
        g.fillRect(0, 0, width, rowHeight);
        g.setColor(0xffffff);
        // With no rows the prompt appears only while no catalogue is loaded; otherwise the header
        // stays blank.
        if (rowCount == 0) {
            g.drawString(itemCount == 0 ? "メニューからデータを選択して下さい" : "", 2, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Example header: "12月30日(火) 1/40".
        g.drawString(dayLabel(selectedDay) + " " + (cursor + 1) + "/" + rowCount, 2, 0, Graphics.TOP | Graphics.LEFT);
        for (int row = top, y = rowHeight; row < rowCount && row < top + pageRows(); row++, y += rowHeight) {
            int circle = rows[row];
            if (row == cursor) {
                g.setColor(0x804040);
                g.fillRect(0, y, width, rowHeight);
            }
            // The mark square is drawn in the check's color; names start at x = rowHeight to leave
            // room for it.
            if (marks[circle] > 0) {
                g.setColor(checks[marks[circle]].color);
                g.fillRect(2, y + 2, rowHeight - 4, rowHeight - 4);
            }
            g.setColor(row == cursor ? 0xffffff : 0x000000);
            g.drawString(spaceLabel(circle) + " " + names[circle], rowHeight, y, Graphics.TOP | Graphics.LEFT);
        }

        /* 東456館の小マップ: 島ごとの棒、カーソルの島を塗る */
        int block = circleBlocks[rows[cursor]], count = blockStarts[2] - blockStarts[1];
        // Drawn only when the cursor's block is of category 1, between blockStarts[1] and
        // blockStarts[2]. Each block bar takes 6 px, right-aligned, and orientation 1 reverses the
        // order. Example: with 10 blocks, left = width-64, and block k=0 sits at left, or at
        // left+54 when mirrored.
        if (block >= blockStarts[1] && block < blockStarts[2]) {
            int left = width - count * 6 - 4;
            g.setColor(0xffffff);
            g.fillRect(left - 2, rowHeight, count * 6 + 4, 24);
            g.setColor(0x0000c0);
            for (int k = 0; k < count; k++) {
                int x = left + (orientation == 0 ? k : count - 1 - k) * 6;
                if (blockStarts[1] + k == block) {
                    g.fillRect(x, rowHeight + 2, 5, 20);
                } else {
                    g.drawRect(x, rowHeight + 2, 4, 19);
                }
            }
        }
    }

    protected void keyPressed(int key) {
        if (rowCount == 0) {
            return;
        }
        int circle = rows[cursor];
        if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            // Digit keys set marks 0 to 9 directly, 0 clearing the mark, and save at once.
            marks[circle] = key - KEY_NUM0;
            saveChecks();
        } else {
            switch (getGameAction(key)) {
            case UP: setCursor(cursor - 1); break;
            case DOWN: setCursor(cursor + 1); break;
            // LEFT and RIGHT move by a page of rows; setCursor clamps the result.
            case LEFT: setCursor(cursor - pageRows()); break;
            case RIGHT: setCursor(cursor + pageRows()); break;
            case FIRE:
                messageForm.showDialog(spaceLabel(circle), dayLabel(circleDays[circle]) + " " + spaceLabel(circle)
                        + "\n" + names[circle] + "\n" + authors[circle]
                        + (marks[circle] > 0 ? "\n" + checks[marks[circle]].comment : ""), this);
                // The dialog replaces this screen, so no repaint is needed.
                return;
            }
        }
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        // The menu command is the only command added, so any command opens the menu.
        YoMeek.swapScreen(menu); /* メニュー */
    }

    /** MenuCanvasからの選択(-1は取消) */
    public void select(int id) {
        // Cleared so showNotify reacts only to screens opened by this selection.
        opened = null;
        switch (id) {
        case 1: searchForm.open(this); break;
        case 2: opened = stationPicker; stationPicker.open(this); break;
        case 3: commentEditForm.show(this); break;
        case 4:
            mapSettingsForm.loadSettings(this);
            YoMeek.swapScreen(mapSettingsForm);
            break;
        case 5:
            opened = textInputBox;
            textInputBox.open("書出ファイル名", "checklist.csv", 32, this);
            break;
        case 6:
            opened = fileBrowser;
            fileBrowser.open(null, "catalog.csv", null, null, this);
            break;
        case 7: YoMeek.exit(); break;
        // -1 (cancel) and any other id return to the list.
        default: YoMeek.swapScreen(this);
        }
    }

    /** MapSettingsFormから戻る */
    public void dismiss(boolean saved) {
        // Only a confirmed dialog writes settings; a cancel just returns.
        if (saved) {
            saveSettings();
        }
        YoMeek.swapScreen(this);
    }

    /** 開いた画面から戻った時の処理 */
    protected void showNotify() {
        // opened is cleared first, so returning later, for instance from the message dialog, does
        // not repeat the export or load.
        Displayable from = opened;
        opened = null;
        if (from == stationPicker && stationPicker.result >= 0) {
            // The picker's result is a circle number, which equals its row only in the full list,
            // so the full list is restored first.
            setItemCount(itemCount);
            setCursor(stationPicker.result);
        } else if (from == textInputBox && textInputBox.result != null) {
            String filePath = folder + textInputBox.result;
            try {
                writeChecklist(filePath);
                messageForm.showDialog("チェックリスト書出", filePath + " に書き出しました", this);
            } catch (Exception e) {
                messageForm.showWarning(filePath + " に書き出せません", this);
            }
        } else if (from == fileBrowser && FileBrowser.getCurrentPath() != null) {
            String path = FileBrowser.getCurrentPath();
            try {
                load(path.substring(0, path.lastIndexOf('/') + 1));
            } catch (Exception e) {
                messageForm.showError(path + " のカタログを読めません");
            }
        }
    }

    /** マークされたサークルを1行ずつ書き出す */
    private void writeChecklist(String filePath) throws Exception {
        BufferedFileWriter writer = new BufferedFileWriter(fileBuffer, filePath);
        try {
            // One CRLF line per marked circle: mark, day, space, name, author and check comment,
            // separated by commas.
            for (int i = 0; i < itemCount; i++) {
                if (marks[i] == 0) {
                    continue;
                }
                String[] fields = {dayLabel(circleDays[i]), spaceLabel(i), names[i], authors[i], checks[marks[i]].comment};
                writer.writeInt(marks[i]);
                for (int k = 0; k < fields.length; k++) {
                    writer.writeString(",");
                    writer.writeString(fields[k]);
                }
                writer.writeString("\r\n");
            }
        } finally {
            // Called in finally so the file is finished even when a write throws.
            writer.finish();
        }
    }

    public int itemCount = 0;
    public int dayCount = 0;
    public Day[] days;
    public Block[] blocks;
    public int[] blockStarts = new int[4];
    public CircleRange[][] circleRanges;
    public Check[] checks = new Check[10];
    public byte[][][][] indexHeads;
    /**
     * Shared buffer for FileReader and BufferedFileWriter.
     */
    public final byte[] fileBuffer = new byte[60000];
    public final MessageForm messageForm = new MessageForm();
    /** カーソルのサークルの日 */
    public int selectedDay = 0;
    /** 東456館小マップの向き(0=拡大マップと同方向, 1=左右反転) */
    public int orientation = 0;

    /**
     * Ends with '/' and is set only by a successful load.
     */
    private String folder = null;
    private int[] circleDays, circleBlocks, spaceNumbers, sides;
    /** サークルごとのチェック(0=なし) */
    int[] marks;
    private String[] names, authors;
    /** 一覧の行(サークル番号) */
    int[] rows = new int[0];
    int cursor = 0;
    /**
     * top is the first row on screen.
     */
    private int rowCount = 0, top = 0;

    private static final Font font = FontConfig.fontMediumA;
    private static final String[] menuLabels = {"検索", "スペース指定", "チェックコメント編集", "東456館マップ設定",
            "チェックリスト書出", "データ選択", "終了"};
    final Command menuCommand = new Command("メニュー", Command.SCREEN, 1);
    private final MenuCanvas menu = new MenuCanvas();
    private SearchForm searchForm;
    private final StationPicker stationPicker = new StationPicker();
    private final CommentEditForm commentEditForm = new CommentEditForm();
    private final MapSettingsForm mapSettingsForm = new MapSettingsForm();
    private final TextInputBox textInputBox = new TextInputBox();
    private final FileBrowser fileBrowser = new FileBrowser();
    /** 戻り時に結果を見る画面 */
    private Displayable opened = null;
}
