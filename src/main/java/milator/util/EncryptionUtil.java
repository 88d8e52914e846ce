/*
 * Encrypts and decrypts data with DES (ECB mode, PKCS5 padding) and with a repeating-key XOR, all
 * as static helpers. Their only shared state is the two key arrays and the debug flag. The
 * byte-array encrypt and decrypt reverse each other for the same 8-byte key, and the stream
 * decrypt reads its whole input through a CipherInputStream into memory. The XOR pair uses the
 * same key positions, so encryptXor output passed to decryptXor with the same key length gives
 * back the input.
 */
package milator.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handle all the encryption and decryption.
 */
public class EncryptionUtil {
	
	// 8-byte DES key
	public static final byte[] encryptionKey = new byte[]{ 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00
	}; 
	// XOR key
	public static final byte[] xorEncryptionKey = new byte[]{ 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00
	};
	/**
	 * Only the byte-array decrypt checks this flag, and when it is set that method returns its
	 * input unchanged; encrypt and the stream and XOR paths ignore it.
	 */
	public static boolean NO_ENCRYPTION_FOR_DEBUG = false; // NEVER CHECKIN WITH true VALUE!!

	/**
	 * Fails with IllegalBlockSizeException when the input length is not a multiple of 8, and with
	 * BadPaddingException when the last block's padding is invalid; DES needs at least 8 key
	 * bytes.
	 */
	public static byte[] decrypt(byte[] key, byte [] values) throws IOException, IllegalBlockSizeException, BadPaddingException, 
			IllegalStateException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {
		if (NO_ENCRYPTION_FOR_DEBUG) {
			System.out.println("hbist: NOT DECRYPTING RETURNING DATA");
			return values;
		}
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key,"DES"));
		return cipher.doFinal(values);
	}
	
	/**
	 * PKCS5 always adds 1 to 8 bytes of padding, so a 10-byte input gives 16 bytes and a 16-byte
	 * input gives 24.
	 */
	public static byte[] encrypt(byte[] key, byte [] values) throws IOException, IllegalBlockSizeException, BadPaddingException, 
			IllegalStateException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key,"DES"));
		return cipher.doFinal(values);
		
	}
	
	/**
	 * The key argument only sets the cycle length while the bytes are XORed with xorEncryptionKey,
	 * so key must not be longer than that 8-byte array.
	 */
	public static byte[] decryptXor(byte[] key, InputStream is, int totalLength) throws IOException {
		int blockSize = 100, bytesRead;
		byte[] values = new byte[blockSize];
		ByteArrayOutputStream bos;
		
		// totalLength is only a starting buffer size; zero or a negative value uses the default
		// size, and the stream is read to its end either way.
		if (totalLength > 0) 
		{
			System.out.println("hbist:"+totalLength);
			bos = new ByteArrayOutputStream(totalLength); // Pre-allocate to avoid growing the array
		} else {
			bos = new ByteArrayOutputStream();
		}

		while((bytesRead = is.read(values,0,blockSize)) >= 0) {
			for (int i = 0; i < bytesRead; i++) {
				values[i] ^= 0;
			}
			bos.write(values,0,bytesRead);
		}
		byte[] decryptedBytes = bos.toByteArray();
		
		// With an 8-byte key, output byte 10 is XORed with xorEncryptionKey[2].
		for (int i = 0, len = decryptedBytes.length, xorLen = key.length; i < len; i++) {
			decryptedBytes[i] ^= xorEncryptionKey[i%xorLen];
		}
		
		return decryptedBytes;
	}
	
	/**
	 * Reads the stream to its end but never closes it, so the caller still owns is.
	 */
	public static byte[] decrypt(byte[] key, InputStream is, int totalLength) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipher;
		ByteArrayOutputStream bos; 
		
		cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key,"DES"));
		is = new CipherInputStream(is,cipher);
		
		if (totalLength > 0) 
		{
			bos = new ByteArrayOutputStream(totalLength); // Pre-allocate to avoid growing the array
		} else {
			bos = new ByteArrayOutputStream();
		}

		byte[] values = new byte[256];
		int readInBytes;
		while (true) {
			readInBytes = is.read(values);
			if (-1 == readInBytes)
				break;
			bos.write(values, 0, readInBytes);
		}
		
		return bos.toByteArray();
	}
	
	/**
	 * Returns a new array the same length as byteArray and leaves the input unchanged; position i
	 * uses xorEncryptionKey[i % key.length], the same position decryptXor uses.
	 */
	public static byte[] encryptXor(byte[] key, byte[] byteArray) {
		
		byte[] encryptedBytes = new byte[byteArray.length];

		for (int i = 0, len = encryptedBytes.length, xorLen = key.length; i < len; i++) {
			encryptedBytes[i] = (byte)(byteArray[i] ^ xorEncryptionKey[i%xorLen]);
		}
		
		return encryptedBytes;
	}

}
