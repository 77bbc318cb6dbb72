/*
 * Static display constants shared by drawing code: three integer tables, named font handles, and
 * two string tables with two entries each. Every font is obtained once, when the class loads,
 * through Font.getFont. The lettered fonts within each size are built with identical face, style
 * and size arguments. Changing one lettered field therefore affects only the code that uses that
 * field.
 */
import javax.microedition.lcdui.Font;

/** 表示用の定数 */
public final class FontConfig {
    static public final int[] widths = {3, 3, 18};

    /**
     * Each of these tables holds three values, all within 0 to 255.
     */
    static public final int[] colorLight = {166, 221, 183};
    static public final int[] colorMid =   {177, 177, 184};
    static public final int[] colorDark =  {222, 249, 229};

    /** 使用すべきフォント */
    public final static Font fontMediumA = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public final static Font fontMediumB = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public final static Font fontMediumC = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public final static Font fontMediumD = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public final static Font fontLargeA = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public final static Font fontLargeB = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public final static Font fontLargeC = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public final static Font fontSmallA = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final static Font fontSmallB = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final static Font fontSmallC = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final static Font fontSmallD = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final static Font fontSmallE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Both this table and flagChars have two entries, so an index valid in one is valid in the
     * other.
     */
    public final static String[] deviceNames = {"j2me", "WX310SA"};
    public final static String[] flagChars = {"c", "w"};
}
