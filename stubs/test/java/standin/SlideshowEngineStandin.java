/*
 * Host stand-in: the OpenGL slideshow renderer (libSpSlideshowEngine-jni), which the repository
 * does not hold. It keeps the slides and parameters it is given, orders them by the slide mode
 * (sequential, shuffled, nearest date first, nearest place first), advances the playback time as
 * render is called, fetches each slide's picture through the engine's own callbacks (loadBitmap,
 * networkImageData) as it comes up, asking again for one not there yet, and reports the end
 * through spSlideEngineCallback(0) unless it repeats. It draws nothing but a plain background.
 */
package standin;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import jp.welmerex.sdk.slideshow.internal.SpSlideshowEngine;

@Implements(SpSlideshowEngine.class)
public class SlideshowEngineStandin {

    /** Slide index that setInt and setDouble take for every slide. */
    private static final int ALL_SLIDES = 214783647;
    private static final int SOURCE_NETWORK = 1;

    /** One slide as addImages hands it over. */
    public static final class Slide {
        public final int originalIndex;
        public final String path;
        public int scalingMode;
        public int transition;
        public int effect;
        public int subEffect;
        public double duration;
        public double transitionDuration;
        public final int sourceType;
        public final double creationDate;
        public final double latitude;
        public final double longitude;

        Slide(int originalIndex, String path, int sourceType, double creationDate, double latitude, double longitude) {
            this.originalIndex = originalIndex;
            this.path = path;
            this.sourceType = sourceType;
            this.creationDate = creationDate;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /** Slides in play order. */
    private static final List<Slide> slides = new ArrayList<>();
    private static int repeatMode;
    private static boolean prepared;
    private static boolean finished;
    private static double time;
    private static int shown = -1;
    /** Original indexes of the slides whose picture came back when fetched, in the order shown. */
    private static final List<Integer> fetched = new ArrayList<>();

    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(SpSlideshowEngine.class, "_handler", new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected static synchronized void init() {
        release();
    }

    @Implementation
    protected static void initGL() {
    }

    @Implementation
    protected static synchronized void release() {
        unloadSlideItems();
        repeatMode = 0;
    }

    @Implementation
    protected static synchronized boolean unloadSlideItems() {
        slides.clear();
        fetched.clear();
        prepared = false;
        finished = false;
        time = 0;
        shown = -1;
        return true;
    }

    @Implementation
    protected static synchronized boolean addImages(Buffer paths, Buffer lengths, int count, Buffer scalingModes,
            Buffer transitions, Buffer effects, Buffer subEffects, Buffer durations, Buffer transitionDurations,
            Buffer sourceTypes, Buffer creationDates, Buffer modificationDates, Buffer latitudes, Buffer longitudes) {
        unloadSlideItems();
        ByteBuffer pathBytes = ((ByteBuffer) paths).duplicate();
        for (int i = 0; i < count; i++) {
            byte[] path = new byte[((IntBuffer) lengths).get(i)];
            pathBytes.get(path);
            Slide slide = new Slide(i, new String(path, StandardCharsets.UTF_8), ((IntBuffer) sourceTypes).get(i),
                    ((DoubleBuffer) creationDates).get(i), ((DoubleBuffer) latitudes).get(i), ((DoubleBuffer) longitudes).get(i));
            slide.scalingMode = ((IntBuffer) scalingModes).get(i);
            slide.transition = ((IntBuffer) transitions).get(i);
            slide.effect = ((IntBuffer) effects).get(i);
            slide.subEffect = ((IntBuffer) subEffects).get(i);
            slide.duration = ((DoubleBuffer) durations).get(i);
            slide.transitionDuration = ((DoubleBuffer) transitionDurations).get(i);
            slides.add(slide);
        }
        return true;
    }

    @Implementation
    protected static boolean beginUpdateImages() {
        return true;
    }

    @Implementation
    protected static boolean endUpdateImages() {
        return true;
    }

    @Implementation
    protected static boolean beginUpdateParams() {
        return true;
    }

    @Implementation
    protected static boolean endUpdateParams() {
        return true;
    }

    @Implementation
    protected static boolean isReadyForUpdate() {
        return true;
    }

    @Implementation
    protected static void clearBackground() {
    }

    @Implementation
    protected static void autoStopOperationConfirmed() {
    }

    /** Ids 0 scaling mode, 1 transition, 2 effect, 3 sub-effect. */
    @Implementation
    protected static synchronized boolean setInt(int paramID, int val, int applyingTime) {
        for (Slide slide : targets(applyingTime)) {
            switch (paramID) {
                case 0: slide.scalingMode = val; break;
                case 1: slide.transition = val; break;
                case 2: slide.effect = val; break;
                case 3: slide.subEffect = val; break;
                default: return false;
            }
        }
        return true;
    }

    /** Ids 4 slide duration, 5 transition duration, in seconds. */
    @Implementation
    protected static synchronized boolean setDouble(int paramID, double val, int applyingTime) {
        for (Slide slide : targets(applyingTime)) {
            switch (paramID) {
                case 4: slide.duration = val; break;
                case 5: slide.transitionDuration = val; break;
                default: return false;
            }
        }
        return true;
    }

    /** The last date and place the slides were ordered by, kept for restoring the order. */
    private static double referenceDate;
    private static double referenceLatitude;
    private static double referenceLongitude;

    /**
     * Id 6: slide mode (its ordinal in applyingTime), with a date or a latitude and longitude. A
     * date below 0 or a place outside the globe restores the last reference given.
     */
    @Implementation
    protected static synchronized boolean setDouble2f(int paramID, int applyingTime, double v1, double v2) {
        if (paramID != 6) {
            return false;
        }
        if (applyingTime == 2 && v1 >= 0) {
            referenceDate = v1;
        } else if (applyingTime == 3 && Math.abs(v1) <= 90 && Math.abs(v2) <= 180) {
            referenceLatitude = v1;
            referenceLongitude = v2;
        }
        final double val1 = applyingTime == 2 ? referenceDate : referenceLatitude;
        final double val2 = referenceLongitude;
        switch (applyingTime) {
            case 0:
                slides.sort(Comparator.comparingInt(s -> s.originalIndex));
                break;
            case 1:
                Collections.shuffle(slides, new Random());
                break;
            case 2:
                slides.sort(Comparator.comparingDouble(s -> Math.abs(s.creationDate - val1)));
                break;
            case 3:
                slides.sort(Comparator.comparingDouble(s -> Math.hypot(s.latitude - val1, s.longitude - val2)));
                break;
            default:
                return false;
        }
        return true;
    }

    @Implementation
    protected static synchronized int[] getLocalImageOriginalIndexes() {
        return originalIndexes(false);
    }

    @Implementation
    protected static synchronized int[] getNetworkImageOriginalIndexes() {
        return originalIndexes(true);
    }

    @Implementation
    protected static synchronized int getNumberOfSlides() {
        return slides.size();
    }

    @Implementation
    protected static synchronized double getTotalDuration() {
        double total = 0;
        for (Slide slide : slides) {
            total += slide.duration;
        }
        return total;
    }

    @Implementation
    protected static synchronized int getRepeatMode() {
        return repeatMode;
    }

    @Implementation
    protected static synchronized void setRepeatMode(int mode) {
        repeatMode = mode;
    }

    @Implementation
    protected static synchronized boolean prepareToPlay() {
        prepared = !slides.isEmpty();
        if (prepared && shown < 0) {
            show(0);
        }
        return prepared;
    }

    @Implementation
    protected static synchronized boolean isPreparedToPlay() {
        return prepared;
    }

    @Implementation
    protected static synchronized double getCurrentPlaybackTime() {
        return time;
    }

    @Implementation
    protected static synchronized void setCurrentPlaybackTime(double relativeTime) {
        time = Math.max(0, Math.min(relativeTime, getTotalDuration()));
        finished = false;
        show(slideAt(time));
    }

    @Implementation
    protected static void updateViewSize(int w, int h) {
    }

    /** Advances the playback time by the seconds since the last frame. */
    @Implementation
    protected static void render(double elapsed) {
        boolean end;
        synchronized (SlideshowEngineStandin.class) {
            if (!prepared || finished || elapsed <= 0) {
                return;
            }
            double total = getTotalDuration();
            time += elapsed;
            end = time >= total;
            if (end && repeatMode == 1) {
                time %= total;
                end = false;
            }
            if (end) {
                time = total;
                finished = true;
            } else {
                show(slideAt(time));
            }
        }
        if (end) {
            SpSlideshowEngine.spSlideEngineCallback(0);
        }
    }

    /** Original indexes of the slides whose pictures came back when fetched, in the order shown. */
    public static synchronized List<Integer> fetchedSlides() {
        return new ArrayList<>(fetched);
    }

    /** The slides in play order. */
    public static synchronized List<Slide> slides() {
        return new ArrayList<>(slides);
    }

    private static List<Slide> targets(int index) {
        if (index == ALL_SLIDES) {
            return slides;
        }
        List<Slide> targets = new ArrayList<>();
        for (Slide slide : slides) {
            if (slide.originalIndex == index) {
                targets.add(slide);
            }
        }
        return targets;
    }

    private static int[] originalIndexes(boolean network) {
        List<Integer> indexes = new ArrayList<>();
        for (Slide slide : slides) {
            if ((slide.sourceType == SOURCE_NETWORK) == network) {
                indexes.add(slide.originalIndex);
            }
        }
        int[] array = new int[indexes.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = indexes.get(i);
        }
        return array;
    }

    private static int slideAt(double at) {
        double end = 0;
        for (int i = 0; i < slides.size(); i++) {
            end += slides.get(i).duration;
            if (at < end) {
                return i;
            }
        }
        return slides.size() - 1;
    }

    /** Fetches the picture of the slide that comes up; one not there yet is asked for again. */
    private static void show(int index) {
        if (index == shown || index < 0 || index >= slides.size()) {
            return;
        }
        Slide slide = slides.get(index);
        Bitmap picture = slide.sourceType == SOURCE_NETWORK
                ? SpSlideshowEngine.networkImageData(slide.originalIndex)
                : SpSlideshowEngine.loadBitmap(slide.originalIndex);
        if (picture != null) {
            shown = index;
            fetched.add(slide.originalIndex);
        }
    }
}
