package fr.norvivan.andalous;

/** Audio46340 driven through the shared screen tests. */
public class Audio46340Test extends ScreenTestBase<Audio46340> {
    public Audio46340Test() {
        super(Audio46340.class, "Layla Haddad", "Morning Calm Vol. 1", "1996");
    }
}
