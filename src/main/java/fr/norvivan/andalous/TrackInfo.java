package fr.norvivan.andalous;

/** Tags of an MP3 file; a field is null when the tag lacks it. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
