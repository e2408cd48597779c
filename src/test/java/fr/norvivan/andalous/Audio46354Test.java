package fr.norvivan.andalous;

import org.robolectric.annotation.Config;

/** Audio46354 driven through the shared screen tests; its M3U row is expanded by its manager. A tall screen lays out all four rows. */
@Config(qualifiers = "h1000dp")
public class Audio46354Test extends ExpandableScreenTestBase<Audio46354> {
    public Audio46354Test() {
        super(Audio46354.class, "Ines Moreno", "Live Lists Vol. 5", "2000");
    }

    /** The asset rows, then the M3U's entries in place of its row. */
    @Override
    protected String[] expectedTitles() {
        return new String[] {"Orange Blossom 54-1", "Silver Sands 54-2", "Fountain 54-3", "Caravan 54-4"};
    }
}
