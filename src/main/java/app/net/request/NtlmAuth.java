/*
 * Builds and parses the messages of an NTLM handshake in their binary little-endian layout and
 * encodes them as Base64 for the HTTP header. The caller sends a Type1Message, parses the server's
 * reply with Type2Message, and then passes that reply's challenge, flags, target name and target
 * information into a Type3Message. The Type3Message answers the challenge with NTLMv2 and LMv2
 * responses keyed by the MD4 hash of the password. The static helpers write and read 32-bit
 * integers and 8-byte security buffers, join byte arrays, and compute HMAC-MD5 and MD4. They keep
 * no state, so each message stands alone apart from its random client challenge.
 */
package app.net.request;

import android.util.Base64;

import app.util.Base64Codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The three NTLM handshake messages NetworkRequest2's authenticator exchanges: the negotiate
 * message, the server's challenge and the NTLMv2 authenticate message.
 */
public class NtlmAuth {

    /**
     * Bits of the 32-bit negotiate flags, combined with OR. Type3Message copies only the extended
     * session security, target info and 128 bits from the server's flags and sets the rest itself.
     */
    public static final int NEGOTIATE_UNICODE = 0x00000001;
    public static final int NEGOTIATE_OEM = 0x00000002;
    public static final int REQUEST_TARGET = 0x00000004;
    public static final int NEGOTIATE_NTLM = 0x00000200;
    public static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
    public static final int NEGOTIATE_EXTENDED_SESSION_SECURITY = 0x00080000;
    public static final int NEGOTIATE_TARGET_INFO = 0x00800000;
    public static final int NEGOTIATE_128 = 0x20000000;

    /**
     * The 8-byte signature, ending in a zero byte, that opens every message. Type2Message rejects
     * input that does not start with it.
     */
    public static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(Charset.forName("US-ASCII"));
    /**
     * The encoding of strings when the Unicode flag is in force. The password is always encoded
     * this way before hashing, whatever the flags say.
     */
    public static final Charset UNICODE = Charset.forName("UTF-16LE");

    /**
     * Negotiate message without domain and workstation fields.
     */
    public static class Type1Message {
        public final int flags = NEGOTIATE_UNICODE | NEGOTIATE_OEM | REQUEST_TARGET | NEGOTIATE_NTLM
                | NEGOTIATE_ALWAYS_SIGN | NEGOTIATE_EXTENDED_SESSION_SECURITY | NEGOTIATE_128;

        public Type1Message(String domain, String host) {
        }

        public String toBase64() {
            // Layout: signature at 0, message type 1 at 8, flags at 12, and the domain and
            // workstation buffer headers at 16 and 24, giving 32 bytes with no payload.
            byte[] message = new byte[32];
            System.arraycopy(SIGNATURE, 0, message, 0, 8);
            writeInt(message, 8, 1);
            writeInt(message, 12, flags);
            // empty domain and workstation buffers, both pointing at the end of the message
            writeBuffer(message, 16, 0, 32);
            writeBuffer(message, 24, 0, 32);
            return Base64Codec.encode(message);
        }
    }

    /**
     * The server's challenge, read from the Base64 text after "NTLM ".
     */
    public static class Type2Message {
        public final byte[] challenge = new byte[8];
        public final int flags;
        public final String targetName;
        public final byte[] targetInformation;

        public Type2Message(String message) {
            // Base64.decode throws IllegalArgumentException on malformed text. The check below
            // throws the same exception for data shorter than the 32-byte header, for a wrong
            // signature, and for a message type other than 2.
            byte[] data = Base64.decode(message.trim(), Base64.DEFAULT);
            if (data.length < 32 || !Arrays.equals(Arrays.copyOfRange(data, 0, 8), SIGNATURE) || readInt(data, 8) != 2) {
                throw new IllegalArgumentException("not an NTLM challenge");
            }
            // Challenge layout: target name buffer at 12, flags at 20, the 8-byte server challenge
            // at 24, and the target information buffer header at 40. That last header is read only
            // when the data is at least 48 bytes long, so that it exists.
            flags = readInt(data, 20);
            System.arraycopy(data, 24, challenge, 0, 8);
            byte[] target = readBuffer(data, 12);
            // The name is decoded as UTF-16LE or ASCII according to the server's own Unicode flag.
            // It is null when readBuffer finds the buffer empty or reaching past the data.
            targetName = target == null ? null : new String(target, (flags & NEGOTIATE_UNICODE) != 0 ? UNICODE : Charset.forName("US-ASCII"));
            targetInformation = data.length >= 48 ? readBuffer(data, 40) : null;
        }
    }

    /**
     * Authenticate message carrying the NTLMv2 and LMv2 responses to the server's challenge.
     */
    public static class Type3Message {
        public final byte[] message;

        public Type3Message(String domain, String host, String user, String password, byte[] challenge,
                            int type2Flags, String target, byte[] targetInformation) throws Exception {
            // An empty domain falls back to the target name the server sent. Null host, user and
            // password become empty strings, so the encoding and hashing below never meet null.
            if (domain == null || domain.length() == 0) domain = target != null ? target : "";
            if (host == null) host = "";
            if (user == null) user = "";
            if (password == null) password = "";

            byte[] clientChallenge = new byte[8];
            // A fresh random client challenge for each message, so two answers to the same server
            // challenge differ.
            new SecureRandom().nextBytes(clientChallenge);

            // The NT hash is MD4 over the UTF-16LE password. The NTLMv2 hash is HMAC-MD5 keyed
            // with it over the upper-cased user name followed by the domain. For example, user
            // "ab" and domain "X" give the text "ABX", which is 6 bytes in UTF-16LE.
            byte[] ntHash = md4(password.getBytes(UNICODE));
            byte[] ntlmv2Hash = hmacMd5(ntHash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(UNICODE));

            // blob: version, reserved, time in 100 ns since 1601, client challenge, target info
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            blob.write(new byte[]{1, 1, 0, 0, 0, 0, 0, 0});
            // Adding the constant moves Unix milliseconds to the epoch the blob comment names, and
            // multiplying by 10000 turns milliseconds into 100 ns units, so 1 ms becomes 10000.
            // The loop writes the 64-bit value least significant byte first.
            long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
            for (int i = 0; i < 8; i++) blob.write((int) (time >>> (8 * i)) & 0xff);
            blob.write(clientChallenge);
            // Four zero bytes before the target information and four after it. An absent target
            // information leaves just the eight zero bytes.
            blob.write(new byte[4]);
            if (targetInformation != null) blob.write(targetInformation);
            blob.write(new byte[4]);

            // The NT response is a 16-byte HMAC over the server challenge followed by the blob,
            // with the blob itself appended. Its length is 16 + 32 + the target information
            // length. The LM response is an HMAC over both challenges plus the client challenge,
            // always 24 bytes.
            byte[] ntResponse = concat(hmacMd5(ntlmv2Hash, concat(challenge, blob.toByteArray())), blob.toByteArray());
            byte[] lmResponse = concat(hmacMd5(ntlmv2Hash, concat(challenge, clientChallenge)), clientChallenge);

            // The charset of the names follows the server's Unicode flag. Domain and host are
            // upper-cased, while the user name is sent as given.
            boolean unicode = (type2Flags & NEGOTIATE_UNICODE) != 0;
            Charset charset = unicode ? UNICODE : Charset.forName("US-ASCII");
            byte[] domainBytes = domain.toUpperCase(Locale.ROOT).getBytes(charset);
            byte[] userBytes = user.getBytes(charset);
            byte[] hostBytes = host.toUpperCase(Locale.ROOT).getBytes(charset);

            // Unicode or OEM is chosen to match the charset above. The last three bits are set
            // only when the server offered them.
            int flags = (unicode ? NEGOTIATE_UNICODE : NEGOTIATE_OEM) | REQUEST_TARGET | NEGOTIATE_NTLM
                    | NEGOTIATE_ALWAYS_SIGN | (type2Flags & (NEGOTIATE_EXTENDED_SESSION_SECURITY | NEGOTIATE_TARGET_INFO | NEGOTIATE_128));

            // The header has the LM, NT, domain, user and workstation buffers at 12, 20, 28, 36
            // and 44, an empty session key at 52, and the flags at 60. The payload offsets add up
            // from 64 in the same order that concat joins the parts below, so the two orders must
            // stay in step. Without target information: LM at 64 (24 bytes), NT at 88 (48 bytes),
            // domain at 136.
            int offset = 64;
            byte[] header = new byte[64];
            System.arraycopy(SIGNATURE, 0, header, 0, 8);
            writeInt(header, 8, 3);
            writeBuffer(header, 12, lmResponse.length, offset);
            offset += lmResponse.length;
            writeBuffer(header, 20, ntResponse.length, offset);
            offset += ntResponse.length;
            writeBuffer(header, 28, domainBytes.length, offset);
            offset += domainBytes.length;
            writeBuffer(header, 36, userBytes.length, offset);
            offset += userBytes.length;
            writeBuffer(header, 44, hostBytes.length, offset);
            offset += hostBytes.length;
            writeBuffer(header, 52, 0, offset);
            writeInt(header, 60, flags);

            message = concat(header, lmResponse, ntResponse, domainBytes, userBytes, hostBytes);
        }

        public String toBase64() {
            return Base64Codec.encode(message);
        }
    }

    /**
     * Little-endian: 0x01020304 is stored as 04 03 02 01.
     */
    public static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) data[offset + i] = (byte) (value >>> (8 * i));
    }

    /**
     * The reverse of writeInt. Masking each byte with 0xff keeps a negative byte from
     * sign-extending into the higher bits.
     */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    /**
     * A security buffer: length, maximum length (both 16 bit) and the payload offset.
     */
    public static void writeBuffer(byte[] data, int offset, int length, int payloadOffset) {
        // Length and maximum length are the same 16-bit value, so 300 is written as 2C 01 2C 01.
        // Bits above 16 are dropped.
        data[offset] = (byte) length;
        data[offset + 1] = (byte) (length >>> 8);
        data[offset + 2] = (byte) length;
        data[offset + 3] = (byte) (length >>> 8);
        writeInt(data, offset + 4, payloadOffset);
    }

    public static byte[] readBuffer(byte[] data, int offset) {
        // Only the first length field is read. An empty buffer, or one reaching past the data,
        // yields null rather than an exception.
        int length = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
        int start = readInt(data, offset + 4);
        if (length == 0 || start < 0 || start + length > data.length) return null;
        return Arrays.copyOfRange(data, start, start + length);
    }

    /**
     * The parts appear in the result in argument order. A null part throws.
     */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    public static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
        // Each call gets its own Mac, so calls share no state.
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    /**
     * MD4 (RFC 1320), which the NT password hash needs and the platform does not offer.
     */
    public static byte[] md4(byte[] input) {
        int messageLength = input.length;
        // Room for the message, the 0x80 byte and the 8-byte length, rounded up to 64-byte blocks.
        // 0 or 55 input bytes give 64, and 56 gives 128, because the length no longer fits after
        // the 0x80 byte.
        int padded = ((messageLength + 8) / 64 + 1) * 64;
        byte[] data = Arrays.copyOf(input, padded);
        data[messageLength] = (byte) 0x80;
        long bits = (long) messageLength * 8;
        // The message length in bits, least significant byte first, fills the last 8 bytes.
        // Copying with Arrays.copyOf has already zeroed the bytes in between.
        for (int i = 0; i < 8; i++) data[padded - 8 + i] = (byte) (bits >>> (8 * i));

        // The initial register values of RFC 1320.
        int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
        int[] x = new int[16];
        for (int block = 0; block < padded; block += 64) {
            for (int i = 0; i < 16; i++) x[i] = readInt(data, block + 4 * i);
            // Kept so the block's result can be added back onto them at the end.
            int aa = a, bb = b, cc = c, dd = d;
            int[] s1 = {3, 7, 11, 19};
            // Round one: f takes bits of c where b is set and of d elsewhere. Shifting a←d, d←c,
            // c←b, b←t rotates the register roles, so each step updates the register the standard
            // names next.
            for (int i = 0; i < 16; i++) {
                int f = (b & c) | (~b & d);
                int t = Integer.rotateLeft(a + f + x[i], s1[i % 4]);
                a = d; d = c; c = b; b = t;
            }
            int[] s2 = {3, 5, 9, 13};
            for (int i = 0; i < 16; i++) {
                // Round two visits the words column-wise: i = 0, 1, 2, 3, 4 gives k = 0, 4, 8, 12,
                // 1.
                int k = (i % 4) * 4 + i / 4;
                // The majority function: a bit is set where at least two of b, c and d have it
                // set. 0x5a827999 is round two's constant in RFC 1320.
                int g = (b & c) | (b & d) | (c & d);
                int t = Integer.rotateLeft(a + g + x[k] + 0x5a827999, s2[i % 4]);
                a = d; d = c; c = b; b = t;
            }
            int[] s3 = {3, 9, 11, 15};
            // Round three's word order and shifts, with 0x6ed9eba1 as its constant.
            int[] order = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
            for (int i = 0; i < 16; i++) {
                int h = b ^ c ^ d;
                int t = Integer.rotateLeft(a + h + x[order[i]] + 0x6ed9eba1, s3[i % 4]);
                a = d; d = c; c = b; b = t;
            }
            // int additions wrap modulo 2^32, as MD4 needs.
            a += aa; b += bb; c += cc; d += dd;
        }
        // The digest is a, b, c, d, each little-endian: 16 bytes.
        byte[] digest = new byte[16];
        writeInt(digest, 0, a);
        writeInt(digest, 4, b);
        writeInt(digest, 8, c);
        writeInt(digest, 12, d);
        return digest;
    }
}
