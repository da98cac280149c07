/*
 * Holds process-wide playback state in one shared instance: the current main/sub track pair, a
 * queue of such pairs with a cursor index, and control settings (status, modal state, play and
 * repeat modes). Callers read and write the public fields directly. The methods here only rebuild,
 * edit or reorder the queue.
 */
package jp.welmerex.karaoke.service;

import java.util.ArrayList;
import java.util.Collections;

public class PlayerInfo {

    public enum Status { INVALID, IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, ERROR }
    public enum ModalState {
        NORMAL,
        POST_PLAYBACK,
        RECORDING,
        POST_RECORDING,
        PRE_SCORING,
        SCORING,
    }
    public enum PlayMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE, ALL }
    /**
     * A main/sub track id pair, where -1 means no track is set.
     */
    public class Tracks {
        public long main = -1;
        public long sub = -1;
        Tracks() {}
        Tracks(long main, long sub) { this.main = main; this.sub = sub; }
    }
    public class Media {
        public Tracks tracks = new Tracks();
        public ArrayList<Tracks> queue = new ArrayList<Tracks>();
        public int index = 0;
        /**
         * True when index is on the last entry or past it; for example, with size 3 and index 2 it
         * is true, and with an empty queue the bound is -1, so index 0 is already true.
         */
        public boolean isEndOfList() { return index >= queue.size() - 1; }
    }
    public class Control {
        public class Mode {
            public PlayMode play = PlayMode.SEQUENTIAL;
            public RepeatMode repeat = RepeatMode.OFF;
        }
        public Mode mode = new Mode();
        public Status status = Status.INVALID;
        public ModalState modalState = ModalState.NORMAL;
        public long reservedPlaybackTime = 0;
    }

    public Media media = new Media();
    public Control control = new Control();

    private PlayerInfo() {
    }

    /**
     * Holder class: the JVM runs this class's initializer once, on the first getSharedInfo call,
     * so the instance is created lazily and only once.
     */
    private static class Instance {
        public static final PlayerInfo sInstance = new PlayerInfo();
    }
    public static PlayerInfo getSharedInfo() {
        return Instance.sInstance;
    }

    // Media queue
    public void setMediaQueue(long[] moves, long[] karas, boolean shuffle) {
        media.queue.clear();
        // A null karas gives every entry sub -1; otherwise karas must be at least as long as
        // moves, or indexing throws.
        for (int i = 0; i < moves.length; i++) media.queue.add(new Tracks(moves[i], karas == null ? -1 : karas[i]));
        if( shuffle ) shuffleMediaQueue();
        // The mode follows the argument, so a one-entry queue left unshuffled still reports
        // SHUFFLE.
        control.mode.play = shuffle ? PlayMode.SHUFFLE : PlayMode.SEQUENTIAL;
    }

    public void updateSubTrackById(long moveId, long karaId) {
        // Every entry whose main matches is updated, duplicates included.
        for (Tracks tracks : media.queue) if (tracks.main == moveId) tracks.sub = karaId;
    }

    /**
     * Throws for an out-of-range index and does not adjust media.index; the result tells whether
     * any entries remain.
     */
    public boolean removeTracks(int index) {
        media.queue.remove(index);
        return (media.queue.size() > 0);
    }

    public void shuffleMediaQueue() {
        if( media.queue.size() <= 1 ) return;
        ArrayList<Tracks> tmp = new ArrayList<Tracks>( media.queue );
        Collections.shuffle( tmp );
        // Avoid replaying the last track of the previous order right away
        if( tmp.get(0).main == media.queue.get(media.queue.size()-1).main ) {
            // Rotates the shuffled list's last element to the front; e.g. [A,B,C] whose A matches
            // becomes [C,A,B].
            tmp.add( 0, tmp.get(tmp.size()-1) );
            tmp.remove( tmp.size()-1 );
        }
        // Replaces the list object rather than reordering it in place, and leaves media.index
        // unchanged.
        media.queue = tmp;
    }
}
