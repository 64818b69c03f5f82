/*
 * Accessibility service that treats announcement events as commands, keyed by each event's content
 * description. Back, home and recents become global actions, and the volume words adjust audio.
 * After each announcement it notes which of the music or ring streams changed. A later volume-down
 * uses that to tell whether the stream it last changed is already muted. A static instance is kept
 * for getInstance.
 */
package com.rallebex.customnavbar;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;

public class VolumeKeyService extends AccessibilityService {

	@SuppressWarnings("unused")
	private final static String TAG = VolumeKeyService.class.getName();

	/**
	 * Set when the service connects; getInstance returns null before that.
	 */
	private static VolumeKeyService instance;
	private AccessibilityServiceInfo serviceInfo;
	private AudioManager audioManager;
	/**
	 * The music or ring stream most recently seen to change; it starts at the int default 0.
	 */
	private int lastVolumeStream;

	@SuppressLint("NewApi")
	@Override
	public void onServiceConnected() {
		instance = this;
		serviceInfo = getServiceInfo();
		// Limits delivered events to announcements and replaces whatever event types were
		// configured.
		serviceInfo.eventTypes = AccessibilityEvent.TYPE_ANNOUNCEMENT;
		setServiceInfo(serviceInfo);

		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	}

	@SuppressWarnings("deprecation")
	@Override
	public synchronized void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
			int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

			if ("menuback".equals(event.getContentDescription())) {
				performGlobalAction(GLOBAL_ACTION_BACK);
			}
			else if ("menuhome".equals(event.getContentDescription())) {
				performGlobalAction(GLOBAL_ACTION_HOME);
			}
			else if ("menurecents".equals(event.getContentDescription())) {
				performGlobalAction(GLOBAL_ACTION_RECENTS);
			}
			else if ("volumeup".equals(event.getContentDescription())) {
				// While music plays, the music stream is raised; otherwise adjustVolume lets the
				// system choose the stream.
				if (audioManager.isMusicActive()) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				}
				else {
					audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
				}
			}
			else if ("volumedown".equals(event.getContentDescription())) {
				boolean multiTrigger = false;
				Parcelable data = event.getParcelableData();
				if (data != null && data instanceof Bundle) {
					// The multitrigger flag comes from a Bundle attached as the event's parcelable
					// data and defaults to false.
					multiTrigger = ((Bundle)data).getBoolean("multitrigger", false);
				}
				boolean mp3Active = musicVolume == 0 && lastVolumeStream == AudioManager.STREAM_MUSIC;
				boolean ringActive = ringVolume == 0 && lastVolumeStream == AudioManager.STREAM_RING;
				if ((mp3Active || ringActive) && multiTrigger) {
				    // Ignore repeated volume-down triggers once the last used stream is muted
                                    return;
                                }
				// When music is at 0, or when ring is at 0 and was the last stream changed, an
				// ADJUST_SAME call first shows the volume panel before the volume is lowered.
				if (musicVolume == 0 || ringVolume == 0 && lastVolumeStream == AudioManager.STREAM_RING) {
					audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
				}
				audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
			}
			// Compares fresh volumes with those read at the start, checking music first; if
			// neither changed, the stored stream stays as it was.
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != musicVolume) {
				lastVolumeStream = AudioManager.STREAM_MUSIC;
			}
			else if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != ringVolume) {
				lastVolumeStream = AudioManager.STREAM_RING;
			}
		}
	}

	@Override
	public void onInterrupt() {
	}

	public static VolumeKeyService getInstance() {
		return instance;
	}
}
