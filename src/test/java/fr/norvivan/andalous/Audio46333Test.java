package fr.norvivan.andalous;

/** Audio46333 driven through the shared screen tests. */
public class Audio46333Test extends ScreenTestBase<Audio46333> {
    public Audio46333Test() {
        super(Audio46333.class, "Nadia Serrano", "Desert Songs Vol. 4", "1982");
    }
}
