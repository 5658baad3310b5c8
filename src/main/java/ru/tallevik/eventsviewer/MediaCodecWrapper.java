/*
 * Decodes a compressed video stream with an Android MediaCodec in asynchronous mode and renders
 * each frame to the Surface given at configuration. fromVideoFormat creates and configures the
 * decoder and wraps it; the constructor starts a render thread and a HandlerThread on which the
 * codec callbacks run. writeSample queues compressed frames and starts the codec once more than 20
 * are waiting. Each input callback takes one frame from that queue, and each output callback
 * passes the buffer index to the render thread through a second queue. mRunning gates both
 * callbacks, and stopAndRelease ends both threads before stopping and releasing the codec.
 */
package ru.tallevik.eventsviewer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaCodecWrapper
{
    public static interface OutputFormatChangedListener
    {
        void onOutputFormatChanged(MediaCodecWrapper sender, MediaFormat format);
    }

    public static class CompressedFrame
    {
        /**
         * Holds the sample as the caller wrote it; the input callback flips it, so its position
         * must mark the end of the data when it is queued.
         */
        public ByteBuffer mBuffer;
        public long mTimestamp;
    }

    public static class DecodedFrame
    {
        public int mIndex;
        public MediaCodec.BufferInfo mInfo;
    }

    private MediaCodec mDecoder;
    private OutputFormatChangedListener mOutputFormatChangedListener = null;
    private volatile boolean mRunning;
    /**
     * Timestamp of the last distinct sample in microseconds, -1 until the first sample arrives.
     */
    private long mPrevTimestamp;
    private CumulativeMovingAverage mMovingAverage;
    private BlockingQueue<CompressedFrame> mInputBuffers;
    private BlockingQueue<DecodedFrame> mAvailableOutputBuffers;
    private volatile boolean mRender;

    private Thread mRenderThread;

    private HandlerThread mHandlerThread;


    /**
     * Running mean of the gaps between sample timestamps, in milliseconds; both methods are
     * synchronized so readers on other threads see count and average updated together.
     */
    private static class CumulativeMovingAverage
    {
        long count = 0;
        double average = 0.0;

        public synchronized double add(double value)
        {
            // Incremental mean: adding 40 then 20 gives 40 after the first call and 40 + (20 - 40)
            // / 2 = 30 after the second.
            return average += (value - average) / ++count;
        }

        public synchronized double getAverage()
        {
            return average;
        }
    }

    private MediaCodecWrapper(MediaCodec codec)
    {
        mDecoder = codec;
        mRunning = false;
        mPrevTimestamp = -1;
        mMovingAverage = new CumulativeMovingAverage();
        mInputBuffers = new LinkedBlockingQueue<>();
        mAvailableOutputBuffers = new LinkedBlockingQueue<>();
        mRender = true;
        // Renders each decoded frame to the surface as soon as it is available
        mRenderThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (mRender)
                    {
                        // take() blocks until an output callback supplies an index; the interrupt
                        // from stopAndRelease ends that wait, and the loop exits through the
                        // catch.
                        DecodedFrame frame = mAvailableOutputBuffers.take();
                        // Passing true renders the buffer to the configured Surface and returns it
                        // to the codec.
                        mDecoder.releaseOutputBuffer(frame.mIndex, true);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        });
        mRenderThread.start();

        mHandlerThread = new HandlerThread("MyHandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        // Codec callbacks are posted to this handler, so they run one at a time on the
        // HandlerThread and never on the caller's thread.
        Handler handler = new Handler(looper);


        mDecoder.setCallback(new MediaCodec.Callback()
        {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index)
            {
                if (!mRunning) return;

                try
                {
                    // Blocks the handler thread until writeSample has queued a frame; callbacks
                    // queued behind this one wait meanwhile.
                    CompressedFrame frame = mInputBuffers.take();

                    // flip sets the limit to the bytes written and the position to zero, so
                    // remaining() is the sample size; calling through Buffer keeps these calls
                    // bound to the Buffer methods.
                    int size = ((Buffer) frame.mBuffer).flip().remaining();

                    ByteBuffer buffer = codec.getInputBuffer(index);
                    ((Buffer) buffer).clear();
                    buffer.put(frame.mBuffer);
                    // Flags are always 0, so no end-of-stream marker is ever sent to the codec.
                    codec.queueInputBuffer(index, 0, size, frame.mTimestamp, 0);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info)
            {
                try
                {
                    if (!mRunning) return;

                    DecodedFrame frame = new DecodedFrame();
                    frame.mIndex = index;
                    frame.mInfo = info;

                    mAvailableOutputBuffers.put(frame);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e)
            {
                // The output indices still queued for the render thread are no longer valid.
                mAvailableOutputBuffers.clear();
                // Only after a transient error is the codec still executing and can be flushed.
                // After any other it cannot go on; stopAndRelease releases it.
                if (!e.isTransient()) return;
                codec.flush();
                codec.start();
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format)
            {
                if (mOutputFormatChangedListener != null)
                    mOutputFormatChangedListener.onOutputFormatChanged(MediaCodecWrapper.this, format);
            }
        }, handler);
    }

    public void stopAndRelease()
    {
        // The render thread is joined before the codec is released, so it never calls
        // releaseOutputBuffer on a released codec.
        mRender = false;
        try
        {
            mRenderThread.interrupt();
            mRenderThread.join();
        }
        catch (InterruptedException e)
        {}

        if (mHandlerThread != null) {
            mHandlerThread.getLooper().quit();
            try
            {
                // quit() stops the looper only after the running callback returns; the interrupt
                // wakes an input callback blocked in take() so the join can finish.
                mHandlerThread.interrupt();
                mHandlerThread.join();
            }
            catch (InterruptedException e) {}
            mHandlerThread = null;
        }

        // Both threads have ended here, so no callback or render call races stop() and release().
        mRunning = false;
        mDecoder.stop();
        mDecoder.release();
        mDecoder = null;
        mInputBuffers.clear();
        mAvailableOutputBuffers.clear();
    }

    public OutputFormatChangedListener getOutputFormatChangedListener()
    {
        return mOutputFormatChangedListener;
    }

    public void setOutputFormatChangedListener(OutputFormatChangedListener outputFormatChangedListener)
    {
        mOutputFormatChangedListener = outputFormatChangedListener;
    }

    public static MediaCodecWrapper fromVideoFormat(final MediaFormat format, Surface surface)
            throws IOException
    {
        MediaCodecWrapper result = null;
        MediaCodec videoCodec = null;

        final String mimeType = format.getString(MediaFormat.KEY_MIME);
        // Returns null for a MIME type not containing "video/"; createDecoderByType throws
        // IOException when no decoder handles the type.
        if (mimeType.contains("video/"))
        {
            videoCodec = MediaCodec.createDecoderByType(mimeType);
            Log.i("CodecName", videoCodec .getName());
            try
            {
                videoCodec.configure(format, surface, null, 0);
            }
            catch (RuntimeException e)
            {
                // A rejected format leaves no codec holding decoder resources.
                videoCodec.release();
                throw e;
            }
        }

        if (videoCodec != null)
        {
            result = new MediaCodecWrapper(videoCodec);
        }

        return result;
    }

    public void writeSample(ByteBuffer byteBuf, long presentationTimeUs)
    {
        try
        {
            // Above 100 pending frames the sample is dropped silently; since the check precedes
            // put, the queue can reach 101 entries.
            if (mInputBuffers.size() > 100)
                return;

            CompressedFrame frame = new CompressedFrame();
            frame.mBuffer = byteBuf;
            frame.mTimestamp = presentationTimeUs;
            mInputBuffers.put(frame);

            if (mPrevTimestamp == -1)
                mPrevTimestamp = presentationTimeUs;
            // Repeated timestamps add no zero gap; samples at 0 and 40000 µs, for example, add
            // 40.0 ms to the average.
            if (mPrevTimestamp != presentationTimeUs)
            {
                mMovingAverage.add((presentationTimeUs - mPrevTimestamp) / 1000.);
                mPrevTimestamp = presentationTimeUs;
            }

            // Start decoding only once enough samples are buffered. mRunning is set first, because
            // the codec may call back before start() returns.
            if (!mRunning && mInputBuffers.size() > 20)
            {
                mRunning = true;
                mDecoder.start();
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
