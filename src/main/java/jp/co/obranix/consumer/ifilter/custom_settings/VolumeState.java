package jp.co.obranix.consumer.ifilter.custom_settings;

/**
 * Saved state of one volume slider; -1 means not set.
 */
public class VolumeState {
    /** The volume the slider was last set to. */
    public int volume = -1;
    /** The stream's volume when the slider was created. */
    public int originalVolume = -1;
}
