/*
 * Decodes compressed video frames with a shared MediaCodec and, on a snapshot, saves one decoded
 * frame as a JPEG file. A caller takes the single instance from getInstance and assigns codec,
 * outputPath and player. It then passes frame data to feedInput, which only renders, or to
 * decodeFrame, which also pulls the decoded Image, converts it to NV21 bytes with convertToYuv and
 * writes it through saveFrame. Results and failures go back to the player, which every method
 * casts to CWPlayer.
 */
package app.player.capture;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.util.Log;

import com.welnonor.player.player.CWPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CaptureManager {
    public static CaptureManager instance = null;

    /**
     * Must be configured and started before feedInput or decodeFrame, since both dequeue from it
     * directly.
     */
    public MediaCodec codec;
    public String outputPath;
    /**
     * Every use casts this to CWPlayer, so any other StreamCallback implementation throws
     * ClassCastException.
     */
    public StreamCallback player;

    /**
     * The unsynchronized test skips the lock once the instance exists, and the second test inside
     * the lock stops two threads that both saw null from creating two instances.
     */
    public static CaptureManager getInstance(){
        if( instance == null){
            synchronized (CaptureManager.class){
                if( instance == null)
                    instance = new CaptureManager();
            }
        }
        return instance;
    }

    public final void feedInput(byte[] data, int length) {
        int inputBufIndex = 0;
        ByteBuffer[] inputBuffers = null;
        MediaCodec.BufferInfo bufferInfo = null;
        int outputBufIndex = 0;

        try {
            inputBuffers = codec.getInputBuffers();
            // A timeout of -1 blocks until an input buffer is free, so this call can stall the
            // caller while the decoder is backed up.
            inputBufIndex = codec.dequeueInputBuffer(-1);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                if (inputBuffer != null) {
                    ((Buffer) inputBuffer).clear();
                    inputBuffer.put(data, 0, length); //put数据
                    // length must fit the buffer's capacity, or put throws
                    // BufferOverflowException, which the catch below does not handle.
                    codec.queueInputBuffer(inputBufIndex, 0, length, 0, 0);
                }
            }

            bufferInfo = new MediaCodec.BufferInfo();
            // Timeout 0 polls without waiting, so the frame just queued is often not ready and
            // comes out on a later call.
            outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufIndex >= 0) {
                codec.releaseOutputBuffer(outputBufIndex, true);
            }
        }catch (IllegalStateException e) {
            e.printStackTrace();
            // An IllegalStateException from the codec is reported to the player as code 10944
            // instead of being rethrown.
            if (null!= player){
                ((CWPlayer)player).onCaptureResult(10944);
            }
        }
    }

    public final void decodeFrame(byte[] data, int length) {
        int inputBufIndex = 0;
        ByteBuffer inputBuffer = null;
        MediaCodec.BufferInfo bufferInfo = null;
        int outputBufIndex = 0;
        Image image = null;

        try {
            inputBufIndex = codec.dequeueInputBuffer(-1);
            if (inputBufIndex >= 0) {
                inputBuffer = codec.getInputBuffer(inputBufIndex);
                if (inputBuffer != null) {
                    ((Buffer) inputBuffer).clear();
                    inputBuffer.put(data, 0, length); //put数据
                    codec.queueInputBuffer(inputBufIndex, 0, length, 0, 0);
                }
            }

            bufferInfo = new MediaCodec.BufferInfo();
            outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufIndex >= 0) {
                // The Image stays valid only until its buffer is released below, so saveFrame must
                // finish with it first.
                image = codec.getOutputImage(outputBufIndex);
                if (image != null) {
                    if (null!= player){
                        ((CWPlayer)player).saveCapture = false;
                    }
                    saveFrame(image);
                }
                codec.releaseOutputBuffer(outputBufIndex, true);
            }
        }catch (IllegalStateException e) {
            e.printStackTrace();
            if (null!= player){
                ((CWPlayer)player).onCaptureResult(10944);
            }
        }
    }

    public final void saveFrame(Image image) {
        FileOutputStream os = null;
        byte[] data = null;
        boolean result = false;

        try {
            // The file is opened before conversion, so it is created or truncated even when
            // conversion yields nothing.
            os = new FileOutputStream(outputPath);
            data = convertToYuv(image, YUV420SP);
            if (data != null) {
                Rect rect = image.getCropRect();
                YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, rect.width(), rect.height(), null);
                result = yuvImage.compressToJpeg(new Rect(0, 0, rect.width(), rect.height()), 100, os);
            }

            if (null!= player){
                ((CWPlayer)player).saveCapture = false;
                // The callback gets error code 0 on success and on a failed or skipped
                // compression; only an IOException takes the 10945 path.
                if (null!= ((CWPlayer)player).captureCallback){
                    ((CWPlayer)player).captureCallback.onCaptured(result, ((CWPlayer)player).captureFilename, 0);
                }
            }
        }catch (IOException e) {
            e.printStackTrace();
            if (null!= player){
                ((CWPlayer)player).onCaptureResult(10945);
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * YUV420P puts the full U plane and then the full V plane after Y, while YUV420SP interleaves
     * V and U after Y as NV21 expects.
     */
    private static final int YUV420P = 1;
    private static final int YUV420SP = 2;

    /**
     * 将Image数据转换成YUV byte数组
     */
    @SuppressLint("WrongConstant")
    public final byte[] convertToYuv(Image image, int format) {
        byte[] result = null;
        Image.Plane planes[] = null;
        int outputFormat = 0;
        int channelOffset = 0;
        int bitsPerPixel = 0;
        int colorPlaneSize = 0;
        byte alignedRowData[] = null;
        int colorInnerColumnStride = 0;
        int numColorChannels = 0;
        Rect cropRect = null;
        int colorOuterColumnStride = 0;

        if (format != YUV420P && format != YUV420SP) {
            Log.e("CaptureManager","only support COLOR_FormatI420 " + "and COLOR_FormatNV21");
            return (byte[])result;
        }

        boolean canConvertToYuv = false;
        switch (image.getFormat()) {
            case ImageFormat.YUV_420_888:
            case ImageFormat.NV21:
            case ImageFormat.YV12:
                canConvertToYuv = true;
                break;
            default:
                break;
        }

        if (!canConvertToYuv) {
            Log.e("CaptureManager","can't convert Image to byte array, format " + image.getFormat());
            return (byte[])result;
        }

        cropRect = image.getCropRect();
        outputFormat = format;
        channelOffset = 0;
        numColorChannels = 1;
        // For YUV_420_888 this is 12, so a 640x480 crop gives 307200 luma bytes and a 460800-byte
        // result.
        bitsPerPixel = ImageFormat.getBitsPerPixel(image.getFormat());
        planes = image.getPlanes();
        colorPlaneSize = cropRect.width() * cropRect.height();
        result = new byte[bitsPerPixel * colorPlaneSize / 8];
        // This scratch row is sized to the luma row stride, the widest row, and strided rows are
        // read into it before sampling.
        alignedRowData = new byte[planes[0].getRowStride()];

        for (int i = 0; i < planes.length; i++) {
            switch (i) {
                case 0:
                    channelOffset = 0;
                    numColorChannels = 1;
                    break;
                case 1:
                    if (outputFormat == 1) {
                        channelOffset = colorPlaneSize;
                        numColorChannels = 1;
                    }
                    else if (outputFormat == 2) {
                        // For NV21, U fills odd bytes after Y (307201, 307203, ...) with step 2
                        // and V fills even bytes from 307200, giving VU order.
                        channelOffset = colorPlaneSize + 1;
                        numColorChannels = 2;
                    }
                    break;
                case 2:
                    if (outputFormat == 1) {
                        // For I420, V follows U, at 307200 * 1.25 = 384000 for a 640x480 crop.
                        channelOffset = (int) (colorPlaneSize * 1.25);
                        numColorChannels = 1;
                    }
                    else if (outputFormat == 2) {
                        channelOffset = colorPlaneSize;
                        numColorChannels = 2;
                    }
                    break;
                default:
                    break;
            }

            Image.Plane plane = planes[i];

            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();

            // Chroma planes are half size, so crop offsets are halved too, rounding down when odd.
            int w = (i == 0) ? cropRect.width() : cropRect.width() / 2;
            int h = (i == 0) ? cropRect.height() : cropRect.height() / 2;
            colorInnerColumnStride = (i == 0) ? cropRect.left : cropRect.left / 2;
            colorOuterColumnStride = (i == 0) ? cropRect.top : cropRect.top / 2;

            // This moves to the crop's first sample, e.g. top 2, left 4, rowStride 352,
            // pixelStride 2 gives 2*352 + 4*2 = 712.
            int bufferOffset = colorOuterColumnStride * rowStride + colorInnerColumnStride * pixelStride;
            ((Buffer) buffer).position(bufferOffset);

            for (int row = 0; row < h; row++) {
                int length = 0;
                if (pixelStride == 1 && numColorChannels == 1) {
                    buffer.get(result, channelOffset, w);
                    channelOffset += w;
                    length = w;
                } else {
                    // Reads only up to the last needed sample, e.g. w 320 with pixelStride 2 reads
                    // 639 bytes, so the final row stays inside the buffer.
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(alignedRowData, 0, length);

                    for (int col = 0; col < w; col++) {
                        result[channelOffset] = alignedRowData[col * pixelStride];
                        channelOffset += numColorChannels;
                    }
                }

                // Skips the rest of the stride to the next row, and the last row is not advanced
                // because the buffer may end there.
                if (row < h - 1) ((Buffer) buffer).position(buffer.position() + rowStride - length);
            }
        }

        return result;
    }
}
