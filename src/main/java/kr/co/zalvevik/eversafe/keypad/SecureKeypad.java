package kr.co.zalvevik.eversafe.keypad;

import android.os.Handler;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import kr.co.zalvevik.eversafe.keypad.widget.ESKeypadException;

/**
 * Model of the secure keypad: the key array shown by the keypad views, the characters typed so far
 * and their encryption. Blank keys sit at random places among the character keys (Shuffle moves
 * them); on the numeric pads the digits are shuffled too. Each change is reported to the handler:
 * message 0 when the keys changed, 1 when the text changed.
 *
 * The key arrays follow the default layout managers' grids: L a character or blank key, S Shift,
 * B BackSpace, R Shuffle, T Toggle, P Space. Done and Cancel end their rows in the views and are
 * not part of the model.
 */
public class SecureKeypad {

	public enum KeypadType {
		Numeric, NumericLine, Numericpad, Qwerty
	}

	private static final int KEY_NULL = 0;
	private static final int KEY_BACKSPACE = 1;
	private static final int KEY_SHUFFLE = 2;
	private static final int KEY_SHIFT = 3;
	private static final int KEY_TOGGLE = 4;

	private static final int MESSAGE_LAYOUT_CHANGED = 0;
	private static final int MESSAGE_TEXT_CHANGED = 1;

	private static final String[] QWERTY = { "LLLLLLLLLLL", "LLLLLLLLLLL", "LLLLLLLLLLL", "LLLLLLLLSB", "TRP" };
	private static final String[] NUMERIC = { "LLLLLL", "LLLLLL", "LLRB" };
	private static final String[] NUMERICPAD = { "LLL", "LLL", "LLL", "RLB" };

	private static final String[] LETTER_ROWS = { "1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm" };
	private static final String[] SYMBOL_ROWS = { "!@#$%^&*()", "`-=\\[];',./", "~_+|{}:\"<>", "?" };
	private static final String DIGITS = "1234567890";

	private static final String SEED_TRANSFORMATION = "SEED/CBC/PKCS5Padding";
	private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private final KeypadType type;
	private final int maxLength;
	private final char[] text;
	private int length = 0;
	private final Key[][] keys;
	private boolean shifted = false;
	private boolean symbols = false;
	private byte[] seedKey = null;
	private PublicKey rsaKey = null;
	private Handler handler = null;
	private final SecureRandom random = new SecureRandom();

	public SecureKeypad(KeypadType type, int maxLength) {
		this.type = type;
		this.maxLength = maxLength;
		this.text = new char[Math.max(maxLength, 0)];
		String[] template = type == KeypadType.Qwerty ? QWERTY : type == KeypadType.Numericpad ? NUMERICPAD : NUMERIC;
		keys = new Key[template.length][];
		for (int row = 0; row < template.length; row++) {
			keys[row] = new Key[template[row].length()];
			for (int col = 0; col < keys[row].length; col++) {
				char cell = template[row].charAt(col);
				keys[row][col] = cell == 'P' ? new Key(KeyCodeMap.getKeyCode(' '), false) : new Key("LBRST".indexOf(cell), true);
			}
		}
		placeCharacters();
	}

	/** Puts the current page's characters on the L keys, with blanks at random places. */
	private void placeCharacters() {
		String[] groups;
		if (type != KeypadType.Qwerty) {
			groups = new String[] { DIGITS };
		} else if (symbols) {
			groups = SYMBOL_ROWS;
		} else {
			groups = LETTER_ROWS;
		}
		// Qwerty keeps one group per row; the numeric pads spread one group over all rows.
		for (int group = 0; group < groups.length; group++) {
			ArrayList<Key> slots = new ArrayList<Key>();
			for (int row = 0; row < keys.length; row++) {
				if (type == KeypadType.Qwerty && row != group) continue;
				for (int col = 0; col < keys[row].length; col++) {
					Key key = keys[row][col];
					if (key.isControlKey ? key.keycode == KEY_NULL : KeyCodeMap.getKeyValue(key.keycode) != ' ') {
						slots.add(keys[row][col]);
					}
				}
			}
			ArrayList<Key> placed = new ArrayList<Key>();
			for (char c : groups[group].toCharArray()) {
				placed.add(new Key(KeyCodeMap.getKeyCode(shifted && !symbols ? Character.toUpperCase(c) : c), false));
			}
			boolean shuffleAll = type == KeypadType.Numeric || type == KeypadType.Numericpad;
			while (placed.size() < slots.size()) {
				placed.add(shuffleAll ? placed.size() : random.nextInt(placed.size() + 1), new Key(KEY_NULL, true));
			}
			if (shuffleAll) Collections.shuffle(placed, random);
			int next = 0;
			for (int row = 0; row < keys.length; row++) {
				for (int col = 0; col < keys[row].length; col++) {
					if (slots.contains(keys[row][col]) && next < placed.size()) keys[row][col] = placed.get(next++);
				}
			}
		}
	}

	private void notifyHandler(int what) {
		if (handler != null) handler.sendEmptyMessage(what);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void removeHandler() {
		this.handler = null;
	}

	public Key[][] getKeyArray() {
		return keys;
	}

	public Key getKeyAtIndexes(int row, int col) {
		return keys[row][col];
	}

	/** Acts as the key at the given row and column was pressed. */
	public void pressKeyAtIndexes(int row, int col) {
		Key key = keys[row][col];
		if (!key.isControlKey) {
			if (length < maxLength) {
				text[length++] = KeyCodeMap.getKeyValue(key.keycode);
				notifyHandler(MESSAGE_TEXT_CHANGED);
			}
			return;
		}
		switch (key.keycode) {
		case KEY_BACKSPACE:
			if (length > 0) {
				text[--length] = 0;
				notifyHandler(MESSAGE_TEXT_CHANGED);
			}
			break;
		case KEY_SHIFT:
			shifted = !shifted;
			for (Key[] keyRow : keys) {
				for (int col2 = 0; col2 < keyRow.length; col2++) {
					char c = keyRow[col2].isControlKey ? 0 : KeyCodeMap.getKeyValue(keyRow[col2].keycode);
					if (Character.isLetter(c)) {
						keyRow[col2] = new Key(KeyCodeMap.getKeyCode(shifted ? Character.toUpperCase(c) : Character.toLowerCase(c)), false);
					}
				}
			}
			notifyHandler(MESSAGE_LAYOUT_CHANGED);
			break;
		case KEY_TOGGLE:
			symbols = !symbols;
			placeCharacters();
			notifyHandler(MESSAGE_LAYOUT_CHANGED);
			break;
		case KEY_SHUFFLE:
			placeCharacters();
			notifyHandler(MESSAGE_LAYOUT_CHANGED);
			break;
		default:
			break;
		}
	}

	public int getEnteredCharacters() {
		return length;
	}

	public String getPlainText() {
		return new String(text, 0, length);
	}

	public void deleteAll() {
		Arrays.fill(text, (char) 0);
		length = 0;
		notifyHandler(MESSAGE_TEXT_CHANGED);
	}

	/** Input is SEED-encrypted with this 16-byte key. */
	public void setSeedEncryptionKey(byte[] key) {
		if (key == null || key.length != 16) throw new ESKeypadException("!! SEED key must be 16 bytes !!");
		this.seedKey = key;
	}

	/** Input is RSA-encrypted with this X.509 public key, given as PEM or as bare Base64. */
	public void setRsaPublicKey(String key) {
		try {
			String base64 = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			rsaKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
		} catch (Exception e) {
			throw new ESKeypadException("!! RSA public key is wrong !!");
		}
	}

	/** The typed text encrypted with the SEED key, else with the RSA key; null without a key. */
	public byte[] getEncodedBytes() {
		byte[] plain = getPlainText().getBytes(StandardCharsets.UTF_8);
		try {
			if (seedKey != null) return seed(Cipher.ENCRYPT_MODE, seedKey, plain);
			if (rsaKey != null) {
				Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
				cipher.init(Cipher.ENCRYPT_MODE, rsaKey);
				return cipher.doFinal(plain);
			}
			return null;
		} catch (GeneralSecurityException e) {
			throw new ESKeypadException("!! encryption failed: " + e.getMessage() + " !!");
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

	/** getEncodedBytes in Base64 without line breaks. */
	public String getEncodedString() {
		byte[] encoded = getEncodedBytes();
		return encoded == null ? null : Base64.encodeToString(encoded, Base64.NO_WRAP);
	}

	/** Decrypts what getEncodedString gave with the SEED key. */
	public String getPlainTextForEncodedString(String encodedString) {
		if (seedKey == null) throw new ESKeypadException("!! only SEED input can be decrypted !!");
		try {
			return new String(seed(Cipher.DECRYPT_MODE, seedKey, Base64.decode(encodedString, Base64.DEFAULT)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new ESKeypadException("!! decryption failed !!");
		}
	}

	/**
	 * SEED in CBC mode with PKCS#5 padding, from Bouncy Castle. Encrypting puts a fresh random IV
	 * before the ciphertext; decrypting takes the IV from there.
	 */
	static byte[] seed(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(SEED_TRANSFORMATION, BC);
		if (mode == Cipher.ENCRYPT_MODE) {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			cipher.init(mode, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(data);
			byte[] out = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return out;
		}
		if (data.length < 16) throw new IllegalBlockSizeException("no IV");
		cipher.init(mode, new SecretKeySpec(key, "SEED"), new IvParameterSpec(data, 0, 16));
		return cipher.doFinal(data, 16, data.length - 16);
	}
}
