package com.evlevan.common.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;

import java.util.HashSet;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.M)
public class AudioDeviceManager {

	/**
	 * Listener to send event changing the output configuration of the application
	 */
	public interface Listener{
		/**
		 * Send the new number of output a listener will have to handle
		 * @param numAudioOutput the number of output to handle
		 */
		public void numAudioOutputsHasChanged(int numAudioOutput);
	}


	//the listener set of the class
	private static Set<Listener> listeners = new HashSet<>();
	/**
	 * add a Listener to the manager
	 * @param listener
	 */
	public static void registerListener(Listener listener){
		listeners.add(listener);
		listener.numAudioOutputsHasChanged(currentChannelsNum);
	}
	/**
	 * remove a listener from the manager
	 * @param listener the listener to remove
	 */
	public static void unRegisterListener(Listener listener){
		listeners.remove(listener);
	}

	//number of channels currently supported
	public static int currentChannelsNum = 2;

	//the context
	private  Context context;
	//the androids audio manager
	private AudioManager audioManager = null;

	//the currently used and preferred output device
	private AudioDeviceInfo currentDeviceInfo = null;

	//the connected usb device info, if any.
	private AudioDeviceInfo connectedUSBDeviceInfo = null;

	//the preferred device sample rate
	private int deviceSampleRate;

	private int deviceBufferSize;

	public AudioDeviceManager(Context context, int deviceSampleRate, int deviceBufferSize) {
		this.deviceSampleRate = deviceSampleRate;
		this.deviceBufferSize = deviceBufferSize;
		setCurrentDeviceInfo(null);
		this.context = context;
		if (audioManager == null) audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
		audioDeviceCallback.onAudioDevicesAdded(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
	}

	public void exit(){
		audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
	}

	/**
	 * if a device has at least 4 channels will return true. If device is null will return false
	 * @param audioDeviceInfo the device to check
	 * @return true if there are
	 */
	private boolean areThere4Channels(AudioDeviceInfo audioDeviceInfo) {
		if (audioDeviceInfo == null) return false;
		int[] channelCounts = audioDeviceInfo.getChannelCounts();
		boolean result = false;
		for (int channelsCount : channelCounts) {
			if (channelsCount >= 4) result = true;
		}
		return result;
	}

	private void logDevice(AudioDeviceInfo[] devices){
		for (AudioDeviceInfo device : devices) {
			Log.i("Audio Device", device.getProductName() + " type : " + device.getType());
			Toast.makeText(context, device.getProductName() + " type : " + device.getType(), Toast.LENGTH_SHORT).show();
			for (int channelsCount : device.getChannelCounts()) {
				Log.i("Audio Device", "     Channels : " + channelsCount);
				Toast.makeText(context, "     Channels : " + channelsCount, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * We try to change the sample rate, if the given value is different from the app currently used one.
	 *
	 * @return true if sample rate change, false otherwise
	 */
	private boolean setSamplingRate() {
		int samplingRate = 0;
		if (currentDeviceInfo != null) {
			int[] supportedSamplingRates = currentDeviceInfo.getSampleRates();
			boolean found_compatible = (supportedSamplingRates.length <= 0);
			for (int supRate : supportedSamplingRates) {
				if (supRate == DjMixSession.sampleRate) {
					found_compatible = true;
					break;
				}
			}
			if (!found_compatible) samplingRate = supportedSamplingRates[0];
			else samplingRate = DjMixSession.sampleRate;
		} else {
			samplingRate = deviceSampleRate;
		}

		if (samplingRate != DjMixSession.sampleRate) {
			DjMixSession.instance.setSampleRate(samplingRate);
			return true;
		}
		return false;
	}

	/**
	 * We try to change the buffer size, if the new value is different from the app currently used one.
	 * A buffer size of 1024 is used when the current device is the connected usb device.
	 *
	 * @return true if buffer size change, false otherwise
	 */
	private boolean setBufferSize() {
		boolean same_device = false;
		if ((currentDeviceInfo != null && connectedUSBDeviceInfo != null)
				&& currentDeviceInfo.getProductName().equals(connectedUSBDeviceInfo.getProductName())) {
			same_device = true;
		}
		int newBufferSize = (same_device ? 1024 : deviceBufferSize);

		if (newBufferSize != DjMixSession.bufferSize) {
			DjMixSession.instance.setBufferSize(newBufferSize);
			return true;
		}
		return false;
	}

	/**
	 * @return true if number channel changed, false else
	 */
	private boolean setChannelNumber(boolean forceSetting) {
		final int newChannelNumber = (areThere4Channels(currentDeviceInfo) ? 4 : 2);
		if (newChannelNumber != currentChannelsNum) {
			currentChannelsNum = newChannelNumber;
			DjMixSession.instance.engine().setOutputsNumber(currentChannelsNum);
			for (Listener listener : listeners) {
				listener.numAudioOutputsHasChanged(currentChannelsNum);
			}
			return true;
		}
		else if(forceSetting){
			DjMixSession.instance.engine().setOutputsNumber(currentChannelsNum);
		}
		return false;
	}

	private AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
		@Override
		public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {

			//in normal application mode, we don't switch devices
			if (MixSession.getCurrentMode() == MixSession.Mode.NORMAL) return;

			AudioDeviceInfo selectedDevice = null;
			for (AudioDeviceInfo audioDeviceInfo : addedDevices) {
				if (audioDeviceInfo == null || !audioDeviceInfo.isSink()) continue;
				boolean isUsb = audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_DEVICE || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY;
				boolean isActiveWired = audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
				boolean previousIsActiveWired = (currentDeviceInfo != null &&
						(currentDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || currentDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES));
				//if a usb device is plugged save is as new device
				if (isUsb) connectedUSBDeviceInfo = audioDeviceInfo;
				//keep a wired device in use unless the new device is wired too
				if (isActiveWired || !previousIsActiveWired) {
					if (selectedDevice == null || isUsb) selectedDevice = audioDeviceInfo;
					if (isUsb) break;
				}
			}
			if (selectedDevice != null) setCurrentDeviceInfo(selectedDevice);
		}

		@Override
		public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
			//in normal application mode, we don't switch devices
			if (MixSession.getCurrentMode() == MixSession.Mode.NORMAL) return;
			// if we don't have a current device we won't do anything
			if(currentDeviceInfo == null) return;
			for (AudioDeviceInfo audioDeviceInfo : removedDevices) {
				//First check if we need to correct our connected to usb info device
				if(connectedUSBDeviceInfo != null && connectedUSBDeviceInfo.getId() == audioDeviceInfo.getId()){
					connectedUSBDeviceInfo = null;
				}
				// then we'll try update our device info according the removed device
				if(currentDeviceInfo.getId() == audioDeviceInfo.getId()){
					AudioDeviceInfo preferredDevice = connectedUSBDeviceInfo;
					setCurrentDeviceInfo(preferredDevice);
					break;
				}
			}
		}

	};

	/**
	 * Set the audio device info and apply its settings to the engine.
	 * @param deviceInfo
	 */
	private void  setCurrentDeviceInfo(AudioDeviceInfo deviceInfo){
		currentDeviceInfo = deviceInfo;
		//first try to apply the new device sample rate if there is one
		boolean samplingChange = setSamplingRate();
		//then try to apply the new buffer size if there is one
		boolean bufferSizeChange = setBufferSize();
		//then try to apply the new channel val if there is one
		setChannelNumber(samplingChange || bufferSizeChange);
	}
}
