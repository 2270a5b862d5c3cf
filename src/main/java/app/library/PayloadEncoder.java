/*
 * Serializes values into a length-prefixed byte format, handing numbers and text to NumberEncoder.
 * A string is its encoded byte length followed by its text bytes. A string list adds a
 * total-length prefix over its encoded strings, and a LibraryItem becomes a fixed field sequence
 * behind an overall length. encodeValue dispatches on runtime type and returns null for null,
 * unsupported types, empty lists, or a SyncFile whose JSON conversion fails.
 */
package app.library;

import com.valrezo.tools.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PayloadEncoder {
	public static byte[] encodeLong(long value) {
		return NumberEncoder.encodeNumber(value);
	}

	/**
	 * The prefix counts the bytes produced by encodeText, not characters.
	 */
	public static byte[] encodeString(String value) {
		byte[] str = NumberEncoder.encodeText(value);
		byte[] len = NumberEncoder.encodeNumber(str.length);

		byte[] result = new byte[len.length + str.length];
		System.arraycopy(len, 0, result, 0, len.length);
		System.arraycopy(str, 0, result, len.length, str.length);

		return result;
	}

	/**
	 * For example, two strings that encode to 4 and 6 bytes give totalLength 10, so the result is
	 * the encoded number 10 followed by those 10 bytes. An empty list yields only the encoded 0.
	 */
	public static byte[] encodeStringList(List<String> value) {
		List<byte[]> encodedStrings = new ArrayList<byte[]>();
		int totalLength = 0;
		for (String string : value) {
			byte[] encoded = PayloadEncoder.encodeString(string);
			encodedStrings.add(encoded);

			totalLength += encoded.length;
		}

		// total length prefix, followed by each length-prefixed string
		byte[] prefix = NumberEncoder.encodeNumber(totalLength);
		byte[] bytes = new byte[prefix.length + totalLength];
		System.arraycopy(prefix, 0, bytes, 0, prefix.length);

		int offset = prefix.length;
		for (byte[] encodedString : encodedStrings) {
			System.arraycopy(encodedString, 0, bytes, offset, encodedString.length);
			offset += encodedString.length;
		}

		return bytes;
	}

	/**
	 * Logs the JSONException and returns null, which encodeValue passes on unchanged to its
	 * caller.
	 */
	private static byte[] encodeJson(SyncFile file) {
		try {
			return PayloadEncoder.encodeString(file.toJsonString());
		} catch (JSONException e) {
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * The field order is the layout, so any decoder must read in the same order: key, url,
	 * narrator, author, title, genre, sort key, catalogId, playlist id, sizeBytes, album, host id,
	 * seven one-byte flags, then revision and three more longs.
	 */
	public static byte[] encodeSong(LibraryItem track) {
		List<Byte> data = new ArrayList<Byte>();

		byte[] i = PayloadEncoder.encodeLong(track.key);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeString(track.getUrl());
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeString(track.getNarrator());
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeString(track.getAuthor());
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeString(track.getTitle());
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeString(track.getGenre());
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeString(track.getSortKey());
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeLong(track.catalogId);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeLong(track.getPlaylistId());
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeLong(track.sizeBytes);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeString(track.getAlbum());
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeLong(track.getHostId());
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeBoolean(track.audible);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeBoolean(track.hasCover);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeBoolean(track.isSample);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeBoolean(track.drm);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeBoolean(track.fromItunesLp);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeBoolean(track.hidden);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeBoolean(track.isDownloaded);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeLong(track.revision);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeLong(track.lastCheckedAt);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeLong(track.lastVerifiedAt);
		for (byte b : i)
			data.add(b);

		i = PayloadEncoder.encodeLong(track.expiresAt);
		for (byte b : i)
			data.add(b);

		// prepend the length of the encoded data
		i = PayloadEncoder.encodeLong(data.size());
		// Inserting at rising offsets keeps the prefix bytes in order at the front. The length
		// counts only the field bytes, not the prefix itself.
		int offset = 0;
		for (byte b : i) {
			data.add(offset, b);
			++offset;
		}

		byte[] result = new byte[data.size()];
		for (int jj = 0; jj < data.size(); ++jj)
			result[jj] = data.get(jj);

		return result;
	}

	/**
	 * A single byte, 1 or 0, with no length prefix.
	 */
	public static byte[] encodeBoolean(boolean value) {
		byte[] bytes = new byte[1];
		bytes[0] = (byte) (value ? 0x01 : 0x00);
		return bytes;
	}

	/**
	 * Integers widen to long and share encodeLong, and byte arrays pass through with no length
	 * prefix added. A list's kind is judged by its first element alone, and a StringPair list
	 * sends only each pair's value.
	 */
	public static byte[] encodeValue(Object value) {
		if (value == null) return null;
		if (value instanceof Integer) return PayloadEncoder.encodeLong((Integer) value);
		if (value instanceof Long) return PayloadEncoder.encodeLong((Long) value);
		if (value instanceof String) return PayloadEncoder.encodeString((String) value);
		if (value instanceof byte[]) return (byte[]) value;
		if (value instanceof Boolean) return PayloadEncoder.encodeBoolean((Boolean) value);
		if (value instanceof LibraryItem) return PayloadEncoder.encodeSong((LibraryItem) value);
		if (value instanceof SyncFile) return PayloadEncoder.encodeJson((SyncFile) value);
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			if (list.size() > 0) {
				if (list.get(0) instanceof String) return PayloadEncoder.encodeStringList((List<String>) list);
				if (list.get(0) instanceof StringPair) {
					List<String> items = new ArrayList<String>();
					for (StringPair item : (List<StringPair>) list)
						items.add(item.value);
					return encodeStringList(items);
				}
			}
		}

		return null;
	}
}
