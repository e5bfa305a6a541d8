package tv.galvemex.exoplayer;

/**
 * Declares no members.
 */
public final class SubtitleController$$ExternalSyntheticBackport0 {}
