/* Plays back sprite animation sequences from the packed animation format
 * (per frame: duration, sprite count, then 3 shorts per sprite: spriteId, dx, dy).
 */
public final class Animation {
    private static int frameStride = 3;

    private int dataPos;
    /**
     * Offset of the current sequence in data. data[index] holds its frame count, and the first
     * frame header starts at index + 1.
     */
    public int index;
    public int frameLength;
    public int frame;
    public int elapsed;
    public int frameTotal;
    public int entryCount;
    public boolean needsReset;
    public boolean playing;
    public boolean looping;
    public boolean reverse;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    /**
     * Every instance reads the same GameCanvas.animSequences array.
     */
    public short[] data = GameCanvas.animSequences;

    public Animation() {
        this.playing = false;
        this.needsReset = false;
    }

    /**
     * Walks from the first frame header, skipping one frame at a time, because each frame takes 2
     * + count * 3 shorts. For example, with frame 1 and a first frame of two sprites, dataPos
     * moves from index + 1 to index + 9. The walk restarts at the sequence start on each call.
     */
    private void loadFrame() {
        this.dataPos = this.index + 1;
        this.frameLength = this.data[this.dataPos];
        this.entryCount = this.data[this.dataPos + 1];

        for (int skip = 0; skip < this.frame; skip++) {
            this.dataPos += this.data[this.dataPos + 1] * frameStride + 2;
            this.frameLength = this.data[this.dataPos];
            this.entryCount = this.data[this.dataPos + 1];
        }
    }

    /* Advances the animation timer by deltaTime, stepping frames as needed */
    public final void advance(int deltaTime) {
        if (!this.playing) {
            return;
        }
        // The check runs before the delta is added, so a frame switches one call after elapsed
        // passes frameLength. With frameLength 100 and deltaTime 40, elapsed goes 40, 80, 120, and
        // the fourth call switches frames and leaves elapsed at 40. At most one frame is stepped
        // per call.
        if (this.elapsed > this.frameLength) {
            if (this.reverse) {
                this.prevFrame();
            } else {
                this.nextFrame();
            }
        }
        this.elapsed += deltaTime;
    }

    public final void nextFrame() {
        this.frame++;
        // Past the last frame, a looping animation wraps to 0. Otherwise it stays on the last
        // frame, stops playing and still reloads that frame.
        if (this.frame >= this.frameTotal) {
            if (this.looping) {
                this.frame = 0;
            } else {
                this.frame = this.frameTotal - 1;
                this.playing = false;
            }
        }
        this.elapsed = 0;
        this.loadFrame();
    }

    public final void prevFrame() {
        this.frame--;
        if (this.frame < 0) {
            if (this.looping) {
                this.frame = this.frameTotal - 1;
            } else {
                this.frame = 0;
                this.playing = false;
            }
        }
        this.elapsed = 0;
        this.loadFrame();
    }

    /* Begins playing the given sequence (id >> 1 = sequence index).
     * If force is false and this sequence is already set, it resumes from the current frame.
     */
    public final void play(int sequence, boolean force, boolean doesLoop) {
        // A new sequence, or force, restarts from frame 0, or from the last frame if reverse is
        // already set. So reverse has to be set before this call.
        if (force || this.index != sequence >> 1) {
            this.index = sequence >> 1;
            this.frameTotal = this.data[this.index];
            if (this.reverse) {
                this.frame = this.frameTotal - 1;
            } else {
                this.frame = 0;
            }
            this.elapsed = 0;
        } else if (this.frame >= this.frameTotal) {
            this.frame = 0;
        } else if (this.frame < 0) {
            this.frame = this.frameTotal - 1;
        }

        this.needsReset = true;
        this.playing = true;
        this.looping = doesLoop;
        this.loadFrame();
    }

    /* Renders all sprites in the current frame at the given screen position and records their bounds */
    public final void paint(int x, int y, GameCanvas canvas) {
        // Sentinels let the first sprite set every bound, and they stay as they are when the frame
        // has no sprites. Bounds are offsets from (x, y), not screen positions.
        this.minX = 99999;
        this.minY = 99999;
        this.maxX = -99999;
        this.maxY = -99999;

        for (int i = 0; i < this.entryCount; i++) {
            int base = i * frameStride;
            short spriteId = this.data[this.dataPos + 2 + base];
            short dx = this.data[this.dataPos + 2 + base + 1];
            short dy = this.data[this.dataPos + 2 + base + 2];
            canvas.drawSprite(spriteId, x + dx, y + dy);

            // The far edges are offset plus sprite size. For example, dx -4 with width 10 gives
            // minX -4 and maxX 6.
            int fw = canvas.getFrameWidth(spriteId) + dx;
            int fh = canvas.getFrameHeight(spriteId) + dy;
            if (dx < this.minX) this.minX = dx;
            if (fw > this.maxX) this.maxX = fw;
            if (dy < this.minY) this.minY = dy;
            if (fh > this.maxY) this.maxY = fh;
        }
    }
}
