/*
 * The streamer's sending threads: kind 0 sends each encoder output buffer as a video packet, kind 1
 * sends the microphone's PCM as audio packets. A packet is big-endian: 1 byte kind (0 video,
 * 1 audio), 8 bytes presentation time in microseconds, 4 bytes flags, 4 bytes payload length, then
 * the payload. Both run until the streamer closes.
 */
package app.usb;

import android.media.AudioRecord;
import android.media.MediaCodec;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class StreamWorker implements Runnable {
    public final UsbCameraStreamer streamer;
    public final int kind;

    public StreamWorker(UsbCameraStreamer streamer, int kind) {
        this.streamer = streamer;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            switch (kind) {
                case 0:
                    sendVideo();
                    break;
                default:
                    sendAudio();
                    break;
            }
        } catch (IOException | RuntimeException e) {
            // After close() the encoder and the socket fail on purpose; reportFailure ignores that.
            streamer.reportFailure(kind == 0 ? "video_stream_failed" : "audio_stream_failed",
                    (kind == 0 ? "Video" : "Audio") + " could not be sent to the computer: " + e.getMessage());
        }
    }

    private void sendVideo() throws IOException {
        MediaCodec encoder = streamer.videoEncoder;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] payload = new byte[0];
        while (!streamer.closed.get()) {
            int index = encoder.dequeueOutputBuffer(info, 10_000);
            if (index < 0) {
                continue;
            }
            ByteBuffer buffer = encoder.getOutputBuffer(index);
            if (payload.length < info.size) {
                payload = new byte[info.size];
            }
            buffer.position(info.offset);
            buffer.get(payload, 0, info.size);
            encoder.releaseOutputBuffer(index, false);
            writePacket(0, info.presentationTimeUs, info.flags, payload, info.size);
        }
    }

    private void sendAudio() throws IOException {
        AudioRecord record = streamer.audioRecord;
        // 20 ms of 48 kHz mono 16-bit audio.
        byte[] chunk = new byte[1920];
        while (!streamer.closed.get()) {
            int read = record.read(chunk, 0, chunk.length);
            if (read < 0) {
                throw new IOException("The microphone stopped with error " + read + ".");
            }
            if (read > 0) {
                writePacket(1, System.nanoTime() / 1000, 0, chunk, read);
            }
        }
    }

    private void writePacket(int packetKind, long presentationTimeUs, int flags, byte[] payload, int length)
            throws IOException {
        DataOutputStream out = streamer.socketOutput;
        synchronized (out) {
            out.writeByte(packetKind);
            out.writeLong(presentationTimeUs);
            out.writeInt(flags);
            out.writeInt(length);
            out.write(payload, 0, length);
            out.flush();
        }
    }
}
