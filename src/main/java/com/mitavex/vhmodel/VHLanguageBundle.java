package com.mitavex.vhmodel;

import com.mitavex.vhservice.VHService;

import java.util.HashMap;
import java.util.Map;

public class VHLanguageBundle {

	public String languageCode;
	public Map<String, String> definitions;

	/**
	 * Parses "key=value" lines separated by LF or CRLF. Empty text leaves definitions null.
	 */
	public VHLanguageBundle(final String _definiton) {

		String definiton = _definiton;
		VHService.log("definiton="+definiton);

		// strip leading characters outside Latin-1, such as a byte order mark
		while(definiton.length()>1 && definiton.charAt(0)>255) {
			definiton = definiton.substring(1);
		}
		
		if (!definiton.equals("")) {
			String[] lines = definiton.split("\\r?\\n");

			this.definitions = new HashMap<String, String>();

			for (int i = 0; i<lines.length; i++) {
				String line = lines[i];
				String[] values = line.split("=");
				// Only text between the first and second "=" is kept as the value; a repeated key
				// replaces the earlier one. A blank line, or a key with nothing after "=", gives "".
				String key = values[0];
				String value = values.length > 1 ? values[1] : "";
				this.definitions.put(key, value);
			}
		}
	}

	public String localizedStringForKey(String key) {
		return this.definitions == null ? null : this.definitions.get(key);
	}
}
