package com.vellano.g.ade.offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist screen, with a current track and the play order that Next and
 * Previous follow. Built from the screen's resource arrays (Builder), from those arrays with the
 * podcast feeds among them fetched (PlaylistExpander), or from a saved JSON file (PlaylistFile).
 */
public class Playlist {
    /** Track type of an entry in the *_track_types arrays: a live stream. */
    private static final String TYPE_STREAM = "stream";
    /** Track type of a podcast RSS feed whose items the expander turns into tracks. */
    private static final String TYPE_FEED = "feed";

    /** The screen's playlist key, e.g. "Audio480385/playlist_911139_647135_480385". */
    public String id;
    /** The class name of the screen that built the playlist. */
    public String ownerClassName;
    public String name;
    public String author;
    public String description;
    public String version;
    public String website;
    public String genre;
    public String artwork;
    /** The asset sub-folder of the bundled tracks: the part of id before its first '/'. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> tracks;
    private int currentIndex = -1;
    /** Track indexes in shuffled play order; made by shuffle(), or by the first move under SHUFFLE. */
    private List<Integer> order;

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * How playback goes on at a track's end: OFF stops after the last track, ONE_TRACK repeats the
     * track (the player does that), ALL_TRACKS starts again with the first.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL
    }

    Playlist(final String id, final List<AudioItem> tracks) {
        this.id = id;
        this.tracks = tracks;
    }

    /**
     * True when the track types hold a podcast feed, i.e. the playlist has to be expanded by the
     * playlist manager.
     */
    public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        final String[] types = context.getResources().getStringArray(typesRes);
        final String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    private static String folderOf(final String id) {
        final int slash = id.indexOf('/');
        return slash < 0 ? "" : id.substring(0, slash);
    }

    private static AudioItem newTrack(final String file, final String title, final String description, final String type) {
        return new AudioItem(file, title, description, TYPE_STREAM.equals(type) ? AudioItem.Source.STREAM : AudioItem.Source.FILE);
    }

    public int size() {
        return this.tracks.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.tracks.size();
    }

    /**
     * Null for an index that is not valid.
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? this.tracks.get(index) : null;
    }

    public String urlAt(final int index) {
        return isValidIndex(index) ? this.tracks.get(index).url : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(final int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == this.currentIndex;
    }

    /**
     * Null when there is no current track.
     */
    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    /**
     * The index of this very item object, -1 when absent.
     */
    public int indexOf(final AudioItem item) {
        return this.tracks.indexOf(item);
    }

    /**
     * The index of the first track with this url, -1 when absent.
     */
    public int indexOfUrl(final String url) {
        for (int i = 0; i < this.tracks.size(); i++) {
            if (this.tracks.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist (the same id), though perhaps another copy of it. False for null.
     */
    public boolean isSamePlaylist(final Playlist other) {
        return other != null && this.id.equals(other.id);
    }

    /**
     * The same tracks in the same list order.
     */
    public boolean hasSameTracks(final Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(this.tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for this very playlist object.
     */
    public boolean matches(final Object other) {
        return this == other;
    }

    /**
     * Makes a new random play order that starts with the current track, which stays current.
     */
    public void shuffle() {
        final List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < this.tracks.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        if (isValidIndex(this.currentIndex)) {
            newOrder.remove(Integer.valueOf(this.currentIndex));
            newOrder.add(0, this.currentIndex);
        }
        this.order = newOrder;
    }

    /**
     * Makes the next track of the play order current. After the last one it wraps to the first,
     * except under RepeatMode.OFF, where no track is current afterwards (index -1). ONE_TRACK moves
     * on as ALL_TRACKS does: repeating a track at its end is the player's job. With no current
     * track the first track of the play order becomes current.
     */
    public void moveToNext(final AdvanceReason reason) {
        moveBy(1);
    }

    /**
     * Makes the previous track of the play order current. Before the first one it wraps to the
     * last, except under RepeatMode.OFF, where the first track stays current. With no current
     * track the first track of the play order becomes current.
     */
    public void moveToPrevious() {
        moveBy(-1);
    }

    /**
     * Steps through the play order: the shuffled order under SHUFFLE, else the list order.
     */
    private void moveBy(final int step) {
        final int size = this.tracks.size();
        if (size == 0) {
            this.currentIndex = -1;
            return;
        }
        final boolean shuffled = this.shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && this.order == null) {
            shuffle();
        }
        int position = -1;
        if (isValidIndex(this.currentIndex)) {
            position = shuffled ? this.order.indexOf(this.currentIndex) : this.currentIndex;
        }
        if (position == -1) {
            position = 0;
        }
        else {
            position += step;
            if (position < 0 || position >= size) {
                if (this.repeatMode != RepeatMode.OFF) {
                    position = (position + size) % size;
                }
                else if (step > 0) {
                    this.currentIndex = -1;
                    return;
                }
                else {
                    position = 0;
                }
            }
        }
        this.currentIndex = shuffled ? this.order.get(position) : position;
    }

    /**
     * Builds a playlist from a screen's four resource arrays.
     */
    public static class Builder {
        /** Becomes the playlist's id. */
        public String key;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(final Context context) {
        }

        /**
         * Adds one track for each entry of the arrays: files (asset file name or URL), titles,
         * descriptions and track types.
         */
        public Builder withTracks(final Context context, final int filesRes, final int titlesRes, final int descriptionsRes, final int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                this.tracks.add(newTrack(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist(this.key, new ArrayList<AudioItem>(this.tracks));
            playlist.ownerClassName = this.ownerClassName;
            playlist.folder = folderOf(this.key);
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or reads one from, a JSON file in the app's private files. The state
     * may be set to CANCELLED from another thread, which stops the reading or keeps the save from
     * writing.
     */
    public static class PlaylistFile {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        public volatile LoaderState state = LoaderState.PENDING;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        /**
         * A cancelled state is never replaced.
         */
        private synchronized void moveTo(final LoaderState next) {
            if (this.state != LoaderState.CANCELLED) {
                this.state = next;
            }
        }

        /**
         * Reads the file; toPlaylist then gives the playlist. Returns early, with nothing read,
         * when cancelled.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        public void open(final Context context, final String name) throws FileNotFoundException, IOException {
            if (isCancelled()) {
                return;
            }
            moveTo(LoaderState.RUNNING);
            try {
                final StringBuilder text = new StringBuilder();
                final Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8");
                try {
                    final char[] buffer = new char[4096];
                    for (int count = reader.read(buffer); count != -1; count = reader.read(buffer)) {
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                }
                finally {
                    reader.close();
                }
                final JSONObject json = new JSONObject(text.toString());
                this.timestamp = json.getLong("timestamp");
                this.playlist = fromJson(json);
                moveTo(LoaderState.DONE);
            }
            catch (JSONException | IllegalArgumentException ex) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Not a saved playlist: " + name, ex);
            }
            catch (IOException ex) {
                moveTo(LoaderState.FAILED);
                throw ex;
            }
        }

        /**
         * The playlist open read, or the one given to the constructor.
         */
        public Playlist toPlaylist(final Context context) {
            return this.playlist;
        }

        /**
         * Writes the playlist, stamped with the current time, to the file.
         *
         * @throws IOException when it cannot be written, or (InterruptedIOException) when it was
         * cancelled before writing began
         */
        public void save(final Context context, final String name) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                this.timestamp = System.currentTimeMillis();
                final byte[] bytes = toJson().toString().getBytes("UTF-8");
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + name + " was cancelled");
                }
                final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                }
                finally {
                    out.close();
                }
                moveTo(LoaderState.DONE);
            }
            catch (JSONException ex) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Playlist cannot be written as JSON", ex);
            }
            catch (IOException ex) {
                moveTo(LoaderState.FAILED);
                throw ex;
            }
        }

        private JSONObject toJson() throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("timestamp", this.timestamp);
            json.put("id", this.playlist.id);
            json.put("playlistId", this.playlist.ownerClassName);
            json.put("name", this.playlist.name);
            json.put("author", this.playlist.author);
            json.put("description", this.playlist.description);
            json.put("version", this.playlist.version);
            json.put("website", this.playlist.website);
            json.put("genre", this.playlist.genre);
            json.put("artwork", this.playlist.artwork);
            json.put("shuffleMode", this.playlist.shuffleMode.name());
            json.put("repeatMode", this.playlist.repeatMode.name());
            json.put("currentIndex", this.playlist.currentIndex);
            final JSONArray tracks = new JSONArray();
            for (final AudioItem item : this.playlist.tracks) {
                final JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("url", item.url);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("source", item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("tracks");
            final List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject track = array.getJSONObject(i);
                final AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                        track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                tracks.add(item);
            }
            final Playlist playlist = new Playlist(json.getString("id"), tracks);
            playlist.ownerClassName = json.optString("playlistId", null);
            playlist.name = json.optString("name", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.version = json.optString("version", null);
            playlist.website = json.optString("website", null);
            playlist.genre = json.optString("genre", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.folder = folderOf(playlist.id);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }

    /**
     * Builds the playlist of a screen whose track types hold podcast feeds: plain entries become
     * tracks as they are, and each feed is fetched and every RSS item with an enclosure becomes a
     * track. cancel() may be called from another thread; it stops the work at the next feed item.
     */
    public static class PlaylistExpander {
        public String author;
        public String description;
        public String version;
        public String website;
        public String genre;
        public String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return this.state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == PlaylistFile.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == PlaylistFile.LoaderState.CANCELLED;
        }

        public synchronized void cancel() {
            this.state = PlaylistFile.LoaderState.CANCELLED;
        }

        /**
         * A cancelled state is never replaced.
         */
        private synchronized void moveTo(final PlaylistFile.LoaderState next) {
            if (this.state != PlaylistFile.LoaderState.CANCELLED) {
                this.state = next;
            }
        }

        /**
         * Adds the entries of the four arrays, fetching the feeds among them. A feed that cannot be
         * fetched or read stops the expansion, and build() then returns null.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            moveTo(PlaylistFile.LoaderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (TYPE_FEED.equals(types[i])) {
                    try {
                        addFeed(files[i]);
                    }
                    catch (IOException | XmlPullParserException ex) {
                        ex.printStackTrace();
                        moveTo(PlaylistFile.LoaderState.FAILED);
                        return this;
                    }
                }
                else {
                    this.tracks.add(newTrack(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            moveTo(PlaylistFile.LoaderState.DONE);
            return this;
        }

        /**
         * Fetches an RSS feed and adds a track for each item that has an enclosure url, with the
         * item's title and description.
         */
        private void addFeed(final String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                boolean inItem = false;
                String title = "";
                String itemDescription = "";
                String url = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // Only un-prefixed RSS elements count, not e.g. itunes:title.
                    if (event == XmlPullParser.START_TAG && "".equals(parser.getNamespace())) {
                        final String tag = parser.getName();
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = "";
                            itemDescription = "";
                            url = null;
                        }
                        else if (inItem && "title".equals(tag)) {
                            title = parser.nextText();
                        }
                        else if (inItem && "description".equals(tag)) {
                            itemDescription = parser.nextText();
                        }
                        else if (inItem && "enclosure".equals(tag)) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        if (url != null) {
                            this.tracks.add(new AudioItem(url, title, itemDescription, AudioItem.Source.FILE));
                        }
                        inItem = false;
                    }
                }
            }
            finally {
                connection.disconnect();
            }
        }

        /**
         * The expanded playlist; null when the expansion failed, was cancelled or never ran.
         */
        public Playlist build() {
            if (this.state != PlaylistFile.LoaderState.DONE) {
                return null;
            }
            final Playlist playlist = new Playlist(this.id, this.tracks);
            playlist.name = this.name;
            playlist.author = this.author;
            playlist.description = this.description;
            playlist.version = this.version;
            playlist.website = this.website;
            playlist.genre = this.genre;
            playlist.artwork = this.artwork;
            playlist.folder = folderOf(this.id);
            // The id begins with the name of the screen that owns the playlist.
            playlist.ownerClassName = Playlist.class.getPackage().getName() + "." + playlist.folder;
            return playlist;
        }
    }
}
