/*
 * A list screen for walking the file system from the roots or a given directory and picking a
 * file, optionally limited to an exact name or an extension. open sets the title and filters,
 * lists the starting directory with loadEntries, shows itself, and remembers the screen to go back
 * to. commandAction goes into entries ending in "/" or ":", climbs out with "..", and on a final
 * choice or on cancel shows that screen again. The result stays in the static currentPath, which
 * getCurrentPath returns and which is null after a cancel.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class FileBrowser extends List implements CommandListener {
    public FileBrowser() {
        // IMPLICIT mode makes a selection fire List.SELECT_COMMAND, which commandAction handles.
        super("", List.IMPLICIT);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
    }

    /**
     * @param baseDir 起点ディレクトリ(NULL可)
     * @param nameFilter 受け入れ名前(NULL可)
     * @param extensionFilter 受け入れ拡張子(NULL可)
     * @param title タイトル(NULL可)
     * @param returnTo 戻る先画面(NULL可)
     */
    public void open(String baseDir, String nameFilter, String extensionFilter, String title, Displayable returnTo) {
        if (baseDir == null) {
            currentPath = "file:///";
        }
        else {
            currentPath = baseDir;
        }
        if (nameFilter != null) {
            // A name filter picks the title ahead of an extension filter, and a non-null title
            // then replaces whichever default title was set.
            setTitle(nameFilter + "を指定して下さい");
            this.nameFilter = nameFilter.toLowerCase();
        }
        else {
            this.nameFilter = null;
            if (extensionFilter != null) {
                setTitle("*." + extensionFilter + "を指定して下さい");
                this.extensionFilter = extensionFilter.toLowerCase();
            }
            else {
                setTitle("ファイルを指定して下さい");
                this.extensionFilter = null;
            }
        }
        if (title != null) {
            setTitle(title);
        }
        loadEntries();
        // swapScreen returns the screen shown before this one, and that screen becomes the return
        // target unless returnTo is given.
        FileBrowser.returnTo = YoMeek.swapScreen(this);
        if (returnTo != null) {
            FileBrowser.returnTo = returnTo;
        }
    }

    /** 現在カレントとなっているディレクトリ/ファイル */
    static public String getCurrentPath() {
        return currentPath;
    }

    /** 現在カレントとなっているディレクトリを調べる */
    private void loadEntries() {
        Enumeration files = null;
        FileConnection fc = null;
        if (currentPath.equals("file:///")) {
            files = FileSystemRegistry.listRoots();
        } else {
            try {
                fc = (FileConnection) Connector.open(currentPath, Connector.READ);
                files = fc.list();
            } catch (Exception e) {
                // If the directory cannot be opened, the list and currentDir keep their old
                // contents, though currentPath already holds the path that failed.
                return;
            }
        }
        deleteAll();
        while (files.hasMoreElements()) {
            String entry, entry_lc;
            entry = (String) files.nextElement();
            entry_lc = entry.toLowerCase();
            // Directories ending in "/" or ":" always pass. A file passes on a lowercase suffix
            // match with extensionFilter (no dot is added, so "csv" matches both "a.csv" and
            // "acsv"), on an exact lowercase name match, or when neither filter is set.
            if (((extensionFilter != null) && entry_lc.endsWith(extensionFilter)) || ((extensionFilter == null) && (nameFilter == null))
                    || ((nameFilter != null) && nameFilter.equals(entry_lc)) || entry.endsWith("/") || (entry.endsWith(":")))
                this.append(entry, null);
        }
        try {
            if (fc != null) {
                fc.close();
            }
        } catch (Exception e) {
        }
        if (!currentPath.equals("file:///")) {
            // ".." is offered everywhere except at the roots.
            this.append("..", null);
        }
        // currentDir changes only after a successful listing, so selections are resolved against
        // the directory actually shown.
        currentDir = currentPath;
    }

    /** コマンド発行 */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == cancelCommand) {
            // A null currentPath tells callers of getCurrentPath that the user cancelled.
            currentPath = null;
        } else if (cmd == SELECT_COMMAND) {
            String selectedEntry = this.getString(this.getSelectedIndex());
            if (selectedEntry.equals("..")) { /* 親ディレクトリに戻る */
                int lastDirIndex = currentDir.lastIndexOf('/', currentDir.length() - 2);
                currentPath = currentDir.substring(0, lastDirIndex + 1);
                loadEntries();
                return;
            }
            if (selectedEntry.endsWith("/") || selectedEntry.endsWith(":")) { /* 子ディレクトリに行く */
                currentPath = currentDir + selectedEntry;
                loadEntries();
                return;
            }
            // With no name filter, any file entry is accepted and its full path is stored. With a
            // name filter, an entry that does not match is ignored and the list stays open, while
            // a matching one ends browsing with currentPath still holding the directory.
            if (((extensionFilter != null) && selectedEntry.toLowerCase().endsWith(extensionFilter)) || (nameFilter == null)) {
                currentPath = currentDir + selectedEntry;
            } else if (!nameFilter.equals(selectedEntry.toLowerCase())) {
                return;
            }
        }
        /* 終了 */
        YoMeek.swapScreen(returnTo);
    }

    /**
     * These fields are static, so the return target and the chosen path are shared by every
     * FileBrowser and can be read without an instance.
     */
    static private Displayable returnTo;
    private String currentDir = null;
    static private String currentPath;

    private final Command cancelCommand = new Command("中止", Command.EXIT, 1);
    private String nameFilter;
    private String extensionFilter;
}
