/*
 * Exercises BrowseModel's folder navigation: entering names builds a file URL, goUp walks back to
 * the roots, setPath takes a URL or null, and a copy changes apart from its source.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BrowseModelTest {

    @Test
    public void enteringFoldersBuildsTheFileUrlWithTrailingSlash() {
        BrowseModel model = new BrowseModel();
        assertTrue(model.isRoot());
        model.enter("c/");
        // Whether or not a name ends in a slash ("c/" against "docs"), the path gets exactly one
        // separator per level.
        model.enter("docs");
        assertEquals("file:///c/docs/", model.getPath());
        assertEquals("docs", model.getCurrentName());
        assertTrue(model.goUp());
        assertTrue(model.goUp());
        // Two levels were entered, so the third goUp finds the root and returns false.
        assertFalse(model.goUp());
        assertTrue(model.isRoot());
        assertNull(model.getCurrentName());
    }

    @Test
    public void setPathTakesAUrlAndNullGoesToTheRoots() {
        BrowseModel model = new BrowseModel();
        model.setPath("file:///E:/music/rock/");
        assertEquals("file:///E:/music/rock/", model.getPath());
        // The current name is the last path segment without its trailing slash.
        assertEquals("rock", model.getCurrentName());
        model.setPath(null);
        assertTrue(model.isRoot());
    }

    @Test
    public void aCopyIsIndependentAndNullCopiesTheRoots() {
        BrowseModel model = new BrowseModel();
        model.enter("c");
        BrowseModel copy = new BrowseModel(model);
        copy.enter("sub");
        assertEquals("file:///c/", model.getPath());
        assertFalse(copy.equals(model));
        assertTrue(new BrowseModel(null).isRoot());
    }
}
