/*
 * Parses a small album plist through PlistParser as a SAX handler, then checks that an album's
 * KeyList array counts as having no keys both when it is self-closed and when it holds only a
 * newline, and counts its string entries otherwise.
 */
package app.export;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class PlistParserTest {

    @Test
    public void emptyKeyListsHaveNoKeysAndFullOnesTheirKeys() throws Exception {
        PlistParser parser = new PlistParser();
        // The three albums cover "<array/>", an array with only whitespace inside, and an array
        // with two strings.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(
                "<plist><dict><key>List of Albums</key><array>\n"
                + "<dict><key>KeyList</key><array/></dict>\n"
                + "<dict><key>KeyList</key><array>\n</array></dict>\n"
                + "<dict><key>KeyList</key><array>\n<string>11</string>\n<string>12</string>\n</array></dict>\n"
                + "</array></dict></plist>")), parser);
        PlistNode albums = TreeBuilder.getSection(parser.root, "List of Albums");
        int[] counts = new int[albums.getChildCount()];
        for (int i = 0; i < counts.length; i++) {
            // Each count is the child count of that album's KeyList node, so the whitespace-only
            // array must add no child.
            counts[i] = TreeBuilder.findChild(albums.getChildAt(i), "KeyList").getChildCount();
        }
        assertEquals("[0, 0, 2]", java.util.Arrays.toString(counts));
    }
}
