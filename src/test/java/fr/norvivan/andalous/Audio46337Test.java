package fr.norvivan.andalous;

import org.robolectric.shadows.ShadowToast;

/** Audio46337 driven through the shared screen tests. */
public class Audio46337Test extends ScreenTestBase<Audio46337> {
    public Audio46337Test() {
        super(Audio46337.class, "Layla Haddad", "Oud Sessions Vol. 8", "1988");
    }

    /** This screen tells of a stream's unreadable status with a toast. */
    @Override
    protected boolean showsStreamInfoFailure(String title) {
        return app.getString(R.string.error_getting_stream_metadata).equals(ShadowToast.getTextOfLatestToast());
    }
}
