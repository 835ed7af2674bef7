package net.mivorio.dev353832.app351666;

/**
 * Audio41078 under another name, the type that its listener and runnable classes
 * (Audio41079_StreamInfoListener and the like) name. It has no manifest entry of its own.
 */
class Audio41079 extends Audio41078 {
}
