package fr.norvivan.andalous;

/** Audio46337 driven through the shared screen tests. */
public class Audio46337Test extends ScreenTestBase<Audio46337> {
    public Audio46337Test() {
        super(Audio46337.class, "Layla Haddad", "Oud Sessions Vol. 8", "1988");
    }
}
