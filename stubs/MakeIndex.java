// Stand-in for the PC-side converter that makes YoMeek's search index files.
// Usage: java stubs/MakeIndex.java <data folder>
// Reads <data folder>/catalog.csv and writes index<day>_<target>_<section>.dat
// (target 0 = circle name, 1 = author): 44-byte records, the Shift_JIS name
// cut or zero-padded to 40 bytes and the circle number as a big-endian int,
// sorted as SearchForm.compareBytes expects (signed bytes, padding last),
// a few records a section so that a small catalogue spans several sections.
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MakeIndex {
    static final int NAME_BYTES = 40, RECORDS_PER_SECTION = 3;

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        Charset sjis = Charset.forName("Shift_JIS");
        List<String[]> circles = new ArrayList<>();
        int dayCount = 0;
        for (String line : Files.readAllLines(folder.resolve("catalog.csv"), sjis)) {
            String[] f = line.split(",", -1);
            if (f[0].equals("Header")) dayCount = Integer.parseInt(f[1]);
            if (f[0].equals("Circle")) circles.add(f);
        }
        for (int day = 0; day < dayCount; day++) {
            for (int target = 0; target < 2; target++) {
                List<byte[]> records = new ArrayList<>();
                for (int number = 0; number < circles.size(); number++) {
                    String[] f = circles.get(number);
                    if (Integer.parseInt(f[1]) != day) continue;
                    byte[] record = Arrays.copyOf(f[5 + target].getBytes(sjis), NAME_BYTES + 4);
                    Arrays.fill(record, Math.min(NAME_BYTES, f[5 + target].getBytes(sjis).length), NAME_BYTES, (byte) 0);
                    for (int k = 0; k < 4; k++) record[NAME_BYTES + k] = (byte) (number >> (24 - 8 * k));
                    records.add(record);
                }
                records.sort(MakeIndex::compareNames);
                for (int section = 0; section * RECORDS_PER_SECTION < records.size(); section++) {
                    Path file = folder.resolve("index" + day + "_" + target + "_" + section + ".dat");
                    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()))) {
                        int end = Math.min(records.size(), (section + 1) * RECORDS_PER_SECTION);
                        for (byte[] record : records.subList(section * RECORDS_PER_SECTION, end)) out.write(record);
                    }
                }
            }
        }
    }

    /** Byte by byte as signed bytes, a zero byte after every other byte. */
    static int compareNames(byte[] a, byte[] b) {
        for (int k = 0; k < NAME_BYTES; k++) {
            if (a[k] == b[k]) continue;
            if (a[k] == 0) return 1;
            if (b[k] == 0) return -1;
            return a[k] - b[k];
        }
        return 0;
    }
}
