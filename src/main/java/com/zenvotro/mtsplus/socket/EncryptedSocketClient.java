/*
 * Bridges a TCP connection and a Cordova WebView in both directions. onStreamReady reads frames
 * from the socket, length-checks them, optionally decrypts them with a KSClient and
 * LZO-decompresses them, reassembles split ones, and hands them to JavaScript as Base64 through
 * SocketManager.onReceived. sendBase64 takes Base64 frames from the page, optionally compresses
 * then encrypts the payload, and writes them to the socket. Each frame starts with six ASCII
 * digits counting the bytes after them, then a type byte at index 6 and '1' flags for compression
 * and encryption at indices 7 and 8. The type byte picks the header length and payload offset.
 * Receiving runs on the SocketThread thread and sending on the caller's; the shared cipher is
 * reached through synchronized encrypt and decrypt.
 */
package com.zenvotro.mtsplus.socket;

import android.util.Base64;

import com.selvetra.ks.KSClient;
import com.selvetra.ks.KSException;

import java.io.IOException;

import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.LzoDecompressor1x;
import org.anarres.lzo.lzo_uintp;
import org.apache.cordova.LOG;
import org.apache.cordova.plugin.SocketPlugin;

public class EncryptedSocketClient extends SocketThread {

    private SocketPlugin plugin = null;
    private int clientId = 0;

    // onStreamReady() 함수
    private PacketBuffer textBuffer = new PacketBuffer("euc-kr");

    // sendBase64() 함수
    private PacketBuffer sendHeaderBuffer = new PacketBuffer("euc-kr");

    // onStreamReady() 분할 패킷 조합
    private PacketBuffer reassemblyBuffer = new PacketBuffer(133120, "euc-kr");

    // 데이터 처리시 블럭 버퍼
    private byte[] decodeBuffer = new byte[133120];
    /**
     * Holds the compressed payload in the compress-and-encrypt send path before it is copied into
     * the array passed to encrypt.
     */
    private byte[] compressBuffer = new byte[133120];
    /**
     * The assembled outgoing frame for every send path except plain frames, which are written
     * straight from the decoded array.
     */
    private byte[] outputBuffer = new byte[133120];

    // LZO
    private LzoCompressor compressor = null;
    /**
     * Output-length holders filled by compress and decompress. Each direction uses only its own,
     * so the receive thread and a sending thread never share one.
     */
    private lzo_uintp compressedSize = null;

    private lzo_uintp decompressedSize = null;
    private LzoDecompressor1x decompressor = null;

    // 키 교환 작업
    private KSClient cipher = null;



    public EncryptedSocketClient(SocketPlugin plugin, int clientId) {

        // The inherited receive buffer matches the fixed 133120-byte arrays, so a frame whose
        // declared length exceeds it ends reception.
        super(133120);

        this.plugin = plugin;
        this.clientId = clientId;

        compressor = new LzoCompressor1x_1();
        decompressor = new LzoDecompressor1x();

        compressedSize = new lzo_uintp();
        decompressedSize = new lzo_uintp();

        cipher = new KSClient();
    }

    /**
     * Socket 닫힘 이벤트
     */
    @Override
    protected void onClosed() {

        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~ onClosed");
        plugin.webView.sendJavascript(
                "SocketManager.onClosed(" + clientId + ");"
        );
    }

    /**
     * 소켓 연결 성공/실패
     */
    @Override
    protected void onConnected(boolean isSuccess) {

        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~ onConnected : " + isSuccess);
        plugin.webView.sendJavascript(
                "SocketManager.onConnected(" + clientId + ", " + isSuccess + ");"
        );
    }

    /**
     * 서버 -> 웹
     * 1. 데이터 헤더 수신
     * 2. 데이터 복호화 (필요시 압축도 처리)
     * 3. Base64 Encoding
     * 4. 웹뷰 전송
     */
    @Override
    protected void onStreamReady() {

        byte kind = 0x00;                // part 구분
        boolean isCompress = false;        // 압축 여부
        boolean isEncrypt = false;        // 암호화 여부
        int recvLen = 0;                // 수신 길이

        try {

            while (true) {

                byte[] buffer = this.buffer;    	// 데이터 수신 버퍼

                // A frame needs at least these 12 bytes: the six length digits plus the type and
                // flag bytes. End of stream here or at any break below leaves the loop, which ends
                // in the IOException the catch swallows.
                if (readFully(buffer, 0, 12) < 0)
                    break;

                // textBuffer wraps the receive buffer itself, so its writeIntPadded calls below
                // rewrite the frame's own length digits in place.
                textBuffer.setBuffer(buffer);
                // The six digits count the bytes after them, so +6 gives the whole frame size:
                // '000100' gives 106. A malformed field reads as 0, giving 6, which the check
                // below rejects.
                recvLen = textBuffer.readInt(0, 6) + 6;
                if (recvLen <= 12 || recvLen > buffer.length)
                    break;

                if (readFully(buffer, 12, recvLen - 12) < 0)
                    break;

                // 'R' frames are taken as plain whatever bytes 7 and 8 hold.
                if (buffer[6] == 'R') {
                    isEncrypt = false;
                    isCompress = false;
                } else {
                    isCompress = (buffer[7] == '1');
                    isEncrypt = (buffer[8] == '1');
                }

                // 'I' 패킷은 37번째 바이트가 분할 수신 구분값
                if (buffer[6] == 'I')
                    kind = buffer[37];
                else
                    kind = 0;


                // Ciphertext starts right after the header. Once decrypted, the bytes up to the
                // payload offset stay uncompressed and the rest is LZO data. For a 'B' frame
                // (header 20, offset 69), the first 49 decrypted bytes are copied back after the
                // header and the rest is decompressed into the buffer at 69. For other types,
                // header and offset are both 40, so payloadLen is 0 and everything decrypted is
                // decompressed.
                if (isEncrypt && isCompress) {
                    int headerLen = getHeaderLength(buffer[6]);
                    int payloadOff = getPayloadOffset(buffer[6]);
                    int payloadLen = payloadOff - headerLen;
                    int encryptedPayloadLen = recvLen - headerLen;

                    byte[] temp = new byte[encryptedPayloadLen];
                    System.arraycopy(buffer, headerLen, temp, 0, encryptedPayloadLen);

                    byte[] decryptData = decrypt(temp);
                    if (buffer[6] == 'B') {
                        System.arraycopy(decryptData, 0, buffer, headerLen, payloadLen);
                    }
                    // The decompressed size sets the new frame length, and the length digits are
                    // rewritten so the frame passed on describes its plain content.
                    decompressor.decompress(decryptData, payloadLen,
                            decryptData.length - payloadLen,
                            buffer, payloadOff, decompressedSize);

                    // 버퍼 6byte
                    recvLen = payloadOff + decompressedSize.value;
                    textBuffer.writeIntPadded(0, 6, (recvLen - 6));


                } else if (isEncrypt) {
                    // Plaintext replaces the ciphertext after the header, and the length digits
                    // are rewritten because plaintext and ciphertext lengths can differ.
                    int headerLen = getHeaderLength(buffer[6]);
                    byte[] dst = new byte[recvLen - headerLen];
                    System.arraycopy(buffer, headerLen, dst, 0, dst.length);
                    dst = decrypt(dst);
                    System.arraycopy(dst, 0, buffer, headerLen, dst.length);
                    recvLen = headerLen + dst.length;
                    textBuffer.writeIntPadded(0, 6, (recvLen - 6));
                } else if (isCompress) {
                    // Compressed-only frames keep every byte before the payload offset. The
                    // payload is decompressed into decodeBuffer first, because decompressing into
                    // the region it reads from would overwrite unread input.
                    int compressSize = getPayloadOffset(buffer[6]);
                    decompressor.decompress(buffer, compressSize,
                            (recvLen - compressSize),
                            decodeBuffer, 0, decompressedSize);

                    // A result that would not fit after the offset ends reception instead of being
                    // copied back.
                    if (decompressedSize.value < 0
                            || decompressedSize.value > buffer.length - compressSize)
                        break;

                    System.arraycopy(decodeBuffer, 0, buffer, compressSize,
                            decompressedSize.value);



                    // 버퍼 6byte
                    recvLen = compressSize + decompressedSize.value;
                    textBuffer.writeIntPadded(0, 6, (recvLen - 6));
                }


                // kind is non-zero only for 'I' frames. 1 starts a reassembly with the whole first
                // frame, 2 appends a middle part minus its first 60 bytes, and 3 appends the last
                // part and sends the combined frame. Any other value, including 0, is sent at
                // once.
                switch (kind) {
                    default: // 리얼

                        sendToWebView(buffer, recvLen);

                        break;
                    case 1:

                        // Writing at 0 resets the reassembly position to recvLen, dropping any
                        // unfinished earlier sequence.
                        reassemblyBuffer.writeBytesAt(0, recvLen, buffer, 0);

                        break;
                    case 2:

                        // A part that would overrun the reassembly array ends reception through
                        // the catch.
                        if (!fitsReassembly(recvLen))
                            throw new IOException();
                        reassemblyBuffer.writeBytes(recvLen - 60, buffer, 60);

                        break;
                    case 3:

                        if (!fitsReassembly(recvLen))
                            throw new IOException();
                        reassemblyBuffer.writeBytes(recvLen - 60, buffer, 60);
                        // The local buffer now points at reassemblyBuffer's array; the next pass
                        // resets it to this.buffer at the top of the loop.
                        buffer = reassemblyBuffer.getBuffer();                     // 조합된 buffer 로 교체
                        recvLen = reassemblyBuffer.getPosition();                    // 조합된 buffer의 position = 조합된 사이즈
                        // A first frame of 500 bytes plus a last part of 300 gives position 500 +
                        // 240 = 740, so the digits become 000734.
                        reassemblyBuffer.writeIntPadded(0, 6, (recvLen - 6));       // 헤더의 사이즈를 조합된 사이즈로 수정
                        sendToWebView(buffer, recvLen);

                        break;
                }
            }

            // Reached only after a break. Throwing just routes to the catch, ending onStreamReady
            // so SocketThread.run closes the socket and calls onClosed.
            throw new IOException();

        } catch (Exception e) {
            // 수신 종료 또는 에러
            e.printStackTrace();
        }
    }

    private boolean fitsReassembly(int recvLen) {
        // Accepts the part after its first 60 bytes only if that length is non-negative and fits
        // in the space left. With position 740, up to 133120 - 740 = 132380 more bytes fit.
        int partLen = recvLen - 60;
        return partLen >= 0
                && partLen <= reassemblyBuffer.getBuffer().length - reassemblyBuffer.getPosition();
    }

    protected void sendToWebView(byte[] buffer, int size)
    {
        // NO_WRAP keeps the Base64 text on one line, so it can sit inside the single-quoted
        // JavaScript string.
        String encodedBase64Data = Base64.encodeToString(buffer, 0, size, Base64.NO_WRAP);

        plugin.webView.sendJavascript(
                "SocketManager.onReceived(" + clientId + ", '" + encodedBase64Data + "');"
        );
    }

    /**
     * Synchronized because decrypt runs on the receive thread and encrypt on senders' threads, and
     * both use the one cipher.
     */
    public synchronized byte[] decrypt(byte[] buffer) {
        return cipher.decrypt(buffer);
    }

    public synchronized byte[] encrypt(byte[] buffer) {
        return cipher.encrypt(buffer);
    }

    /**
     * Returns the cipher's first key-exchange message, or null when keyInit throws KSException.
     */
    public byte[] initKey() {
        try {
            return cipher.keyInit();
        } catch (KSException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the cipher's keyFinal result, or -101 when keyFinal throws KSException.
     */
    public int finishKey(byte buffer[])
    {
        try {
            return cipher.keyFinal(buffer);
        } catch (KSException e) {
        }
        return -101;
    }

    /**
     * 웹 -> 서버 (보내는 쪽)
     * 1. Base64 Decoding
     * 2. 데이터 압축
     * 3. 데이터 암호화
     * 4. 서버 전송
     */
    public boolean sendBase64(String base64String) {

        boolean isEncrypt = false;
        boolean isCompress = false;
        int headerLen = 0;
        int payloadLen = 0;

        // Without a socket, nothing is written and false is returned.
        if (!isConnected())
        {
            return false;
        }

        byte[] buffer = null;
        byte[] dst = null;
        int inSize = 0;

        // base64 디코딩
        dst = Base64.decode(base64String, Base64.NO_WRAP);
        int dstLen = dst.length;

        // The header buffer wraps the decoded array, so writeIntPadded below rewrites dst's own
        // length digits before the header is copied out.
        sendHeaderBuffer.setBuffer(dst);

        // The flags are read without a length check, so the decoded frame must hold at least 9
        // bytes.
        isCompress = (dst[7] == '1');
        isEncrypt = (dst[8] == '1');

        try {

            if (isCompress && isEncrypt) {

                // Mirrors the receive path. For a 'B' frame, the bytes from 20 to 69 stay
                // uncompressed, go in front of the compressed payload, and are encrypted with it.
                // For other types, header and offset are both 40, so only the compressed payload
                // is encrypted.
                int payloadOffset = getPayloadOffset(dst[6]);
                headerLen = getHeaderLength(dst[6]);

                inSize = dstLen - payloadOffset;
                compressor.compress(dst, payloadOffset,
                        inSize, compressBuffer, 0,
                        compressedSize);

                payloadLen = compressedSize.value;

                byte[] temp = new byte[(payloadOffset - headerLen) + payloadLen];
                if (dst[6] == 'B')
                    System.arraycopy(dst, headerLen, temp, 0, (payloadOffset - headerLen));

                System.arraycopy(compressBuffer, 0, temp, (payloadOffset - headerLen), payloadLen);

                buffer = encrypt(temp);

                // The header goes out unchanged except for its length digits, which become header
                // plus ciphertext minus 6.
                dstLen = headerLen + buffer.length;

                // 데이터 헤더(버퍼의 6 byte만 사용) 길이 만큼을 수정
                sendHeaderBuffer.writeIntPadded(0, 6, (dstLen - 6));

                System.arraycopy(dst, 0, outputBuffer, 0, headerLen);

                System.arraycopy(buffer, 0, outputBuffer, headerLen, buffer.length);

                output.write(outputBuffer, 0, dstLen);

            } else if (isEncrypt) {

                // Every byte after the header is encrypted as is.
                headerLen = getHeaderLength(dst[6]);
                dstLen -= headerLen;
                byte[] temp = new byte[dstLen];
                System.arraycopy(dst, headerLen, temp, 0, dstLen);

                buffer = encrypt(temp);

                dstLen = headerLen + buffer.length;

                // 데이터 헤더(버퍼의 6 byte만 사용) 길이 만큼을 수정
                sendHeaderBuffer.writeIntPadded(0, 6, (dstLen - 6));

                // 전송헤더를 실제 전송 버퍼에 복사
                System.arraycopy(dst, 0, outputBuffer, 0, headerLen);

                // 암호화 데이터를 실제 전송 버퍼에 복사
                System.arraycopy(buffer, 0, outputBuffer, headerLen, buffer.length);

                // 서버로 전송
                output.write(outputBuffer, 0, dstLen);


            } else if (isCompress) {

                // Compresses straight into outputBuffer at the payload offset, then copies the
                // untouched prefix, with its updated length digits, in front of it.
                int off = getPayloadOffset(dst[6]);

                compressor.compress(dst, off, (dstLen - off),
                    outputBuffer, off, compressedSize);

                payloadLen = compressedSize.value;

                LOG.i("TEST", "inSize : " + (dstLen - off) + " / outSize : " + payloadLen);

                dstLen = off + payloadLen;

                // 데이터 헤더(버퍼의 6 byte만 사용) 길이 만큼을 수정
                sendHeaderBuffer.writeIntPadded(0, 6, (dstLen - 6));

                System.arraycopy(dst, 0, outputBuffer, 0, off);

                output.write(outputBuffer, 0, dstLen);

            } else {

                // Plain frames go out exactly as decoded, length digits untouched.
                output.write(dst);
            }

            return true;

        } catch (IOException e) {
            // Both failure paths fall through to return false.
            System.out.println("################## requestSend IOException ################");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 패킷 구분값에 따라 헤더길이 다름
     */
    public int getHeaderLength(byte c) {
        // 20 for 'B' and 'E', and 40 for every other type byte, 'R' and 'I' included.
        if (c == 'B' || c == 'E')
            return 20;
        else
            return 40;
    }

    /**
     * First byte that compression covers: 69 for 'B' and 'E', else 40, which equals the header
     * length for those types.
     */
    public int getPayloadOffset(byte c) {
        if (c == 'B' || c == 'E')
            return 69;
        else
            return 40;
    }


    public int getClientId() {
        return clientId;
    }

}
