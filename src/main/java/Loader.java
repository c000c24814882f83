import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/** Reads the game's text resources (levels /id.txt, strings, config, frame timings) as lines and words. */
public class Loader {

    /** The lines of level resource id, without their line ends. */
    public String[] readLines(int id) throws IOException {
        return lines("/" + id + ".txt");
    }

    /** The lines of a UTF-8 resource, without their line ends. */
    static String[] lines(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        Vector lines = new Vector();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
        }
        finally {
            reader.close();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The words of a line, split on spaces and tabs. */
    static String[] words(String line) {
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean blank = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
            if (blank && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            }
            else if (!blank && start < 0) {
                start = i;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    /** A number written in decimal or as 0x hex. */
    static int number(String word) {
        if (word.startsWith("0x")) {
            return Integer.parseInt(word.substring(2), 16);
        }
        return Integer.parseInt(word);
    }
}
