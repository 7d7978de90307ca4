package com.telvinix.sf;

/**
 * Wrapper over AndroidSDK AudioTrack.
 */
public class AudioTrack {

	/** android.media.AudioTrack implementation */
	private android.media.AudioTrack mTrack = null;

	/**
	 * Class constructor, wrapper over android.media.audioTrack()
	 * @see android.media.AudioTrack#AudioTrack(int, int, int, int, int, int)
	 * @param streamType - Average value {@link android.media.AudioManager#STREAM_MUSIC AudioManager.STREAM_MUSIC}
	 * @param sampleRateInHz - Average value is 44100
	 * @param channelConfig - Average value {@link android.media.AudioFormat#CHANNEL_OUT_STEREO CHANNEL_OUT_STEREO}
	 * @param audioFormat - Average value {@link android.media.AudioFormat#ENCODING_PCM_16BIT ENCODING_PCM_16BIT}
	 * @param bufferSizeInBytes - size of the internal buffer in bytes
	 * @param mode - Average value {@link android.media.AudioTrack#MODE_STREAM MODE_STREAM}
	 */
	public AudioTrack(int streamType, int sampleRateInHz, int channelConfig,
			int audioFormat, int bufferSizeInBytes, int mode)
	{
		// Construction failures are swallowed, leaving mTrack null; every method then turns into a
		// no-op or error return.
		try {
			mTrack = new android.media.AudioTrack(streamType, sampleRateInHz, channelConfig,
					audioFormat, bufferSizeInBytes, mode);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the minimum buffer size required for the successful creation of an AudioTrack object with {@link android.media.AudioTrack#MODE_STREAM MODE_STREAM}.
	 * @see android.media.AudioTrack#getMinBufferSize(int, int, int)
	 * @param sampleRateInHz - Average value is 44100
	 * @param channelConfig - Average value {@link android.media.AudioFormat#CHANNEL_OUT_STEREO CHANNEL_OUT_STEREO}
	 * @param audioFormat - Average value {@link android.media.AudioFormat#ENCODING_PCM_16BIT ENCODING_PCM_16BIT}
	 * @return the minimum buffer size required for the successful creation of an AudioTrack object with MODE_STREAM.
	 */
	public static int getMinBufferSize (int sampleRateInHz, int channelConfig, int audioFormat)
	{
		// -1 is returned if the platform call throws; callers should check for it before
		// allocating a buffer.
		int ret = -1;
		try {
			ret = android.media.AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		} catch(Exception e) {

		}
		return ret;
	}

	/**
	 * Starts the playback for the audio stream associated with this AudioTrack instance. 
	 * @see android.media.AudioTrack#play()
	 */
	public void play()
	{
		try {
			if (mTrack != null) {
				mTrack.play();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the stream associated with this AudioTrack instance
	 * @see android.media.AudioTrack#stop()
	 */
	public void stop()
	{
		try {
			if (mTrack != null) {
				mTrack.stop();
			}
		} catch (Exception e){

		}
	}

	/**
	 * pause playback for audio 
	 * @see android.media.AudioTrack#pause()
	 */
	public void pause()
	{
		try {
			if (mTrack != null) {
				mTrack.pause();
			}
		} catch (Exception e){

		}
	}

	/**
	 * Releases the native AudioTrack resources.
	 * @see android.media.AudioTrack#release()
	 */
	public void release()
	{
		try {
			if (mTrack != null) {
				mTrack.release();
			}
		} catch (Exception e){

		}
	}

	/**
	 * Writes audio to the hardware for playback
	 * @see android.media.AudioTrack#write(byte[], int, int)
	 * @param audioData - @see android.media.AudioTrack#write(byte[], int, int)
	 * @param offsetInBytes - @see android.media.AudioTrack#write(byte[], int, int)
	 * @param sizeInBytes - @see android.media.AudioTrack#write(byte[], int, int)
	 * @return the actual number of bytes that was written into the buffer
	 */
	public int write (byte[] audioData, int offsetInBytes, int sizeInBytes)
	{
		try {
			if (mTrack != null) {
				return mTrack.write(audioData, offsetInBytes, sizeInBytes);
			}
		} catch (Exception e){

		}
		// Reached both when the track was never created and when the write threw, so callers
		// cannot tell these apart.
		return android.media.AudioTrack.ERROR_INVALID_OPERATION;
	}

	/**
	 * Sets the specified left and right output gain values on the AudioTrack.
	 * see {@link android.media.AudioTrack#setStereoVolume(float, float) AudioTrack.setStereoVolume}
	 * @param leftGain the new left channel gain value (0.0 to 1.0)
	 * @param rightGain the new right channel gain value (0.0 to 1.0) 
	 * @return error code or success, {@link android.media.AudioTrack#SUCCESS SUCCESS},{@link android.media.AudioTrack#ERROR ERROR}, or
     * {@link android.media.AudioTrack#ERROR_BAD_VALUE ERROR_BAD_VALUE}.
	 */
	public int setStereoVolume (float leftGain, float rightGain)
	{
		try {
			if (mTrack != null) {
				return mTrack.setStereoVolume(leftGain, rightGain);
			}
		} catch (Exception e){

		}
		// Same fallback as write: a missing track or an exception both report
		// ERROR_INVALID_OPERATION.
		return android.media.AudioTrack.ERROR_INVALID_OPERATION;
	}

}
