package fr.norvivan.andalous;

import org.robolectric.annotation.Config;

/** Audio46334 driven through the shared screen tests; its M3U row is expanded by its manager. A tall screen lays out all four rows. */
@Config(qualifiers = "h1200dp")
public class Audio46334Test extends ExpandableScreenTestBase<Audio46334> {
    public Audio46334Test() {
        super(Audio46334.class, "Ines Moreno", "Radio Mix Vol. 5", "1984");
    }

    /** The asset rows, then the M3U's entries in place of its row. */
    @Override
    protected String[] expectedTitles() {
        return new String[] {"River Song 34-1", "Lanterns 34-2", "First Track", "Second Track"};
    }
}
