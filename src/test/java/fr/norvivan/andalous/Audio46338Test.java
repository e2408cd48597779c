package fr.norvivan.andalous;

/** Audio46338 driven through the shared screen tests. */
public class Audio46338Test extends ScreenTestBase<Audio46338> {
    public Audio46338Test() {
        super(Audio46338.class, "Nadia Serrano", "Night Stories Vol. 9", "1990");
    }
}
