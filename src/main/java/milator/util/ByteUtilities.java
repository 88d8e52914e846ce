package milator.util;

public class ByteUtilities {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private ByteUtilities() {
	}

	/** Two lower-case hex digits per byte, so {0x0f, (byte)0xa0} gives "0fa0". */
	public static String toHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			sb.append(HEX_DIGITS[b >> 4]);
			sb.append(HEX_DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}
}
