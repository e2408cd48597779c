package fr.norvivan.andalous;

/** Audio46329 driven through the shared screen tests. */
public class Audio46329Test extends ScreenTestBase<Audio46329> {
    public Audio46329Test() {
        super(Audio46329.class, "Layla Haddad", "Andalusian Classics Vol. 10", "1980");
    }
}
