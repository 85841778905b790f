package app.data.mapping;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import no.dalletro.application.AppLog;
import no.dalletro.mobileticket.data.model.Ticket;

/**
 * Helpers for storing RSA keys, RSA and AES decryption, and hex digests. Each key file holds two
 * serialized BigIntegers, modulus then exponent. The files live in the app-private "assets"
 * directory returned by Context.getDir.
 */
public class CryptoUtil {
    /**
     * Key generation for the mobile client.
     */
    public static class KeyInitTask extends AsyncTask<Void, Void, Void> {
        Context context;


        public KeyInitTask(Context context) {
            this.context = context;
        }

        /**
         * Every failure is only logged and null is returned either way, so the task gives no sign
         * of whether the key files were written.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                CryptoUtil.createAndStoreKeys(context);
            } catch (NoSuchAlgorithmException e) {
                AppLog.logException(e);
            } catch (InvalidKeySpecException e) {
                AppLog.logException(e);
            } catch (IOException e) {
                AppLog.logException(e);
            }

            return null;
        }
    }

    /**
     * Generates and stores private and public keys.
     *
     * @param context
     * @return the generated public key
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws IOException
     */
    private static PublicKey createAndStoreKeys(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        // Each run makes a new 2048-bit pair and overwrites both files. Data encrypted to an
        // earlier public key can then no longer be decrypted.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        KeyPair key = keyGen.generateKeyPair();

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec publicKeySpec = keyFactory.getKeySpec(key.getPublic(), RSAPublicKeySpec.class);
        // Only the modulus and private exponent are kept, so the private key is later rebuilt
        // without CRT parameters.
        RSAPrivateKeySpec privateKeySpec = keyFactory.getKeySpec(key.getPrivate(), RSAPrivateKeySpec.class);

        // The two files are written one after the other. If the second save throws, public.key is
        // already new while private.key is not.
        saveKey(context, "public.key", publicKeySpec.getModulus(), publicKeySpec.getPublicExponent());
        saveKey(context, "private.key", privateKeySpec.getModulus(), privateKeySpec.getPrivateExponent());

        return key.getPublic();
    }

    /**
     * Returns null while no public.key exists, e.g. before KeyInitTask has run.
     */
    public static String getPublicKeyPem(Context context) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // File(dir, "/public.key") resolves to the same file saveKey wrote as "public.key"; the
        // leading slash does not make the path absolute.
        PublicKey publicKey = loadPublicKey(context, "/" + "public.key");
        String pem = null;
        if(publicKey != null) {
            pem = toPem(publicKey);
        }

        return pem;
    }


    /**
     * Stores a public/private key
     * @param context
     * @param filename
     * @param modulus
     * @param exponent
     * @throws IOException
     */
    private static void saveKey(Context context, String filename, BigInteger modulus, BigInteger exponent) throws IOException {
        File f = new File(context.getDir("assets", Context.MODE_PRIVATE), filename);

        // The order written here, modulus then exponent, is the order both loaders read back.
        ObjectOutputStream os = new ObjectOutputStream( new BufferedOutputStream(new FileOutputStream(f)));

        try {
            os.writeObject(modulus);
            os.writeObject(exponent);
        } catch (Exception e) {
            // Any failure while writing surfaces as IOException, and the stream is closed either
            // way.
            throw new IOException("Unexpected error", e);
        } finally {
            os.close();
        }
    }

    /**
     * Decrypts string with the stored private key, given encrypted base64 string from server.
     * @param context
     * @param base64Str the base64 encoded string received from the server
     * @return the decrypted text
     * @throws IOException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String decryptRsa(Context context, String base64Str) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String cleartext;

        // Flag 0 is Base64.DEFAULT, which accepts line breaks. Malformed input throws
        // IllegalArgumentException.
        byte[] ciphertext = Base64.decode(base64Str, 0);
        PrivateKey key = loadPrivateKey(context, "/" + "private.key");
        // Needs the "BC" provider. With a 2048-bit key the ciphertext is 256 bytes, and PKCS#1
        // v1.5 padding leaves room for at most 256 − 11 = 245 plaintext bytes.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] result = cipher.doFinal(ciphertext);
        cleartext = new String(result, StandardCharsets.UTF_8);

        return cleartext;
    }

    /**
     * Load the private key from local storage
     * @param context
     * @param filename
     * @return the key, or null if the file does not exist
     * @throws IOException
     */
    private static PrivateKey loadPrivateKey(Context context, String filename) throws IOException {
        File f = new File(context.getDir("assets", Context.MODE_PRIVATE), filename);
        if (!f.exists()) { return null; }

        FileInputStream in = new FileInputStream(f);
        ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(in));

        try {
            // The read order must match saveKey. Read, cast and key-spec failures are rethrown as
            // an unchecked RuntimeException, not as the declared IOException.
            BigInteger m = (BigInteger) oin.readObject();
            BigInteger e = (BigInteger) oin.readObject();
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(m,e);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PrivateKey pk = fact.generatePrivate(keySpec);

            return pk;
        }
        catch (Exception e) {
            throw new RuntimeException("Spurious serialisation error", e);
        } finally {
            oin.close();
        }
    }

    /**
     * Load the public key from local storage
     * @param context
     * @param filename
     * @return the key, or null if the file does not exist
     * @throws IOException
     */
    private static PublicKey loadPublicKey(Context context, String filename) throws IOException {
        File f = new File(context.getDir("assets", Context.MODE_PRIVATE), filename);
        if (!f.exists()) { return null; }

        FileInputStream in = new FileInputStream(f);
        ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(in));

        try {
            BigInteger m = (BigInteger) oin.readObject();
            BigInteger e = (BigInteger) oin.readObject();
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m,e);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PublicKey pk = fact.generatePublic(keySpec);

            return pk;
        }
        catch (Exception e) {
            throw new RuntimeException("Spurious serialisation error", e);
        } finally {
            oin.close();
        }
    }

    /**
     * @param key key to convert
     * @return String containing pem formatted key
     * @throws IOException if an I/O error occurs
     */
    private static String toPem(PublicKey key) throws IOException {
        // Wraps the X.509 encoding from getEncoded in PEM armour with 64-character lines. A
        // 2048-bit RSA key encodes to 294 bytes, which is 392 Base64 characters: six full lines
        // and one line of 8.
        StringWriter writer = new StringWriter();
        BufferedWriter bw = new BufferedWriter(writer);

        final byte[] rawData = key.getEncoded();

        // NO_WRAP leaves the loop below as the only place that decides where lines break.
        byte[] encodedData = Base64.encode(rawData, Base64.NO_WRAP);

        final char[] encodedChars = new char[64];

        // PEM line header
        final String header = "-----BEGIN " + "PUBLIC KEY" + "-----";
        bw.write(header);
        bw.newLine();

        int i = 0;
        int count = 0;

        // Each pass copies up to 64 characters. On the last pass count holds the shorter
        // remainder, and i then moves past the end, which ends the loop.
        while (i < encodedData.length) {
            for (count = 0; (count != encodedChars.length && (i + count) < encodedData.length); ++count) {
                encodedChars[count] = (char) encodedData[i + count];
            }

            // write that line of characters
            bw.write(encodedChars, 0, count);
            bw.newLine();

            // advance the offset by one line
            i += encodedChars.length;
        }

        // last line is the PEM footer
        final String footer = "-----END " + "PUBLIC KEY" + "-----";
        bw.write(footer);
        bw.newLine();

        // Closing flushes the BufferedWriter into the StringWriter. Reading the writer before this
        // could miss the buffered tail.
        bw.close();

        return writer.toString();
    }

    /**
     * The key string's bytes are the AES key, so they must number 16, 24 or 32 or init throws
     * InvalidKeyException. The IV depends only on the key, so the encrypting side has to derive it
     * the same way.
     */
    public static String decryptAes(String encData, String key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // SHA-1 hex is 40 ASCII characters, so the 16-byte copy below never pads.
        String iv = hash(key, 0);
        byte[] ivByte = Arrays.copyOfRange(iv.getBytes(StandardCharsets.UTF_8), 0, 16); // IV is the first 16 characters of the hex SHA-1 hash of the key
        byte[] decodedData = Base64.decode(encData, Base64.DEFAULT); //decode Base64

        //setup cipher
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        SecretKeySpec keyS = new SecretKeySpec(key.getBytes(), "AES");
        cipher.init(Cipher.DECRYPT_MODE, keyS, new IvParameterSpec(ivByte));

        //decrypt the data and return the value
        byte[] decryptedBytes = cipher.doFinal(decodedData);
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Creates a ticket checksum.
     * @param ticket
     * @return the hex encoded SHA-256 checksum, or "TICKET WAS NULL" if the ticket is null or hashing fails
     */
    public static String createTicketChecksum(Ticket ticket) {

        // The checksum input is ws_id_creation_[from_to_]product_user_ws_id. E.g. ws_id 12, stops
        // 3 and 7, product 5 and user 9 give "12_<creation>_3_7_5_9_12". Changing the order or the
        // separators changes every checksum.
        String data = null;

        if(ticket != null) {
            data = "";
            String ticketWsId = ticket.ws_id + "_";
            String creation = ticket.creation + "_";

            data += ticketWsId;
            data += creation;



            // Add 'from' bus stop -> 'to' bus stop
            if(ticket.from_bus_stop_ws_id > 0 && ticket.to_bus_stop_ws_id > 0) {
                // The stop pair is included only when both ids are positive; otherwise the whole
                // segment is left out.
                String from = ticket.from_bus_stop_ws_id + "_";
                String to = ticket.to_bus_stop_ws_id + "_";

                data += from + to;
            }
            // end add from -> to

            String productId = ticket.product_id + "_";
            String userId = ticket.user_id + "_";
            String tipuxId = String.valueOf(ticket.ws_id);

            data += productId + userId + tipuxId;

            // data always holds at least the separators at this point, so this check always
            // passes.
            if(!data.isEmpty()) {
                try {
                    return hash(data, 1);
                } catch (NoSuchAlgorithmException e) {
                    String error = "createTicketChecksum: NoSuchAlgorithmException " + Log.getStackTraceString(e);
                }
            }
        }

        return "TICKET WAS NULL";
    }
    /**
     * Create hash of string.
     * @param plaintext
     * @param algorithm - 1: SHA-256, otherwise SHA-1
     * @return Java hex string representation of hash.
     * @throws NoSuchAlgorithmException
     */
    public static String hash(String plaintext, int algorithm) throws NoSuchAlgorithmException {
        MessageDigest m;

        // 1 selects SHA-256; every other value, including 0, selects SHA-1.
        switch (algorithm) {
            case 1:
                m = MessageDigest.getInstance("SHA-256");
                break;
            default:
                m = MessageDigest.getInstance("SHA-1");
                break;
        }

        m.update(plaintext.getBytes());
        byte[] digest = m.digest();

        // The result is lowercase hex: 64 characters for SHA-256, 40 for SHA-1.
        String hex = toHex(digest);

        return hex;
    }

    /**
     * @param md5 String
     * @return md5 hashed string
     */
    public static final String md5(final String md5) {
        try {
            // Returns 32 lowercase hex characters, or "" only when MD5 is unavailable.
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            md.update(md5.getBytes());
            byte[] byteData = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aByteData : byteData) {
                String hex = Integer.toHexString(0xFF & aByteData);
                // Pads single-digit bytes, e.g. 0x0a becomes "0a" instead of "a".
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    static String toHex(byte[] digest) {
        // BigInteger(1, …) reads the digest as unsigned, and the width digest.length*2 keeps
        // leading zero bytes. A 20-byte digest gives "%040x", which is 40 characters.
        return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
    }
}
