// Stand-in for org.webrtc (no native engine), for unit tests only.
package org.webrtc;

public class AudioSource {}
