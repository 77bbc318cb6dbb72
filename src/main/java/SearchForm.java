/*
 * A search form that collects the days, targets (circle name, author), method (prefix or
 * substring) and keyword, then scans DataModel's index files for each selected day and target on a
 * background thread. Each hit's 4-byte data offset goes to DataModel until it holds 50 results.
 * populate must run before the form is opened, because it builds the date choice and attaches the
 * items and commands. When the search ends, the form shows the screen given to open.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** 検索条件投入画面 */
public final class SearchForm extends Form implements CommandListener {
	public SearchForm() {
		super("検索");
	}

	public void populate(DataModel dataModel)
	{
		this.data = dataModel;

		// The unfiltered item count is kept so it can be restored with setItemCount when a search
		// finds nothing.
		totalCount = data.itemCount;

		dateLabels = new String[data.dayCount];
		for (int i = 0; i < data.dayCount; i++) {
			// Each label reads like 2020年1月2日(曜日), built from the day's year, month, day and
			// weekday fields.
			dateLabels[i] = data.days[i].year + "年" + data.days[i].month + "月" + data.days[i].day + "日(" + data.days[i].weekday + ")";
		}

		dateChoice = new ChoiceGroup("検索日", ChoiceGroup.MULTIPLE, dateLabels, null);
		this.append(dateChoice);
		this.append(targetChoice);
		this.append(methodChoice);
		this.append(keywordField);

		addCommand(searchCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public void open(Displayable returnTo_) {
		// found is cleared here and set by either search method when a result is added.
		found = false;
		// Because keyword is static, the box is refilled with the previous search term.
		keywordField.setString(keyword);
		returnTo = returnTo_;
		YoMeek.swapScreen(this);
	}

	/** 内容を含むファイルを調べる(バイナリ系) */
	private void searchBinaryIndex(byte[] keywordBytes, int target, int date) {
		// Heads are compared on the first two bytes. The loop stops at the first section whose
		// head sorts after the keyword and scans each section whose following head does not sort
		// before it; for example, keyword "ka" against heads "ka" and "ki" gives 0 and -1, so that
		// section is read. Reading section+1 means 64 heads are used per date and target.
		for (int section = 0; section < 63; section++) {
			if (compareBytes(keywordBytes, data.indexHeads[target][date][section], 2) < 0) {
				break;
			}
			if (compareBytes(keywordBytes, data.indexHeads[target][date][section + 1], 2) <= 0) {
				String filePath = data.indexPath(date, target, section);
				searchBinaryFile(keywordBytes, filePath, nameLengths[target]);
				if (data.getItemCount() >= 50) {
					break;
				}
			}
		}
	}

	/** 内容を含むファイルを調べる(バイナリ系) */
	private void searchBinaryFile(byte[] keywordBytes, String filePath, int nameLength) {
		// fileBuffer holds both the reader's chunks and each record name; they stay apart because
		// names land at the front and chunks at index 30000.
		byte[] buf = data.fileBuffer;
		FileReader reader = null;
		data.updateResults();
		try {
			reader = new FileReader(buf, filePath);
			while (true) {
				// Each record is a nameLength-byte name followed by a 4-byte offset; reading past
				// the end throws, and the catch below ends the loop.
				reader.readBytes(buf, nameLength);
				int cmp = compareBytes(keywordBytes, buf, nameLength);
				// A record that sorts after the keyword stops the scan, so records are expected in
				// ascending order; cmp > 0 moves on to the next record.
				if (cmp < 0) {
					break;
				}
				int dataOffset = reader.readInt();
				// Negative values have already left the loop, so this holds only for a prefix
				// match, cmp == 0.
				if (cmp <= 0) {
					if (data.getItemCount() >= 50) {
						break;
					}
					data.addResult(dataOffset);
					found = true;
				}
			}
		}
		catch (Exception ignored) {}
		finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * バイト列比較
	 * @return negative=先 positive=後 zero=一致
	 */
	static private int compareBytes(byte[] keywordBytes, byte[] entry, int entryLength)
	{
		// Only the first entryLength bytes count. Running out of keyword first is a match, so the
		// keyword acts as a prefix, while a zero byte in the entry or a smaller keyword byte gives
		// -1. For example, keyword "ab" against entry "abc" returns 0, and against "a" followed by
		// a zero byte returns -1.
		int keywordLength = keywordBytes.length;
		for (int k = 0; k < entryLength; k++) {
			if (k == keywordLength) {
				return 0;
			}
			if (entry[k] == 0) {
				return -1;
			}
			if (keywordBytes[k] < entry[k]) {
				return -1;
			}
			if (keywordBytes[k] > entry[k]) {
				return 1;
			}
		}
		return 0;
	}

	/** 内容を含むファイルを調べる(テキスト系) */
	private void searchTextIndex(String keyword, int target, int date) {
		int nameLength = nameLengths[target];
		// A substring search cannot use the heads, so all 63 section files are read in full; a
		// missing file makes FileReader throw, and that section is skipped.
		for (int section = 0; section < 63; section++) {
			String filePath = data.indexPath(date, target, section);

			FileReader reader = null;
			try {
				reader = new FileReader(data.fileBuffer, filePath);
				while (true) {
					String text = reader.readFixedString(nameLength); /* 1件読む */
					int dataOffset = reader.readInt();
					// A match anywhere in the decoded 40-byte name counts.
					if (text.indexOf(keyword) >= 0) {
						if (data.getItemCount() >= 50) {
							return;
						}
						data.addResult(dataOffset);
						found = true;
					}
				}
			}
			catch (Exception ignored) {
			}
			finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == cancelCommand) {
			YoMeek.swapScreen(returnTo);
		}
		else if (cmd == searchCommand) {
			keyword = keywordField.getString();
			// An empty keyword is ignored, and the form stays open.
			if (keyword.length() <= 0) {
				return;
			}

			data.messageForm.showInfo("YoMeek", "検索中");

			// The search runs on its own thread, so commandAction returns at once and the progress
			// message can be shown.
			new Thread() {
				public void run() {
					data.clearResults();

					/* 選択状況の取得 */
					boolean[] selectedDate = new boolean[data.dayCount];
					boolean[] selectedTarget = new boolean[targetItems.length];
					dateChoice.getSelectedFlags(selectedDate);
					targetChoice.getSelectedFlags(selectedTarget);

					/* 入力の取得 */
					String keyword = keywordField.getString();
					// The binary search compares raw bytes in the platform default encoding, while
					// the text search uses the String itself.
					byte[] keywordBytes = keyword.getBytes();

					/* 全組み合わせをチェック */
					for (int date = 0; date < data.dayCount; date++) {
						if (!selectedDate[date]) {
							continue;
						}
						for (int target = 0; target < targetItems.length; target++) {
							if (!selectedTarget[target]) {
								continue;
							}
							// Index 0 of methodChoice means prefix match through the binary index;
							// any other choice scans the text.
							if (methodChoice.getSelectedIndex() == 0) {
								searchBinaryIndex(keywordBytes, target, date);
							}
							else {
								searchTextIndex(keyword, target, date);
							}
							// Both loops stop as soon as 50 results are held.
							if (data.getItemCount() >= 50) {
								break;
							}
						}
						if (data.getItemCount() >= 50) {
							break;
						}
					}

					data.updateResults();

					// With no hit, the item count is set back to the total saved in populate.
					if (!found) {
						data.setItemCount(totalCount);
					}
					YoMeek.swapScreen(returnTo);
				}
			}.start();
		}
	}

	private DataModel data;

	private String[] dateLabels;
	private ChoiceGroup dateChoice;
	private final String[] targetItems = {"サークル名", "執筆者"};
	private ChoiceGroup targetChoice = new ChoiceGroup("検索対象", ChoiceGroup.MULTIPLE, targetItems, null);
	private final String[] methodItems = {"前方一致", "部分一致"};
	private ChoiceGroup methodChoice = new ChoiceGroup("検索方法", ChoiceGroup.POPUP, methodItems, null);
	/**
	 * Both targets store 40-byte names, so each index record is 44 bytes including its offset.
	 */
	private static final int[] nameLengths = {40,40};
	/**
	 * Static, so the last keyword survives between searches and across forms, and it seeds
	 * keywordField when the form is built.
	 */
	private static String keyword = "";
	private TextField keywordField = new TextField("検索語", keyword, 60, TextField.ANY);
	private static int totalCount;
	private boolean found;

	private Displayable returnTo;

	private final Command searchCommand = new Command("検索", Command.OK, 1);
	private final Command cancelCommand = new Command("中止", Command.CANCEL, 1);
}
