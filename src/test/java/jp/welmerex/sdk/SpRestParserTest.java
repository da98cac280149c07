package jp.welmerex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpRestParserTest {

    @Test
    public void readsStatusAndRejectsBrokenXml() throws Exception {
        SpRestParser parser = new SpRestParser();
        parser.parse("<response><status>00000016</status></response>");
        assertEquals("00000016", parser.getStatus());
        try {
            new SpRestParser().parse("<response><status>1</response>");
            fail("broken XML must not parse");
        } catch (SpDataError e) {
            assertEquals(196610, e.code);
        }
    }
}
