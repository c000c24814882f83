import javax.microedition.lcdui.Image;

// SKELETON: placeholder bodies, to be written
public final class AdCarousel {
    public static String[] links = new String[0];
    public static TextWrapper[] pages;
    public static TextWrapper confirmPage, noLinkPage, currentPage;
    public static int selectedIndex, shownIndex, returnIndex, pageCount, elapsed, selectCommand;
    public static String currentLink;
    public static Image leftArrow, rightArrow;
    public static int[][] positions;
    public static void setup(int[] a, int[] b, int[] c, int[] d, String[] links, int firstString, int command) {}
}
