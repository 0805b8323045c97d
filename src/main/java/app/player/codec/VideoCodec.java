/*
 * Wraps a MediaCodec video decoder that renders to a Surface. initialize creates the decoder once,
 * then configures and starts it, and release frees it so a later initialize builds a new one.
 */
package app.player.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

public class VideoCodec {
    public MediaCodec codec;
    public MediaCodec.BufferInfo bufferInfo;
    public String mimeType;
    public VideoCodec() {
        Log.d("VideoCodec","VideoCodec()");
        bufferInfo = new MediaCodec.BufferInfo();
    }

    public void release() {
        Log.d("VideoCodec","release()");
        if (null!= codec){
            try
            {
                codec.release();
                // Nulled only after a successful release, so a failed release leaves the old
                // reference in place.
                codec = null;
            }catch(IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    public void initialize(Surface surface, int width, int height, int fps, String mimeType) {
        Log.d("VideoCodec","initialize()");
        this.mimeType = mimeType;
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // The bit rate equals the pixel count, e.g. 1280x720 gives 921600.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        try {
            if (null == codec) {
                codec = MediaCodec.createDecoderByType(mimeType);
            }
            // Without a valid surface the codec is created but never configured or started, and
            // any exception is only printed.
            if (null != surface && surface.isValid()) {
                codec.configure(format, surface, null, 0);
                codec.start();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
