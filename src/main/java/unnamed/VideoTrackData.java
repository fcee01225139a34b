/*
 * Immutable value holder for one video track: its group and track indexes, label and selection
 * state, plus bitrate, width, height, frame rate and codec, which may be null. toString, equals
 * and hashCode all cover the same nine fields, so instances with equal values compare equal and
 * hash alike.
 */
package unnamed;

public final class VideoTrackData {
    public final long groupIndex;
    public final long trackIndex;
    public final String label;
    public final boolean selected;
    public final Long bitrate;
    public final Long width;
    public final Long height;
    public final Double frameRate;
    public final String codec;

    public VideoTrackData(long groupIndex, long trackIndex, String label, boolean selected, Long bitrate, Long width, Long height, Double frameRate, String codec) {
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
        this.label = label;
        this.selected = selected;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.codec = codec;
    }

    @Override
    public final String toString() {
        // Null fields print as "null" in this text form.
        return "ExoPlayerVideoTrackData(groupIndex=" + this.groupIndex + ", trackIndex=" + this.trackIndex + ", label=" + this.label + ", isSelected=" + this.selected + ", bitrate=" + this.bitrate + ", width=" + this.width + ", height=" + this.height + ", frameRate=" + this.frameRate + ", codec=" + this.codec + ')';
    }

    @Override
    public final int hashCode() {
        // Seeded with the class's hash, then each field is folded in as hash * 31 + fieldHash,
        // with codec added last and not multiplied. Reordering these steps changes the hash
        // values, though not their consistency with equals.
        int hash = VideoTrackData.class.hashCode() * 31;

        hash += ObjectHelper.hash(this.groupIndex);
        hash *= 31;

        hash += ObjectHelper.hash(this.trackIndex);
        hash *= 31;

        hash += ObjectHelper.hash(this.label);
        hash *= 31;

        hash += ObjectHelper.hash(this.selected);
        hash *= 31;

        hash += ObjectHelper.hash(this.bitrate);
        hash *= 31;

        hash += ObjectHelper.hash(this.width);
        hash *= 31;

        hash += ObjectHelper.hash(this.height);
        hash *= 31;

        hash += ObjectHelper.hash(this.frameRate);
        hash *= 31;

        hash += ObjectHelper.hash(this.codec);
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        // Requires exactly this class, so null or any other type is unequal; the identity check
        // short-circuits a comparison with itself.
        if (obj != null && obj.getClass().equals(VideoTrackData.class)) {
            if (this == obj) {
                return true;
            }
            VideoTrackData other = (VideoTrackData) obj;

            // Fields are compared in the same order as in hashCode, returning false at the first
            // mismatch; codec decides the result once all others match.
            if (!ObjectHelper.equal(this.groupIndex, other.groupIndex)) {
                return false;
            } else if (!ObjectHelper.equal(this.trackIndex, other.trackIndex)) {
                return false;
            } else if (!ObjectHelper.equal(this.label, other.label)) {
                return false;
            } else if (!ObjectHelper.equal(this.selected, other.selected)) {
                return false;
            } else if (!ObjectHelper.equal(this.bitrate, other.bitrate)) {
                return false;
            } else if (!ObjectHelper.equal(this.width, other.width)) {
                return false;
            } else if (!ObjectHelper.equal(this.height, other.height)) {
                return false;
            } else if (!ObjectHelper.equal(this.frameRate, other.frameRate)) {
                return false;
            } else {
                return ObjectHelper.equal(this.codec, other.codec);
            }
        } else {
            return false;
        }
    }
}
