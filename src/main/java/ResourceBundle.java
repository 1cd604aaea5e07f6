/*
 * The game's texts and settings, read from a UTF-8 file of KEY=value lines. Lines without '='
 * are skipped, and "\n" in a value stands for a line break.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceBundle {

	private Hashtable table = new Hashtable();

	public ResourceBundle(String path) {
		try {
			InputStream is = getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			byte[] data = new byte[dis.available()];
			dis.readFully(data);
			dis.close();
			String text = new String(data, "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end).trim();
				int eq = line.indexOf('=');
				if (eq > 0) {
					table.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1).trim()));
				}
				start = end + 1;
			}
		} catch (Exception e) {
			System.out.println("Error: loading " + path);
		}
	}

	private static String unescape(String value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
				sb.append('\n');
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// a missing key is shown as the key itself
	public final String getString(String key) {
		return getString(key, key);
	}

	public final String getString(String key, String def) {
		String value = (String) table.get(key);
		return value != null ? value : def;
	}

	public final int getInt(String key, int def) {
		try {
			return Integer.parseInt(getString(key, "" + def));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
