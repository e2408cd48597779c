package fr.norvivan.andalous;

/** Audio46356 driven through the shared screen tests. */
public class Audio46356Test extends ScreenTestBase<Audio46356> {
    public Audio46356Test() {
        super(Audio46356.class, "Layla Haddad", "Garden Sounds Vol. 7", "2004");
    }
}
