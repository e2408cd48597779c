package fr.norvivan.andalous;

import org.robolectric.annotation.Config;

/** Audio46339 driven through the shared screen tests; its M3U row is expanded by its manager. A tall screen lays out all four rows. */
@Config(qualifiers = "h800dp")
public class Audio46339Test extends ExpandableScreenTestBase<Audio46339> {
    public Audio46339Test() {
        super(Audio46339.class, "Ines Moreno", "Podcast Picks Vol. 10", "1992");
    }

    /** The asset rows, then the M3U's entries in place of its row. */
    @Override
    protected String[] expectedTitles() {
        return new String[] {"Sunrise 39-1", "Olive Grove 39-2", "Alhambra Nights 39-3", "Desert Wind 39-4"};
    }
}
