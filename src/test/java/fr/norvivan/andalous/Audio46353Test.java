package fr.norvivan.andalous;

/** Audio46353 driven through the shared screen tests. */
public class Audio46353Test extends ScreenTestBase<Audio46353> {
    public Audio46353Test() {
        super(Audio46353.class, "Nadia Serrano", "Flamenco Hour Vol. 4", "1998");
    }
}
